/*
 * A Swing version of the centring dialog. Each time it is shown, it is placed over the nearest
 * visible window in its own parent chain, or over the screen if there is none. Negative x and y
 * values are raised to zero.
 */
package welredex.ultralite.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * This class is used by the synchronization and progress reporting mechanism 
 * in the UltraLite Java runtime library.
 * @exclude
 */
public class JCenteredDialog extends JDialog
//==========================================
{
    public JCenteredDialog( Frame owner )
    //---------------------------------------------------
    {
        this( owner, null, true );
    }

    public JCenteredDialog( Frame owner, boolean modal )
    //---------------------------------------------------
    {
        this( owner, null, modal );
    }

    public JCenteredDialog( Frame owner, String title, boolean modal )
    //---------------------------------------------------------------
    {
        super( owner, title, modal );
    }

    /**
     * center runs first so that the dialog is positioned before super.setVisible displays it.
     */
    public void setVisible( boolean b )
    //---------------------------------
    {
        if( b )
        {
            center();
        }

        super.setVisible( b );
    }

    protected void center()
    //---------------------
    {
        // Get the size of this window

        Dimension d = getSize();

        Component parent = getParentWindow();

        int x, y;

        if( parent != null )
        {
            Rectangle r = parent.getBounds();
            // For example, a parent at y 50 with height 600 and a dialog height of 100 gives y =
            // 50 + 250 = 300.
            x = r.x + ( r.width - d.width ) / 2;
            y = r.y + ( r.height - d.height ) / 2;
        }
        else
        {
            Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
            x = ( s.width - d.width ) / 2;
            y = ( s.height - d.height ) / 2;
        }

        // Boundary checking

        if( x < 0 )
        {
            // This keeps the title bar reachable when the dialog is larger than its parent or the
            // screen.
            x = 0;
        }

        if( y < 0 )
        {
            y = 0;
        }

        setLocation( x, y );
    }

    /**
     * Before the first show, this dialog is not visible, so the walk moves on to its parent.
     * Otherwise the dialog returns itself.
     */
    protected Window getParentWindow()
    //--------------------------------
    {
        Component c = this;

        while( c != null )
        {
            if( c instanceof Window && c.isVisible() )
            {
                return (Window)c;
            }
            c = c.getParent();
        }

        return null;
    }

    /**
     * Falls back to a fresh Frame when there is no Frame ancestor, so callers always get an owner.
     */
    protected Frame getFrame()
    //------------------------
    {
        Component c = this;

        while( c != null )
        {
            if( c instanceof Frame )
            {
                return (Frame)c;
            }
            c = c.getParent();
        }

        return new Frame();
    }

}
