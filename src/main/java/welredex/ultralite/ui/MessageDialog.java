/*
 * A modal AWT note dialog that builds and shows itself inside its constructor. Because it is
 * modal, the constructor returns only after the OK button or the window close control disposes of
 * it. The layout has a multi-line message in the centre and a single button below.
 */
package welredex.ultralite.ui;

import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

/**
 * This class is used by the synchronization and progress reporting mechanism 
 * in the UltraLite Java runtime library.
 * @exclude
 */
public class MessageDialog extends CenteredDialog
        implements ActionListener
//=======================================================
{
    public MessageDialog( Frame f, String t, String m )
    //------------------------------------------------
    {
        super( f, t, true );

        ResourceBundle bundle = ResourceBundle.getBundle( "welredex.ultralite.ui.MessageDialogResources" );
        if ( bundle == null ) {
          bundle = new MessageDialogResources();
        }

        if( t == null )
        {
            // The default title comes from the bundle only when the caller passed null.
            t = bundle.getString( "dialogTitle" );
            if ( t != null ) setTitle( t );
        }

        setBackground( SystemColor.text );
        setForeground( SystemColor.textText );

        addWindowListener( new WindowEventHandler( this ) );

        MultiLineLabel c = new MultiLineLabel( "", 0 );
        // Sets the label width to a third of the screen width before the text is set and before
        // pack.
        c.setSize( Toolkit.getDefaultToolkit().getScreenSize().width / 3, 20 );
        c.setText( m );
        add( c, "Center" );

        Button b = new Button( bundle.getString( "okButtonTitle" ) );
        b.addActionListener( this );
        Container p = new Panel();
        p.add( b );
        add( p, "South" );

        add( new Panel(), "East" );
        add( new Panel(), "West" );

        // pack sizes the dialog before setVisible, so CenteredDialog centres it using its final
        // size.
        pack();

        setVisible( true );
    }

    public void actionPerformed( ActionEvent e )
    //------------------------------------------
    {
        // The OK button is the only action source, so any action closes the dialog.
        dispose();
    }

//==========================================================
// Private methods
//-----------------

    static class WindowEventHandler extends WindowAdapter
    //======================================================
    {
        public void windowClosing( WindowEvent e )
        //----------------------------------------
        {
            // Closing the window acts like pressing OK.
            outer.dispose();
        }

        private MessageDialog outer;

        WindowEventHandler( MessageDialog o )
        //-----------------------------------
        {
            outer = o;
        }
    }
}
