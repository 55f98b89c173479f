/*
 * Lets a property sheet edit the stream property as one of three labels, turning each label into a
 * new stream object or null and back, and writing Java source that rebuilds the chosen stream.
 */
package welredex.ultralite.runtime;

import java.beans.PropertyEditorSupport;

public class UlSynchOptionsStreamEditor extends PropertyEditorSupport {
    public String[] getTags() {
	return new String[] { "TCP/IP", "HTTP", "null" };
    }
    public void setAsText( String string ) {
	if (string.equals( "TCP/IP" )) {
	    setValue( new UlSocketStream() );
	}
	else if (string.equals( "HTTP" )) {
	    setValue( new UlHttpStream() );
	}
	else if (string.equals( "null" )) {
	    setValue( null );
	}
	else if (string.equals( "" )) {
	    setValue( null );
	}
	else {
	    throw new IllegalArgumentException( string );
	}
    }
    public String getAsText() {
	UlStream stream = (UlStream) getValue();
	if (stream instanceof UlHttpStream) {
	    return "HTTP";
	}
	else if (stream instanceof UlSocketStream) {
	    return "TCP/IP";
	}
	else {
	    return "null";
	}
    }
    /**
     * Returns source for a new stream of the same class, so generated code does not carry over the
     * current object's settings.
     */
    public String getJavaInitializationString() {
	UlStream stream = (UlStream) getValue();
	if (stream instanceof UlHttpStream) {
	    return "new welredex.ultralite.runtime.UlHttpStream()";
	}
	else if (stream instanceof UlSocketStream) {
	    return "new welredex.ultralite.runtime.UlSocketStream()";
	}
	else {
	    return "null";
	}
    }
}
