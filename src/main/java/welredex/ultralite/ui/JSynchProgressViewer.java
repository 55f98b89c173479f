package welredex.ultralite.ui;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.UlStatement;
import welredex.ultralite.runtime.AsaError;
import welredex.ultralite.runtime.UlDefn;
import welredex.ultralite.runtime.UlErrorCtl;
import welredex.ultralite.runtime.UlSyncStmt;
import welredex.ultralite.runtime.UlSynchObserver;
import welredex.ultralite.runtime.UlSynchOptions;
import welredex.ultralite.runtime.UlSynchStatus;

import java.awt.Container;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * This class is used by the synchronization and progress reporting mechanism 
 * in the UltraLite Java runtime library.
 * User interface for UltraLite synchronization indication display.
 * It is associated with a synchronization statement during synchronization so that
 * it can display the synchronization progress.
 */

public class JSynchProgressViewer extends JCenteredDialog
        implements UlSynchObserver, ActionListener, Runnable
//===========================================================
{
    /** 
     * Construct a JSynchProgressViewer.
     * @param frame The top-most frame of the application
     */

    public JSynchProgressViewer( Frame frame )
    //----------------------------------------
    {
        this( frame, null, true );
    }

    /** 
     * Construct a JSynchProgressViewer.
     * @param frame The top-most frame of the application
     * @param b If true, display as a modal dialog, else display non-modal.
     */

    public JSynchProgressViewer( Frame frame, boolean b )
    //---------------------------------------------------
    {
        this( frame, null, b );
    }

    /** 
     * Construct a JSynchProgressViewer.
     * @param frame The top-most frame of the application.
     * @param title A caption for the dialog.
     * @param b If true, display as a modal dialog, else display non-modal.
     */

    public JSynchProgressViewer( Frame frame, String title, boolean b )
    //-----------------------------------------------------------------
    {
        super( frame, title, b );

        if( _bundle == null )
        {
            _bundle = new SynchProgressViewerResources();
        }

        // If no title provided, use default.

        if( title == null )
        {
            setTitle( _bundle.getString( "dialogTitle" ) );
        }

        // Set up dialog layout.

        Container c = getContentPane();

        setBackground( SystemColor.text );
        setForeground( SystemColor.textText );

        addWindowListener( new WindowEventHandler( this ) );

        _label = new JLabel( _bundle.getString( "longestString" ), JLabel.CENTER );
        c.add( _label, "North" );

        _progressBar = new JProgressBar();
        _progressBar.setBorder( BorderFactory.createLoweredBevelBorder() );
        c.add( _progressBar, "Center" );

        JButton button = new JButton( _bundle.getString( "cancelButtonTitle" ) );
        button.addActionListener( this );
        JPanel p = new JPanel();
        p.add( button );
        c.add( p, "South" );

        c.add( new JPanel(), "East" );
        c.add( new JPanel(), "West" );

        pack();

        _label.setText( "" );
    }

    /** 
     * Synchronize a database that has one or more existing or pending 
     * synchronization messages.
     * @param c A Connection to be synchronized.
     * @param options Synchronization option settings.
     * @return true if synchronization was successful, false otherwise.
     */

    public boolean synchronize( Connection c, UlSynchOptions options )
    //-----------------------------------------------------------------
    {
        boolean syncOK = false;

        if( c instanceof JdbcConnection )
        {
            UlStatement s = new UlStatement( (JdbcConnection)c );

            syncOK = synchronize( s, options );
        }

        return syncOK;
    }

    /** 
     * Synchronize a database that has one or more existing or pending 
     * synchronization messages.
     * @param s A Statement to be synchronized.
     * @param options Synchronization option settings.
     * @return true if synchronization was successful, false otherwise.
     */

    public boolean synchronize( Statement s, UlSynchOptions options )
    //---------------------------------------------------------------
    {
        boolean syncOK = false;

        if( s instanceof UlSyncStmt )
        {
            Thread t = new Thread( this );

            _syncOK = false;
            _statement = (UlSyncStmt)s;
            _options = options;
            _dispose = false;

            if( isModal() ) addComponentListener( new ComponentAdapter() { public void componentShown( ComponentEvent e ) { removeComponentListener( this ); t.start(); } } ); // once shown: a sync ending first left the modal dialog up

            setVisible( true );
            if( !isModal() ) run(); // a modeless dialog returns at once: sync here to return its result

            syncOK = _syncOK;
        }

        return syncOK;
    }

    /** 
     * An internal method invoked to perform the synchronization.
     */

    public void run()
    //---------------
    {
        try
        {
            _options.setObserver( this );
            _statement.synchronize( _options );
            _syncOK = !_statement.isSqlError();
        }
        catch( Exception e )
        {
            _syncOK = false;
        }
        new CloseDialog();
    }

    /** 
     * Cancel the current synchronization.
     */

    public void cancelSynchronization()
    //---------------------------------
    {
        _cancelled = true;
    }

    /** 
     * Invoked when the "cancel" button is pressed.
     * @param e An action event.
     */

    public void actionPerformed( ActionEvent e )
    //------------------------------------------
    {
        cancelSynchronization();
    }

    /**
     * Update the display with information from the synchronizer.
     * This method is invoked during the execution of a synchronization operation.
     * @param ss A synchronization status object.
     * @see welredex.ultralite.runtime.UlSynchStatus
     */

    public void updateSynchronizationStatus( UlSynchStatus ss )
    //---------------------------------------------------------
    {
        switch( ss.getState() )
        {
        case UlSynchStatus.STARTING:
            int numSteps = ss.getTableCount() * 2 + 5;
            _cancelled = false;
            new InitializeDialog( _bundle.getString( "starting" ), numSteps );
            if( !isVisible() )
            {
                if( isModal() )
                {
                    break;
                }
                _dispose = true;
                setVisible( true );
            }
            _active = true;
            break;

        case UlSynchStatus.CONNECTING:
            new UpdateDialog( _bundle.getString( "connecting" ) );
            break;

        case UlSynchStatus.SENDING_HEADER:
            new UpdateDialog( _bundle.getString( "sendingHeader" ) );
            break;

        case UlSynchStatus.SENDING_TABLE:
        {
            int n = ss.getTableIndex() + 1;
            int nn = ss.getTableCount();
            Object args[] = { new Integer( n ), new Integer( nn ) };
            new UpdateDialog( MessageFormat.format(
                    _bundle.getString( "sendingTable" ), args ) );
            break;
        }

        case UlSynchStatus.RECEIVING_UPLOAD_ACK:
            new UpdateDialog( _bundle.getString( "receivingUploadAck" ) );
            break;

        case UlSynchStatus.RECEIVING_TABLE:
        {
            int n = ss.getTableIndex() + 1;
            int nn = ss.getTableCount();
            Object args[] = { new Integer( n ), new Integer( nn ) };
            new UpdateDialog( MessageFormat.format(
                    _bundle.getString( "receivingTable" ), args ) );
            break;
        }

        case UlSynchStatus.SENDING_DOWNLOAD_ACK:
            new UpdateDialog( _bundle.getString( "sendingDownloadAck" ) );
            break;

        case UlSynchStatus.DONE:
            if( _dispose )
            {
                new CloseDialog();
                _dispose = false;
            }
            _active = false;
            break;

        case UlSynchStatus.ERROR:
            UlErrorCtl err_obj = ss.getStatement();
            if( err_obj.isSqlError() )
            {
                String msg_id = ss.getSynchOptions().getUploadOK() ? "errorAfterUpload"
                        : "errorBeforeDownload";
                StringBuffer message = new StringBuffer();
                SQLException sqle = null;

                // Handle errors from UL statement
                int err_code = err_obj.getErrorCode();
                int err_ind = 0;

                // Find the position of the error code in the error table.

                while( err_ind < AsaError._codes.length
                        && err_code != AsaError._codes[err_ind] )
                {
                    err_ind++;
                }
                if( err_ind > 0 && err_ind < AsaError._codes.length )
                {
                    sqle = new SQLException(
                            UlDefn.getAsaMsg( err_ind ),
                            AsaError._states[err_ind],
                            err_code );
                }
                message.append( _bundle.getString( msg_id ) );
                if( sqle != null )
                {
                    message.append( sqle.getMessage() );
                    message.append( "\n\n" );
                    message.append( _bundle.getString( "errorCodeLabel" ) );
                    message.append( sqle.getErrorCode() );
                    message.append( '\n' );
                    message.append( _bundle.getString( "errorStateLabel" ) );
                    message.append( sqle.getSQLState() );
                }
                else
                {
                    message.append( "\n\n" );
                    message.append( _bundle.getString( "errorCodeLabel" ) );
                    message.append( err_code );
                }

                JOptionPane.showMessageDialog( getFrame(),
                        message.toString(),
                        _bundle.getString( "errorTitle" ),
                        JOptionPane.PLAIN_MESSAGE );
            }

            if( _dispose )
            {
                new CloseDialog();
                _dispose = false;
            }
            _active = false;
            break;
        }

        if( _cancelled )
        {
            ss.cancelSynchronization();
        }
    }

//==========================================================
// Private methods
//-----------------

    static class WindowEventHandler extends WindowAdapter
    //======================================================
    {
        public void windowClosing( WindowEvent e )
        //-----------------------------------------
        {
            outer.cancelSynchronization();
        }

        private JSynchProgressViewer outer;

        WindowEventHandler( JSynchProgressViewer o )
        //------------------------------------------
        {
            outer = o;
        }

    }

    class CloseDialog implements Runnable
    //====================================
    {
        public CloseDialog()
        //------------------
        {
            try
            {
                if( SwingUtilities.isEventDispatchThread() )
                {
                    run();
                }
                else
                {
                    SwingUtilities.invokeAndWait( this );
                }
            }
            catch( Exception e )
            {
                // DIALOG WILL NOT UPDATE PROGRESS - DO NOT THROW
            }
        }

        public void run()
        //---------------
        {
            dispose();
        }
    }
    
    class InitializeDialog implements Runnable
    //=========================================
    {
        public InitializeDialog( String labelText, int numSteps )
        //---------------------------------------------------------
        {
            _labelText = labelText;
            _numSteps = numSteps;

            try
            {
                if( SwingUtilities.isEventDispatchThread() )
                {
                    run();
                }
                else
                {
                    SwingUtilities.invokeAndWait( this );
                }
            }
            catch( Exception e )
            {
                // DIALOG DOES NOT UPDATE VALUES - DON'T THROW
            }
        }

        public void run()
        //---------------
        {
            _progressBar.setMaximum( _numSteps );
            _progressBar.setValue( 0 );
            _label.setText( _labelText );
        }

        private String _labelText;
        private int _numSteps;
    }

    class UpdateDialog implements Runnable
    //====================================
    {
        public UpdateDialog( String labelText )
        //-------------------------------------
        {
            _labelText = labelText;

            try
            {
                if( SwingUtilities.isEventDispatchThread() )
                {
                    run();
                }
                else
                {
                    SwingUtilities.invokeAndWait( this );
                }
            }
            catch( Exception e )
            {
                // DIALOG WILL NOT BE UPDATED
            }
        }

        public void run()
        //---------------
        {
            _progressBar.setValue( _progressBar.getValue() + 1 );
            _label.setText( _labelText );
        }

        private String _labelText;
    }

//==========================================================
// Fields
//--------

	protected boolean _cancelled;
	protected boolean _active;

	protected JLabel _label;
	protected JProgressBar _progressBar;

	private boolean _dispose = true;
	private UlSynchOptions _options;
	private UlSyncStmt _statement;
	private boolean _syncOK;

	protected ResourceBundle _bundle = ResourceBundle
			.getBundle( "welredex.ultralite.ui.SynchProgressViewerResources" );
}
