package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.JdbcDatabase;
import welredex.ultralite.runtime.UlHttpStream;
import welredex.ultralite.runtime.UlSocketStream;
import welredex.ultralite.runtime.UlSynchOptions;
import welredex.ultralite.ui.JSynchProgressViewer;
import welredex.ultralite.ui.MessageDialog;
import welredex.ultralite.ui.SynchProgressViewer;

/** The progress dialogs around real synchronizations with the stand-in server, and the options bean; needs a display (xvfb-run). */
public class DialogsTest
{
    private Closeable _server;
    private String _parms;
    private File _file;
    private JdbcConnection _conn;
    /**
     * Filled by the listener on the AWT event thread and read by the test thread, hence a
     * copy-on-write list.
     */
    private final List<Window> _opened = new CopyOnWriteArrayList<>();
    private final AWTEventListener _listener = e -> {
	if (e.getID() == WindowEvent.WINDOW_OPENED) {
	    _opened.add((Window) e.getSource());
	}
    };

    @Before
    public void setUp() throws Exception {
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	// StandInSyncServer is in the default package, out of reach of an import
	Class<?> c = Class.forName("StandInSyncServer");
	// The map holds the only user the server accepts; options("secret") matches it and
	// options("wrong") does not.
	_server = (Closeable) c.getConstructor(int.class, int.class, Map.class).newInstance(0, 0, Map.of("ann", "secret"));
	_parms = "host=127.0.0.1;port=" + c.getMethod("tcpPort").invoke(_server);
	_file = File.createTempFile("dialogs", ".udb");
	_conn = SyncDemo.open(_file.getPath());
	Main.addCustomer(_conn, 1, "Ann", "Paris");
	_conn.commit();
	// The listener is added last, so only windows opened by the test itself are recorded.
	Toolkit.getDefaultToolkit().addAWTEventListener(_listener, AWTEvent.WINDOW_EVENT_MASK);
    }

    @After
    public void tearDown() throws Exception {
	Toolkit.getDefaultToolkit().removeAWTEventListener(_listener);
	((JdbcDatabase) _conn._database).close();
	_server.close();
	_file.delete();
    }

    private UlSynchOptions options(String password) {
	return SyncDemo.options("ann", password, new UlSocketStream(), _parms);
    }

    /**
     * Looks up the first recorded window of the given type. The null check fails before isShowing
     * could throw, and a window that is no longer showing proves the viewer closed itself.
     */
    private void assertOpenedAndClosed(Class<?> type) {
	Window w = _opened.stream().filter(type::isInstance).findFirst().orElse(null);
	assertTrue(type.getSimpleName() + " shown", w != null);
	assertFalse(w.isShowing());
    }

    @Test(timeout = 30000)
    public void awtViewerShowsASync() {
	UlSynchOptions o = options("secret");
	assertTrue(Dialogs.awt(_conn, o));
	assertTrue(o.getUploadOK());
	assertOpenedAndClosed(SynchProgressViewer.class);
    }

    @Test(timeout = 30000)
    public void swingViewerShowsASync() {
	UlSynchOptions o = options("secret");
	assertTrue(Dialogs.swing(_conn, o));
	assertTrue(o.getUploadOK());
	assertOpenedAndClosed(JSynchProgressViewer.class);
    }

    @Test(timeout = 30000)
    public void modelessViewersReturnTheSyncResult() {
	Frame owner = new Frame();
	// With the modal flag false, each viewer still returns the sync result to its caller; the
	// owner frame is only there to parent them.
	assertTrue(new SynchProgressViewer(owner, false).synchronize(_conn, options("secret")));
	assertTrue(new JSynchProgressViewer(owner, false).synchronize(_conn, options("secret")));
	owner.dispose();
    }

    /** Runs a refused sync; the error dialog, modal, holds it until found and closed from here. */
    private void refused(boolean swing) throws Exception {
	// The closer must be running before the sync starts, because the modal error dialog holds the
	// synchronize call until the closer dismisses it and returns its text.
	FutureTask<String> closer = new FutureTask<>(() -> Dialogs.closeDialog(swing ? JDialog.class : MessageDialog.class, 0, 20000));
	new Thread(closer).start();
	UlSynchOptions o = options("wrong");
	assertFalse(swing ? Dialogs.swing(_conn, o) : Dialogs.awt(_conn, o));
	assertFalse(o.getUploadOK());
	// Waits up to five seconds after the sync returns for the closer to hand back the dialog text.
	String text = closer.get(5, TimeUnit.SECONDS);
	// The text must carry both the message and its code -103, and is shown if the assertion fails.
	assertTrue(text, text.contains("Invalid user ID or password") && text.contains("-103"));
	assertOpenedAndClosed(swing ? JSynchProgressViewer.class : SynchProgressViewer.class);
    }

    @Test(timeout = 30000)
    public void awtErrorDialogShowsARefusedPassword() throws Exception {
	refused(false);
	// The AWT path shows its error in a MessageDialog, which must also have been closed.
	assertOpenedAndClosed(MessageDialog.class);
    }

    @Test(timeout = 30000)
    public void swingErrorDialogShowsARefusedPassword() throws Exception {
	refused(true);
    }

    @Test(timeout = 30000)
    public void customizerEditsABean() throws Exception {
	// The bean comes back with user, script version, stream parameters and a TCP/IP socket stream
	// already filled in; the password is set afterwards, before a real sync uses it.
	UlSynchOptions o = Dialogs.beans("ann", _parms);
	assertEquals("ann", o.getUserName());
	assertEquals("v1", o.getScriptVersion());
	assertEquals(_parms, o.getStreamParms());
	assertTrue(o.getStream() instanceof UlSocketStream);
	o.setPassword("secret");
	_conn.synchronize(o);
	assertTrue(o.getUploadOK());
    }

    @Test
    public void streamEditorMapsHttpBothWays() throws Exception {
	PropertyDescriptor stream = null;
	// Keeps the descriptor named "stream"; the editor for that property is created from it.
	for (PropertyDescriptor p : Introspector.getBeanInfo(UlSynchOptions.class).getPropertyDescriptors()) {
	    stream = p.getName().equals("stream") ? p : stream;
	}
	PropertyEditor e = stream.createPropertyEditor(new UlSynchOptions());
	// The editor maps the text "HTTP" to an UlHttpStream and back, and shows a socket stream as
	// "TCP/IP".
	e.setAsText("HTTP");
	assertTrue(e.getValue() instanceof UlHttpStream);
	e.setValue(new UlSocketStream());
	assertEquals("TCP/IP", e.getAsText());
	e.setValue(new UlHttpStream());
	assertEquals("HTTP", e.getAsText());
    }
}
