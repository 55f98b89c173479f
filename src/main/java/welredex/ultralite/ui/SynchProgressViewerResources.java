/*
 * Supplies the default English strings that SynchProgressViewer looks up by key for its title,
 * button, progress messages and error report; ListResourceBundle serves them from the pairs
 * returned by getContents.
 */
package welredex.ultralite.ui;

import java.util.ListResourceBundle;

/** @undocumented */
public class SynchProgressViewerResources extends ListResourceBundle {
    /**
     * The longestString value only sizes the label before pack, then the label is cleared;
     * MessageFormat fills {0} and {1} with the one-based table index and table count.
     */
    private static final Object[][] contents = {
        { "longestString", "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM" },
        { "dialogTitle", "Synchronizing Data" },
        { "cancelButtonTitle", "Cancel" },
        { "starting", "Starting synchronization" },
        { "connecting", "Connecting to server" },
        { "sendingHeader", "Sending header" },
        { "sendingTable", "Sending table {0} of {1}" },
        { "receivingUploadAck", "Acknowledging upload" },
        { "receivingTable", "Receiving table {0} of {1}" },
        { "sendingDownloadAck", "Acknowledging download" },
        { "disconnecting", "Disconnecting" },
        { "errorTitle", "Synchronization Error" },
        { "errorCodeLabel", "Error code: " },
        { "errorStateLabel", "SQL state: " },
        { "errorAfterUpload", "Data was uploaded and committed, but the following error occurred during the download:\n\n" },
        { "errorBeforeDownload", "No data was uploaded or downloaded due to the following error:\n\n" }
    };
    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    public Object[][] getContents() {
        return contents;
    }
}
