/*
 * Converts single Java chars to and from UTF-8 byte sequences of one to three bytes.
 */
package welredex.ultralite.runtime;

public class UTF8Support
{
    public static char Utf8Decode
    (
        byte [] utf8ptr,
        int     offset
    )
    {
        char utf8ch = (char)(utf8ptr[offset] & 0xFF);

        // Lead bytes below 0xE0 start a two-byte form and higher ones a three-byte form; for
        // example 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        if( utf8ch > 0x007F )
        {
            char i = (char)(utf8ptr[offset+1] & 0xFF);
            if( utf8ch < 0xE0 )
            {
                utf8ch = (char)((((utf8ch & 0x1F) << 6)) | (i & 0x3F));
            }
            else
            {
                byte j;
                utf8ch = (char)((((utf8ch & 0x0F) << 12)) | (i & 0x3F) << 6);
                j = utf8ptr[offset+2];
                utf8ch |= (char)(j & 0x3F);
            }
        }

        return( utf8ch );
    }

    public static int Utf8Encode
    (
        char    ch,
        byte [] utf8ptr,
        int     offset
    )
    {
        int utf8len;
        // Only 0x01 to 0x7F take one byte; a zero char falls to the two-byte form 0xC0 0x80.
        if( !(ch >= 0x01 && ch <= 0x007F) )
        {
            if( ch > 0x07FF )
            {
                // A null buffer only measures: the returned offset still advances by the length.
                if( utf8ptr != null )
                {
                    utf8ptr[offset]   = (byte) (0xE0 |  (ch >> 12) & 0x0F );
                    utf8ptr[offset+1] = (byte) (0x80 | ((ch >> 6)  & 0x3F ));
                    utf8ptr[offset+2] = (byte) (0x80 | ((ch >> 0)  & 0x3F ));
                }
                utf8len = 3;
            }
            else
            {
                if( utf8ptr != null )
                {
                    utf8ptr[offset]   = (byte) (0xC0 | (ch >> 6) & 0x1F);
                    utf8ptr[offset+1] = (byte) (0x80 |  (ch >> 0) & 0x3F);
                }
                utf8len = 2;
            }
        }
        else
        {
            if( utf8ptr != null )
            {
                utf8ptr[offset] = (byte)ch;
            }
            utf8len = 1;
        }
        
        // Returns the offset just past the encoded bytes, not the length.
        return( offset + utf8len);
    }
    
    public static int Utf8Size
	(
	   char ch
	)
	{
	   int size;
	   // Agrees with Utf8Encode, including two bytes for a zero char.
	   if( ch >= 0x01 && ch <= 0x007F )
	       size = 1;
       else if( ch <= 0x07FF )
           size = 2;
       else
           size = 3;
	       
	   return (size);
	}
}
