package welredex.ultralite.runtime;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Character types
 */
public class UlCharConversion implements DomainConverter 
{
    /**
     * Register indices into the static table of domain converters.
     */
    UlCharConversion()
    {
	// character domains vs integer and character domains
	int[] alist1 =  { 23, 20, 21, 30, 2, 22, 1, 19, 24, 7, 8, 9 };
	// Each character domain is registered against every other listed domain in both directions,
	// including the integer domains.
	int i;
	UlCharConversion tmp = this;
	i=0;
	while (i < alist1.length) {
	    if (7 != alist1[i]){
		DomainConversion._table[7][alist1[i]] = tmp;
		DomainConversion._table[alist1[i]][7] = tmp;
	    } 
	    i++;
	}

	tmp = this;
	i=0;
	while (i < alist1.length) {
	    if (8 != alist1[i]){
		DomainConversion._table[8][alist1[i]] = tmp;
		DomainConversion._table[alist1[i]][8] = tmp;
	    } 
	    i++;
	}

	tmp = this;
	i=0;
	while (i < alist1.length) {
	    if (9 != alist1[i]){
		DomainConversion._table[9][alist1[i]] = tmp;
		DomainConversion._table[alist1[i]][9] = tmp;
	    } 
	    i++;
	}

	// long varchar vs character domains
	int[] alist2 =  { 7, 9, 8 };
	tmp = this;
	i=0;
	while (i < alist2.length) {
	    if (10 != alist2[i]){
		DomainConversion._table[10][alist2[i]] = tmp;
		DomainConversion._table[alist2[i]][10] = tmp;
	    } 
	    i++;
	}
    } // constructor

    /** Convert data of one domain type to another domain type.
     * @param dom1  the domain for the result of the conversion
     * @param dom2  the domain of the value to be converted
     * @param to    the UlValue to hold the new converted value
     * @param from  the value we're converting
     * @return any error that occurs during the conversion.
     */
    public int convert(UlSyncStmt stmt, 
		       UlDomain dom1, UlDomain dom2,
		       UlValue to, UlValue from)
    {
	// Starts at 0, so branches without their own error code report success.
	int return_value = 0;

	byte d = dom1._domain_type;
	byte s = dom2._domain_type;
	boolean char_dom = (d==8) ||
	    (d==9) ||
	    (d==7);


	if (char_dom) {
	    // if to is any kind of character
	    UlChar c = (UlChar)to;
	    boolean from_char_dom = (s==8) ||
		(s==9) ||
		(s==7);

	if (from_char_dom) {
		return_value = c.assign(from, dom2);
	    } else if (s == 10) {
		// from is blob
		UlChar cx = (UlChar)to;
		UlBlob.VarChar b = (UlBlob.VarChar)from;
		try {
		    Reader r = b.getCharacterStream((UlSqlStmt)stmt);
		    int len = cx.capacity();
		    cx.extend(len);
		    // A single read truncated to the capacity, with end of stream treated as empty. This
		    // reader is not closed here.
		    int chars_read = r.read(cx.getChars(), 0, len);
		    cx.setLength(chars_read < 0 ? 0 : chars_read);
		} catch (IOException e) {
		    return_value = -157;
		}
	    } else {
		UlInteger i2 = (UlInteger)from;
		// Base 10; the source domain decides signedness and the unsigned 64-bit handling.
		return_value = c.assignFromInteger(i2, dom2, 10);
	    }
	} else if (d == 10) {
	    // to is blob
	    UlChar c = (UlChar)from;
	    UlBlob.VarChar b = (UlBlob.VarChar)to;
	    char[] a = c.getChars();
	    int len = c.length();
	    CharArrayReader r = new CharArrayReader(a, 0 ,len);
	    try {
		// Unlike UlBlobConversion, no chunks are stored here; only the UTF-8 stream is attached.
		b.setInputStream(new ReaderToUtf8(r, len), len);
	    } catch (IOException e) {
		return_value = -157;
	    }
	} else {
	    // to is some integer domain
	    boolean from_char_dom = (s==8) ||
		(s==9) ||
		(s==7);
	   UlInteger i2 = (UlInteger)to;
	   UlChar c = (UlChar)from;
	   // The destination domain selects the range check; a parse or range failure gives -157.
	   return_value = c.assignToInteger(i2, dom1);
	}
	return return_value;
    }       

} // class UlCharConversion
