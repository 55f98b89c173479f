package welredex.ultralite.runtime;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Binary Large OBject among others.
 */
public class UlBlobConversion implements DomainConverter
{
    /* Register indices into the static table of domain converters.
     */
    UlBlobConversion()
    {
        // long binary and long varchar
        int[] alist1 = { 10, 12 };
        // Registers long varchar and long binary against each other in both directions; the checks
        // skip each domain's own diagonal entry.
        int i=0;
        UlBlobConversion tmp = this;
        while ( i < alist1.length) {
            if (12 != alist1[i]){
                DomainConversion._table[12][alist1[i]] = tmp;
                DomainConversion._table[alist1[i]][12] = tmp;
            }
            i++;
        }
        i = 0;
        while ( i < alist1.length) {
            if (10 != alist1[i]){
                DomainConversion._table[10][alist1[i]] = tmp;
                DomainConversion._table[alist1[i]][10] = tmp;
            }
            i++;
        }

        // long binary and binary
        int[] alist2 = { 11, 28 };

        UlBlobConversion tmp2 = this;
        i = 0;
        while (i < alist2.length) {
            // Both binary domains are registered against long binary in both directions.
            if (12 != alist2[i]){
                DomainConversion._table[12][alist2[i]] = tmp2;
                DomainConversion._table[alist2[i]][12] = tmp2;
            }
            i++;
        }


        // long varchar and character
        int[] alist3 = { 9, 7, 8 };
        UlBlobConversion tmp3 = this;
        i = 0;
        while (i < alist3.length) {
            if (10 != alist3[i]) {
                DomainConversion._table[10][alist3[i]] = tmp3;
                DomainConversion._table[alist3[i]][10] = tmp3;
            }
            i++;
        }
    } // constructor

    /* Convert data from one domain to another.
     * @param dom1  domain of the destination value.
     * @param dom2  domain of the value to convert.
     * @param to    destination value.
     * @param from  value to convert.
     * @return      0 if successful, else an error code.
     */
    public int convert(UlSyncStmt stmt, UlDomain dom1, UlDomain dom2, UlValue to, UlValue from)
    {
        // Stays 103 unless a branch succeeds; an IOException in the stream branches leaves it
        // unchanged.
        int return_value = 103;

        // both domains are blobs
        if ((dom1.isBlob()) && (dom2.isBlob())) {
            UlBlob v1 = (UlBlob)to;

            return_value = v1.assign(from, dom1);

            // A value left with no handle but a pending input stream still has to be written out
            // in chunks. This is done only while the statement carries no error, and the
            // statement's error then becomes the result.
            if (v1._handle == 0 &&
                v1._input_stream != null) {
                return_value = 0;
                if (stmt._asa_error >= 0) {
                    v1.storeBlobChunks(stmt);
                    return_value = stmt._asa_error;
                }
            }

        } else {

            // Non-blob pairs are assumed to arrive with a UlSqlStmt; any other statement type
            // fails this cast.
            UlSqlStmt st = (UlSqlStmt)stmt;

            byte s = dom2._domain_type;
            byte d = dom1._domain_type;
            if (d == 12) {
                // to is a long binary
                UlBlob.Binary b = (UlBlob.Binary)to;
                UlBinary from2 = (UlBinary)from;
                byte[] a=from2.getData();
                int len = from2.length();

                // The data array may be longer than the value, so only the first len bytes are
                // streamed.
                b.setInputStream(new ByteArrayInputStream(a, 0, len), len);
                return_value = 0;
                if (st._asa_error >= 0) {
                    b.storeBlobChunks(st);
                    return_value = st._asa_error;
                }

            } else if (s == 12) {
                // from is a long binary
                UlBlob.Binary b = (UlBlob.Binary)from;
                UlBinary v = (UlBinary)to;
                try {
                    // The destination domain size bounds how much of the stream is taken.
                    return_value = v.setInputStream(b.getBinaryStream(st), dom1.size());
                } catch (IOException e) {
                    // return value stays unchanged
                }

            } else if (d == 10) {
                // to is a long varchar, so we commit the chars
                UlBlob.VarChar b = (UlBlob.VarChar)to;
                UlChar c = (UlChar)from;
                char[] ca = c.getChars();
                int len = c.length();
                CharArrayReader r = new CharArrayReader(ca, 0 ,len);
                try {
                    // Characters are encoded to UTF-8 as they are streamed into the long varchar.
                    b.setInputStream(new ReaderToUtf8(r, len), len);
                    return_value = 0;
                    if (st._asa_error >= 0) {
                        b.storeBlobChunks(st);
                        return_value = st._asa_error; // set in storeBlobChunks
                    }
                } catch (IOException e) {
                    // return value stays unchanged
                }

            } else if (s == 10) {
                // from is a long varchar
                UlBlob.VarChar b = (UlBlob.VarChar)from;
                UlChar v = (UlChar)to;
                // Cleared first so the writes start at position 0; characters past the destination
                // capacity are silently ignored by setCharAt.
                v.setLength(0);
                try {
                    Reader r = b.getCharacterStream(st);
                    try {
                        int c;
                        int i = 0;
                        while ((c = r.read()) != -1)
                            v.setCharAt(i++, (char)c);
                        return_value = 0;
                    } finally {
                        // Closed even when reading fails.
                        r.close();
                    }
                } catch (IOException e) {
                    // return value stays unchanged
                }
            }
        }
        return return_value;
    }
    
} // class UlBlobConversion
