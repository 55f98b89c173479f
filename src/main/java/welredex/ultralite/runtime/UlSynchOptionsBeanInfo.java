/*
 * Describes UlSynchOptions to JavaBeans tools: an icon, a bean descriptor that pairs the class
 * with its customizer panel, and descriptors for four editable properties. The bean, customizer
 * and stream-editor classes are looked up by name on first use and kept in static fields, so later
 * calls reuse them.
 */
package welredex.ultralite.runtime;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class UlSynchOptionsBeanInfo extends SimpleBeanInfo {

    /**
     * The same image is returned for every iconType; loadImage yields null if the resource beside
     * this class cannot be read.
     */
    public Image getIcon(int iconType) {
	return loadImage("mobilink.gif");
    }

    private static Class synchOptionsClass;
    private static Class synchOptionsCustomizerClass;
    private static Class synchOptionsStreamEditorClass;

    /**
     * Tools use this descriptor to open UlSynchOptionsCustomizer as the editing panel for a
     * UlSynchOptions bean.
     */
    public BeanDescriptor getBeanDescriptor() {
	Class beanClass;
	if (synchOptionsClass == null) {
	    synchOptionsClass = 
		loadClass("welredex.ultralite.runtime.UlSynchOptions");
	}
	beanClass = synchOptionsClass;

	Class customizerClass;
	if (synchOptionsCustomizerClass == null) {
	    synchOptionsCustomizerClass = 
		loadClass("welredex.ultralite.runtime.UlSynchOptionsCustomizer");
	}
	customizerClass =  synchOptionsCustomizerClass;
	return new BeanDescriptor(beanClass, customizerClass);
    }


    /**
     * Builds a single descriptor by property name, for example "userName", which is matched to
     * getUserName and setUserName on UlSynchOptions; a name without such methods throws
     * IntrospectionException.
     */
    public static PropertyDescriptor property( final String name, 
					       final String shortDescription ) 
	throws IntrospectionException {

	Class beanClass;
	if (synchOptionsClass == null) {
	    synchOptionsClass = 
		loadClass("welredex.ultralite.runtime.UlSynchOptions");
	}
	beanClass = synchOptionsClass;

	PropertyDescriptor descriptor 
	    = new PropertyDescriptor( name, beanClass );
	descriptor.setShortDescription( shortDescription );
	return descriptor;
    } 
    
    /**
     * Only userName, scriptVersion, stream and streamParms are listed, so tools show just these
     * four properties.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
      try {

	PropertyDescriptor[] descriptors 
	    = new PropertyDescriptor[4];
	Class beanClass;
	if (synchOptionsClass == null) {
	    synchOptionsClass = 
		loadClass("welredex.ultralite.runtime.UlSynchOptions");
	}
	beanClass = synchOptionsClass;
	descriptors[0] 
	    = new PropertyDescriptor( "userName", beanClass );
	descriptors[0].setShortDescription( "Unique user name" );	

	if (synchOptionsClass == null) {
	    synchOptionsClass = 
		loadClass("welredex.ultralite.runtime.UlSynchOptions");
	}
	beanClass = synchOptionsClass;
	descriptors[1]
	    = new PropertyDescriptor( "scriptVersion", beanClass );
	descriptors[1].setShortDescription( "Script version to use" );

	if (synchOptionsClass == null) {
	    synchOptionsClass = 
		loadClass("welredex.ultralite.runtime.UlSynchOptions");
	}
	beanClass = synchOptionsClass;
	descriptors[2]
	    = new PropertyDescriptor( "stream", beanClass );
	descriptors[2].setShortDescription( "Communication stream" );

	if (synchOptionsClass == null) {
	    synchOptionsClass = 
		loadClass("welredex.ultralite.runtime.UlSynchOptions");
	}
	beanClass = synchOptionsClass;
	descriptors[3]
	    = new PropertyDescriptor( "streamParms", beanClass );
	descriptors[3].setShortDescription( "Communication parameters" );

	Class streamEditorClass;
	if (synchOptionsStreamEditorClass == null) {
	    synchOptionsStreamEditorClass = 
		loadClass("welredex.ultralite.runtime.UlSynchOptionsStreamEditor");
	}
	streamEditorClass = synchOptionsStreamEditorClass;
	// Only the stream property at index 2 gets the custom editor, which offers a fixed list of
	// stream choices instead of free text.
	descriptors[2].setPropertyEditorClass( streamEditorClass );

	return descriptors;
      }
      catch (IntrospectionException e) {
	// SimpleBeanInfo returns null here, so the tool falls back to its own introspection of the
	// bean.
	return super.getPropertyDescriptors();
      }
    }


    /**
     * A missing class becomes NoClassDefFoundError, an unchecked error, so callers need not
     * declare ClassNotFoundException.
     */
    private static Class loadClass(String qualifiedName) {
	try {
	    return Class.forName(qualifiedName);
	}
	catch (ClassNotFoundException e) {
	    String msg = e.getMessage();
	    throw new NoClassDefFoundError(msg);
	}
    }
}
