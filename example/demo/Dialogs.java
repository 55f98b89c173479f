package demo;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.BeanInfo;
import java.beans.Customizer;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import welredex.ultralite.jdbc.JdbcConnection;
import welredex.ultralite.jdbc.JdbcDatabase;
import welredex.ultralite.runtime.UlSocketStream;
import welredex.ultralite.runtime.UlSynchOptions;
import welredex.ultralite.ui.JSynchProgressViewer;
import welredex.ultralite.ui.MessageDialog;
import welredex.ultralite.ui.MultiLineLabel;
import welredex.ultralite.ui.SynchProgressViewer;

/**
 * The example's synchronization shown in the library's progress dialogs (AWT or Swing), once accepted and once
 * refused, and the options bean as a bean tool sees it. Needs a display (xvfb-run) and, for awt and swing, the
 * stand-in server started first with the user ann:secret.
 * Usage: Dialogs awt|swing|beans [tcpPort]   (default 2439)
 */
public class Dialogs
{
    public static void main(String[] args) throws Exception {
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	String what = args.length > 0 ? args[0] : "awt";
	String parms = "host=127.0.0.1;port=" + (args.length > 1 ? args[1] : "2439");
	if (what.equals("beans")) {
	    beans("ann", parms);
	    return;
	}
	boolean swing = what.equals("swing");
	JdbcConnection conn = SyncDemo.open("dialogs.udb");
	Main.addCustomer(conn, 1, "Ann", "Paris");
	conn.commit();
	sync(swing, conn, SyncDemo.options("ann", "secret", new UlSocketStream(), parms));
	// The refusal's error dialog is modal and holds the sync until OK; it is closed here after a pause so that the example ends unattended.
	new Thread(() -> System.out.println("  error dialog: " + closeDialog(swing ? JDialog.class : MessageDialog.class, 2000, 20000))).start();
	sync(swing, conn, SyncDemo.options("ann", "wrong", new UlSocketStream(), parms));
	((JdbcDatabase) conn._database).close();
    }

    static boolean sync(boolean swing, Connection conn, UlSynchOptions o) {
	return swing ? swing(conn, o) : awt(conn, o);
    }

    /** One synchronization in a SynchProgressViewer (modal, AWT); prints its result. */
    static boolean awt(Connection conn, UlSynchOptions o) {
	Frame owner = owner("AWT");
	return shown(owner, "SynchProgressViewer", new SynchProgressViewer(owner).synchronize(conn, o), o);
    }

    /** One synchronization in a JSynchProgressViewer (modal, Swing); prints its result. */
    static boolean swing(Connection conn, UlSynchOptions o) {
	Frame owner = owner("Swing");
	return shown(owner, "JSynchProgressViewer", new JSynchProgressViewer(owner).synchronize(conn, o), o);
    }

    private static Frame owner(String title) {
	Frame f = new Frame("Dialogs: " + title);
	f.setSize(400, 300);
	f.setVisible(true);
	return f;
    }

    private static boolean shown(Frame owner, String viewer, boolean ok, UlSynchOptions o) {
	owner.dispose();
	System.out.println(viewer + ".synchronize as " + o.getUserName() + ": " + ok + ", upload ok " + o.getUploadOK());
	return ok;
    }

    /** Waits up to timeout ms for a shown dialog of the type other than a viewer; after pause ms, closes it and returns its text. */
    static String closeDialog(Class<? extends Window> type, long pause, long timeout) {
	for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; ) {
	    for (Window w : Window.getWindows()) {
		if (type.isInstance(w) && w.isShowing() && !(w instanceof JSynchProgressViewer)) {
		    sleep(pause);
		    String s = text(w);
		    w.dispose();
		    return s;
		}
	    }
	    sleep(50);
	}
	return null;
    }

    private static void sleep(long ms) {
	try {
	    Thread.sleep(ms);
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
    }

    private static String text(Window w) {
	MultiLineLabel label = part(w, MultiLineLabel.class, 0);
	JOptionPane pane = part(w, JOptionPane.class, 0);
	return label != null ? label.getText() : pane != null ? String.valueOf(pane.getMessage()) : null;
    }

    /**
     * A bean tool's part: the bean info's properties, its customizer shown in a frame and edited as a user would
     * (fields typed, TCP/IP chosen, Apply pressed), then the stream property editor. Returns the edited bean.
     */
    static UlSynchOptions beans(String user, String parms) throws Exception {
	BeanInfo info = Introspector.getBeanInfo(UlSynchOptions.class);
	PropertyDescriptor stream = null;
	for (PropertyDescriptor p : info.getPropertyDescriptors()) {
	    System.out.println("property " + p.getName() + " (" + p.getPropertyType().getSimpleName() + "): " + p.getShortDescription()
		+ (p.getPropertyEditorClass() != null ? ", editor " + p.getPropertyEditorClass().getSimpleName() : ""));
	    stream = p.getName().equals("stream") ? p : stream;
	}
	UlSynchOptions o = new UlSynchOptions();
	Customizer c = (Customizer) info.getBeanDescriptor().getCustomizerClass().getDeclaredConstructor().newInstance();
	c.setObject(o);
	Frame f = new Frame("UlSynchOptions");
	f.add((Component) c);
	f.pack();
	f.setVisible(true);
	part(f, TextField.class, 0).setText(user);
	part(f, TextField.class, 1).setText("v1");
	part(f, TextField.class, 2).setText(parms);
	part(f, Choice.class, 0).select("TCP/IP");
	Button apply = part(f, Button.class, 0);
	apply.dispatchEvent(new ActionEvent(apply, ActionEvent.ACTION_PERFORMED, apply.getLabel()));
	f.dispose();
	System.out.println("customizer applied: user " + o.getUserName() + ", script version " + o.getScriptVersion()
	    + ", stream " + o.getStream().getClass().getSimpleName() + ", parameters " + o.getStreamParms());
	PropertyEditor e = stream.createPropertyEditor(o);
	e.setAsText("HTTP");
	System.out.println("stream editor: \"HTTP\" -> " + e.getValue().getClass().getSimpleName() + " -> \"" + e.getAsText() + "\", " + e.getJavaInitializationString());
	return o;
    }

    /** The n-th component of the type in c's tree, depth first. */
    private static <T> T part(Component c, Class<T> type, int n) {
	List<Component> all = new ArrayList<>(List.of(c));
	for (int i = 0; i < all.size(); i++) {
	    if (all.get(i) instanceof Container k) {
		all.addAll(i + 1, List.of(k.getComponents()));
	    }
	}
	return all.stream().filter(type::isInstance).map(type::cast).skip(n).findFirst().orElse(null);
    }
}
