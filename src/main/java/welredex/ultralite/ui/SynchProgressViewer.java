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

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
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

/**
    This class displays the progress of synchronization. This class also accepts a
    synchronization cancellation if a user clicks the "Cancel" button on the GUI.
    <p><b>Constructor</b><br>
    <font color="#008000">
    <div style="margin-left:2em">public  <b>SynchProgressViewer</b>(Frame frame, String title, boolean modal)</div>
    </font>
    <p>The constructor has the following parameters:
    <p><b>frame</b> The parent frame of the dialog.
    <p><b>title</b> The title for the dialog.
    <p><b>modal</b> A boolean flag indicating modeless or modal operation.
    @see welredex.ultralite.runtime.UlSynchStatus
    @see welredex.ultralite.runtime.UlSynchObserver
    @see java.sql.Statement
 */
public class SynchProgressViewer extends CenteredDialog implements UlSynchObserver, ActionListener, Runnable {
    private boolean _dispose = true;
    private UlSynchOptions _options;
    private UlSyncStmt _statement;
    private boolean _syncOK;
    /**
        This flag indicates whether the synchronizion has been cancelled.
        @see SynchProgressViewer#cancelSynchronization
      */
    protected boolean _cancelled;
    /** @undocumented */
    protected boolean _active;
    /** @undocumented */
    protected Label _label;
    /** @undocumented */
    protected ProgressBar _progressBar;
    /** @undocumented */
    protected ResourceBundle _bundle = ResourceBundle.getBundle(
            "welredex.ultralite.ui.SynchProgressViewerResources");
    /**
        Constructor
        @param frame parent frame.
      */
    public SynchProgressViewer(Frame frame) {
        this(frame, null, true);
    }

    /**
        Constructor
        @param frame parent frame.
        @param modal true for modal dialog.
      */
    public SynchProgressViewer(Frame frame, boolean modal) {
        this(frame, null, modal);
    }

    /**
        Constructor
        @param frame parent frame.
        @param title dialog title string.
        @param modal true for modal dialog.
      */
    public SynchProgressViewer(Frame frame, String title, boolean modal) {
        super(frame, title, modal);

        if (null == _bundle)
            _bundle = new SynchProgressViewerResources();

        if (null == title)
            setTitle(_bundle.getString("dialogTitle"));

        // Set colors
        setBackground(SystemColor.text);
        setForeground(SystemColor.textText);

        Button cancelButton;
        WindowEventHandler handler = new WindowEventHandler(this);

        // Add event handlers
        addWindowListener(handler);

        // Add label & progress bar
        _label = new Label(_bundle.getString("longestString"), Label.CENTER);
        add(_label, BorderLayout.NORTH);
        _progressBar = new ProgressBar();
        add(_progressBar, BorderLayout.CENTER);
        // Add "Cancel" button
        cancelButton = new Button(_bundle.getString("cancelButtonTitle"));
        cancelButton.addActionListener(this);
        Container cancelContainer = new Panel();
        cancelContainer.add(cancelButton);
        add(cancelContainer, BorderLayout.SOUTH);
        // Pad the remaining two sides
        add(new Panel(), BorderLayout.EAST);
        add(new Panel(), BorderLayout.WEST);

        pack();

        _label.setText("");
    }

    /**
        Performs a synchronization using a JDBC connection. From inside the Java
        virtual database, one can invoke the synchronization by opening a UL synchronization
        statement and calling UlSyncStmt’s synchronize with specified parameters.
        @param connection a JdbcConnection used for invoking the synchronization statement
        @param params parameters of synchronization
        @return true for successful synchronization; false otherwise
      */
    public boolean synchronize(Connection connection, UlSynchOptions params) {
        boolean result = false;
        if (connection instanceof JdbcConnection)
            result = synchronize(new UlStatement((JdbcConnection)connection), params);
        return result;
    }

    /**
        Performs a synchronization using any JDBC statement.
        @param statement JdbcStatement or UlStatement used to create the synchronization statement
        @param params parameters of synchronization
        @return true for successful synchronization; false otherwise
      */
    public boolean synchronize(Statement statement, UlSynchOptions params) {
        boolean result = false;
        if (statement instanceof UlSyncStmt) {
            Thread thread = new Thread(this);
            _syncOK = false;
            _statement = (UlSyncStmt) statement;
            _options = params;
            _dispose = false;
            if (isModal()) addComponentListener(new ComponentAdapter() { public void componentShown(ComponentEvent e) { removeComponentListener(this); thread.start(); } }); // once shown: a sync ending first left the modal dialog up
            setVisible(true);
            if (!isModal()) run(); // a modeless dialog returns at once: sync here to return its result
            result = _syncOK;
        }
        return result;
    }

    // Runs the synchronization on the background thread, then closes the dialog
    public void run() {
        try {
            _options.setObserver(this);
            _statement.synchronize(_options);
            _syncOK = !_statement.isSqlError();
        } catch (Exception ex) {
            _syncOK = false;
        }
        dispose();
    }

    public void cancelSynchronization() {
        _cancelled = true;
    }

    public void updateSynchronizationStatus(UlSynchStatus status) {
        switch(status.getState()) {
            case UlSynchStatus.STARTING: {   // initialized
                int count = (5 + status.getTableCount() * 2); // two steps per table plus the fixed steps
                _cancelled = false;
                _progressBar.setMaxValue(count);
                _progressBar.setValue(0);
                _label.setText(_bundle.getString("starting"));
                if (!isVisible()) {
                    if (isModal()) {
                        break;
                    }
                    _dispose = true;
                    setVisible(true); // Started -- now wait for the completion message
                }

                _active = true;
                break;
            }
            case UlSynchStatus.CONNECTING: {   // connecting
                _progressBar.increment();
                _label.setText(_bundle.getString("connecting"));
                break;
            }
            case UlSynchStatus.SENDING_HEADER: {   // sending header
                _progressBar.increment();
                _label.setText(_bundle.getString("sendingHeader"));
                break;
            }
            case UlSynchStatus.SENDING_TABLE: {   // sending table
                _progressBar.increment();
                _label.setText(MessageFormat.format(_bundle.getString("sendingTable"),
            		new Object[] {new Integer(status.getTableIndex() + 1), 
            				new Integer(status.getTableCount())}));
                break;
            }
            case UlSynchStatus.RECEIVING_UPLOAD_ACK: {   // receiving upload acknowledgement
                _progressBar.increment();
                _label.setText(_bundle.getString("receivingUploadAck"));
                break;
            }
            case UlSynchStatus.RECEIVING_TABLE: {   // receiving table
                _progressBar.increment();
                _label.setText(MessageFormat.format(_bundle.getString("receivingTable"),
                            new Object[] {new Integer(status.getTableIndex() + 1),
                                     new Integer(status.getTableCount())}));
                break;
            }
            case UlSynchStatus.SENDING_DOWNLOAD_ACK: {  // sending download acknowledgement
                _progressBar.increment();
                _label.setText(_bundle.getString("sendingDownloadAck"));
                break;
            }
            case UlSynchStatus.DONE: {  // finished
                if (_dispose)
                {
                    dispose();
                    _dispose = false;
                }

                _active = false;
                break;
            }
            case UlSynchStatus.ERROR: {  // synchronization error
                UlErrorCtl synchStmt = status.getStatement();
                if (synchStmt.isSqlError()) {
                    String errorText;
                    StringBuffer errorBuffer;
                    SQLException ex = null;

                    errorText = (status.getSynchOptions().getUploadOK()) 
                                    ? "errorAfterUpload"
                                    : "errorBeforeDownload";
                    errorBuffer = new StringBuffer();
                    {
                        // Look up the error code in the ASA error table
                        int     c = synchStmt.getErrorCode(), i, lim;

                        for (i = 0, lim = AsaError._codes.length; i < lim; i++)
                            if (c == AsaError._codes[i]) break;
                        if (i >= lim)
                            i = -1;
                        ex = (i > 0) 
                            ? new SQLException(UlDefn.getAsaMsg(i), AsaError._states[i], c)
                            : new SQLException("", "", c); 
                    }

                    errorBuffer.append(_bundle.getString(errorText));
                    errorBuffer.append(ex.getMessage());
                    errorBuffer.append("\n\n");
                    errorBuffer.append(_bundle.getString("errorCodeLabel"));
                    errorBuffer.append(ex.getErrorCode());
                    errorBuffer.append('\n');
                    errorBuffer.append(_bundle.getString("errorStateLabel"));
                    errorBuffer.append(ex.getSQLState());

                    new MessageDialog(getFrame(), _bundle.getString("errorTitle"), errorBuffer.toString());
                }

                if (_dispose)
                {
                    dispose();
                    _dispose = false;
                }

                _active = false;
                break;
            }
            default: {
                break;
            }
        }

        if (_cancelled)
            status.cancelSynchronization();
    }

    public void actionPerformed(ActionEvent actionEvent) {
        cancelSynchronization();
    }

    static class WindowEventHandler extends WindowAdapter {
        public void windowClosing(WindowEvent event) {
            viewer.cancelSynchronization();
        }
        WindowEventHandler(SynchProgressViewer v) {
            viewer = v;
        }
        private final SynchProgressViewer viewer;
    }

    static class ProgressBar extends Component {
        static final int _border = 2;
        private int _minValue;
        private int _maxValue = 10;
        private int _value;
        private FontMetrics _metrics;
        public ProgressBar() {
        }
        public void setMaxValue(int value) {
            _maxValue = value;
            repaint();
        }
        public void setValue(int value) {
            _value = value;
            repaint();
        }
        public void increment() {
            setValue(_value + 1);
        }

        public Font getFont() {
            Font f = super.getFont();
            if (null == f) {
            	f = new Font("Dialog", Font.PLAIN, 10);
                setFont(f);
            }
            return f;
        }

        public FontMetrics getFontMetrics() {
            if (null == _metrics) 
                _metrics = super.getFontMetrics(getFont());
            return _metrics;
        }

        public Dimension getMinimumSize() {
            FontMetrics metrics = getFontMetrics();
            int charWidth = metrics.charWidth('M');
            return new Dimension(charWidth + 2 * 2, metrics.getHeight() + 2 * 2);
        }
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
        public Dimension getMaximumSize() {
            return new Dimension(Short.MAX_VALUE, getPreferredSize().height);
        }

        public boolean isFocusTraversable() {
            return false;
        }
        public void update(Graphics g) {
            paint(g);
        }
        public void paint(Graphics g) {
            Dimension size = getSize();
            int border = 0;
            // Draw border
            g.setColor(SystemColor.controlDkShadow);
            g.drawLine(border, border, size.width - (border + 1), border); // Top
            g.drawLine(border, border + 1, border, size.height - (border + 1)); // Left
            border++;
            g.setColor(SystemColor.controlShadow);
            g.drawLine(border, border, size.width - (border + 1), border); // Top
            g.drawLine(border, border + 1, border, size.height - (border + 1)); // Left
            border++;
            g.setColor(SystemColor.controlHighlight);
            g.drawLine(border - 1, size.height - border, size.width - border, size.height - border); // Bottom
            g.drawLine(size.width - border, border - 1, size.width - border, size.height - border); // Right
            border = 1;   // Outermost bottom/right edge
            g.setColor(SystemColor.controlLtHighlight);
            g.drawLine(border - 1, size.height - border, size.width - border, size.height - border); // Bottom
            g.drawLine(size.width - border, border - 1, size.width - border, size.height - border); // Right

            border = _border;   // Fill area lies inside the border
            double range = _maxValue - _minValue;
            if (0 == range)
                range = 1;
            int fillWidth = size.width - border * 2;
            int currentWidth = (int)((_value - _minValue) * fillWidth / range);
            int fillHeight = size.height - border * 2;

            if (currentWidth > fillWidth)
                currentWidth = fillWidth;

            // Fill black bar
            if (currentWidth > 0) {
                g.setColor(SystemColor.controlText);
                g.fillRect(border, border, currentWidth, fillHeight);
            }

            // Fill gray field
            if (currentWidth < fillWidth) {
                g.setColor(SystemColor.control);
                g.fillRect(border + currentWidth, border, fillWidth - currentWidth, fillHeight);
            }
        }
    }
}
