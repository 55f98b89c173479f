package welredex.ultralite.runtime;

/**
   SYNCHRONIZATION -- Observer
   Receives synchronization status updates.
 */
public interface UlSynchObserver {
    /**
     * Called with the synchronization status each time it is updated.
     */
    void updateSynchronizationStatus(UlSynchStatus status);

}
