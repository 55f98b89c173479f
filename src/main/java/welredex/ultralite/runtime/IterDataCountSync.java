package welredex.ultralite.runtime;

public class IterDataCountSync {
    /**
     * Both limits are in data log bytes.
     */
    public long threshold; // upload data count limit 
    public long count;     // data log bytes in this publication
    public int mask;
    public boolean check_predicates;
    public int table_no;
    public boolean stop_iter;
    /**
     * Starts with count 0, predicates checked and iteration not stopped.
     */
    public IterDataCountSync(long max, int mask_value) {
	threshold = max;
	count = 0;
	mask = mask_value;
	check_predicates = true;
	stop_iter = false;
    }
}
