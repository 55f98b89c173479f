/*
 * Reads the settings for opening a database from a Properties object into protected fields, using
 * -1, null, true and false for anything not given. Sizes may carry a k or m suffix. The file name
 * and the key each accept several property names, tried in a fixed order. toString prints every
 * field as name=value pairs ended by semicolons.
 */
package welredex.ultralite.runtime;

import java.util.Properties;

public class PsInit {
    protected String _filename;
    protected int _cachesize;
    protected int _reservesize;
    protected int _pagesize;
    protected int _recordsize;
    protected boolean _localfile;
    protected UlDatabase _db;
    protected String _key;
    protected boolean _no_clobber;

    private static int ONE_K = 1024;

    /**
     * Starts with every setting unset: sizes are -1, there is no file and no key, and a local file
     * is assumed.
     */
    public PsInit()
    {
	_filename = null;
	_cachesize = -1;
	_reservesize = -1;
	_pagesize = -1;
	_recordsize = -1;
	_localfile = true;
	_db = null;
	_key = null;
	_no_clobber = false;
    }

    public PsInit(Properties props)
    {
	String persist;

	persist = props.getProperty("persist", "file");

	// accept several properties as filename
	_filename = props.getProperty("persistfile");
	// file_name is tried only when persistfile is absent, and DBF only when both are absent.
	if (_filename == null) _filename = props.getProperty("file_name");
	if (_filename == null) _filename = props.getProperty("DBF");

	String cacheStr = 
	    props.getProperty("cachesize", "-1");
	// The value is lowercased, so "4M" also works. The digits before the first m are multiplied by
	// 1024 twice, and those before a k once, so "4m" gives 4194304 and "64kb" gives 65536. Text
	// after the suffix is ignored, and anything that is not a number makes parseInt throw
	// NumberFormatException. At 2048m or more the int product overflows and wraps. Reservesize and
	// pagesize follow the same rule.
	cacheStr = cacheStr.toLowerCase();
	if (cacheStr.indexOf("m", 0) != -1) {
	    _cachesize = Integer.parseInt(cacheStr.substring(0, cacheStr.indexOf("m", 0)));
	    _cachesize *= ONE_K;
	    _cachesize *= ONE_K;
	} else if (cacheStr.indexOf("k", 0) != -1) {
	    _cachesize = Integer.parseInt(cacheStr.substring(0, cacheStr.indexOf("k", 0)));
	    _cachesize *= ONE_K;
	} else {
	    _cachesize = Integer.parseInt(cacheStr);
	}

	String reserveStr = 
	    props.getProperty("reservesize", "-1");
	reserveStr = reserveStr.toLowerCase();
	if (reserveStr.indexOf("m", 0) != -1) {
	    _reservesize = Integer.parseInt(reserveStr.substring(0, reserveStr.indexOf("m", 0)));
	    _reservesize *= ONE_K;
	    _reservesize *= ONE_K;
	} else if (reserveStr.indexOf("k", 0) != -1) {
	    _reservesize = Integer.parseInt(reserveStr.substring(0, reserveStr.indexOf("k", 0)));
	    _reservesize *= ONE_K;
	} else {
	    _reservesize = Integer.parseInt(reserveStr);
	}

	String pageStr = 
	    props.getProperty("pagesize", "-1");
	pageStr = pageStr.toLowerCase();
	if (pageStr.indexOf("m", 0) != -1) {
	    _pagesize = Integer.parseInt(pageStr.substring(0, pageStr.indexOf("m", 0)));
	    _pagesize *= ONE_K;
	    _pagesize *= ONE_K;
	} else if (pageStr.indexOf("k", 0) != -1) {
	    _pagesize = Integer.parseInt(pageStr.substring(0, pageStr.indexOf("k", 0)));
	    _pagesize *= ONE_K;
	} else {
	    _pagesize = Integer.parseInt(pageStr);
	}

	// recordsize takes a plain number with no suffix.
	_recordsize = Integer.parseInt(props.getProperty("recordsize", "-1"));
	
	// A local file is used unless persist is "none" or a memoryfile property exists, whatever its
	// value.
	_localfile = persist.compareTo("none") != 0 && props.getProperty("memoryfile") == null;
	
	_db = null;

	// Accept several properties as key
	_key = props.getProperty("key");
	// DBKEY is read only when key is absent.
	if (_key == null) {
	    _key = props.getProperty("DBKEY");
	}
	
	// Any no_clobber value other than "-1" turns the flag on, including "0" or "false".
	String clob = props.getProperty("no_clobber", "-1");
	_no_clobber = clob.compareTo("-1") != 0;
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	
	buf.append("_filename=");
	buf.append(_filename);
	buf.append("; _cachesize=");
	buf.append(_cachesize);
	buf.append("; _reservesize=");
	buf.append(_reservesize);
	buf.append("; _pagesize=");
	buf.append(_pagesize);
	buf.append("; _recordsize=");
	buf.append(_recordsize);
	buf.append("; _localfile=");
	buf.append(_localfile);
	buf.append("; _db=");
	buf.append(_db);
	buf.append("; _key=");
	buf.append(_key);
	buf.append("; _no_clobber=");
	buf.append(_no_clobber);
	buf.append(";");

	return buf.toString();
    }
}
