/*
 * Gives an AWT panel for editing a UlSynchOptions bean: user name, script version, stream type and
 * stream parameters. setObject builds the form and fills it from the bean through initDialog;
 * pressing Apply copies the form back into the bean through apply and then tells registered
 * listeners. The three stream labels are the shared link between the two directions, turned into a
 * stream object on apply and chosen from the stream's class on load.
 */
package welredex.ultralite.runtime;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class UlSynchOptionsCustomizer 
    extends Panel
    implements Customizer, ActionListener 
{
    protected UlSynchOptions bean;
    protected TextField		userName;
    protected TextField		scriptVersion;
    protected Choice		stream;
    protected TextField		streamParms;

    protected PropertyChangeSupport listeners = 
	new PropertyChangeSupport( this );

    /**
     * Must run before apply or initDialog, since it creates every field those methods read; the
     * cast throws ClassCastException for any other bean type.
     */
    public void setObject( Object bean )
    {
	this.bean = (UlSynchOptions) bean;

	// Five rows of two cells hold ten panels: four label and field pairs, then an empty cell and
	// the Apply button.
	setLayout(new GridLayout( 5, 2 ));
	setBackground( Color.lightGray );

        Panel panel;

        panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new Label("User Name:"));
        add(panel);

        panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        userName = new TextField( 20 );
        panel.add(userName);
        add(panel);

        panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new Label("Script Version:"));
        add(panel);

        panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        scriptVersion = new TextField( 20 );
        panel.add(scriptVersion);
        add(panel);

        panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new Label("Stream:"));
        add(panel);

        panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        stream = new Choice();
	// These labels must match the strings tested in apply and initDialog, or a choice would set no
	// stream.
	stream.addItem( "TCP/IP" );
	stream.addItem( "HTTP" );
	stream.addItem( "null" );
        panel.add(stream);
        add(panel);
	
        panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new Label("Stream Parameters:"));
        add(panel);

        panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        streamParms = new TextField( 30 );
        panel.add(streamParms);
        add(panel);

	// Fills the left cell of the last row so the Apply button lands in the right column.
	panel = new Panel();
	add( panel );

	Button button;
	panel = new Panel();
	panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        button = new Button("Apply");
	button.addActionListener( this );
        panel.add(button);
        add(panel);
	initDialog();
    }

    public Insets getInsets() {
	return new Insets(10,10,10,10);
    }

    public void actionPerformed( ActionEvent e ) {
	apply();
    }

    /**
     * Each Apply replaces the bean's stream with a fresh object of the chosen kind rather than
     * keeping the old one.
     */
    protected void apply() {
	bean.setUserName( userName.getText() );
	bean.setScriptVersion( scriptVersion.getText() );
	bean.setStreamParms( streamParms.getText() );

	String streamString = stream.getSelectedItem();
	if (streamString.equals( "TCP/IP" )) {
	    bean.setStream( new UlSocketStream() );
	}
	else if (streamString.equals( "HTTP" )) {
	    bean.setStream( new UlHttpStream() );
	}
	else if (streamString.equals( "null" )) {
	    bean.setStream( null );
	}
	// The event carries no property name or values, so listeners learn only that the bean changed
	// and must reread it.
	listeners.firePropertyChange( null, null, null );
    }

    public void addPropertyChangeListener( PropertyChangeListener l ) {
	listeners.addPropertyChangeListener( l );
    }

    public void removePropertyChangeListener( PropertyChangeListener l ) {
	listeners.removePropertyChangeListener( l );
    }

    /**
     * Any stream that is neither HTTP nor a socket stream, including no stream at all, shows as
     * "null".
     */
    protected void initDialog() {
	userName.setText( bean.getUserName() );
	scriptVersion.setText( bean.getScriptVersion() );
	streamParms.setText( bean.getStreamParms() );
	UlStream stream = bean.getStream();
	if (stream instanceof UlHttpStream) {
	    this.stream.select( "HTTP" );
	}
	else if (stream instanceof UlSocketStream) {
	    this.stream.select( "TCP/IP" );
	}
	else {
	    this.stream.select( "null" );
	}
    }
}
