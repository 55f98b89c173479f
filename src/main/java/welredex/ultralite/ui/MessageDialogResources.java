/*
 * Supplies the English strings that MessageDialog looks up by key.
 */
package welredex.ultralite.ui;

import java.util.ListResourceBundle;

public class MessageDialogResources extends ListResourceBundle 
{

	/**
	 * MessageDialog reads dialogTitle and okButtonTitle; the shown code does not read dialogWidth.
	 */
	static final private Object[][] contents = {
        {"dialogTitle", "Note"},
        {"okButtonTitle", "OK"},
        {"dialogWidth", "This string is the 'natural' length of the dialog for packing purposes."}
    };
    public Object [][] getContents()
    //------------------------------
    {
        return contents;        
    }
}
