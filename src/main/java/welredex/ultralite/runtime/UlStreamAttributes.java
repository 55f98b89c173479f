package welredex.ultralite.runtime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

// This class creates a hash table of key-value pairs extracted from an
// attribute string.


public class UlStreamAttributes {

    /**
     * Keys and values are trimmed Strings; a later duplicate key replaces the earlier one.
     */
    private Hashtable _attributes;


    public UlStreamAttributes()
    {
        _attributes = new Hashtable();
    }


    // This assumes that the attribute string has a syntax which looks like:
    //   { name = value; name = value; name = value; ..  }

    public boolean initialize(String str)
    {
        // True only if every entry parses as a single name=value pair. At the first bad entry
        // parsing stops and returns false, keeping the entries already stored. For example,
        // "{host=a;port=1}" gives two entries, while "myhost" has no '=' and returns false.
        boolean    valid = false;

        // Tokenize the string for the enclosed values
        StringTokenizer tokens = new StringTokenizer(str,")};",true);
        for(;;){
            if(!tokens.hasMoreTokens()){
                valid = true;
                break;
            }
            String token = tokens.nextToken();
            if(token.startsWith("{")){
                 token = token.substring(1,token.length());// Remove the {
            }else if(token.startsWith("(")){
                 token = token.substring(1,token.length());// Remove the (
            }

            if(token.compareTo(";") == 0 || token.compareTo("}") == 0 || token.compareTo(")") == 0) continue;

            // Trim any extraneous whitespace
            token = token.trim();

            if(token.length() == 0) continue;
            // We should not have any single '=' token
            if(token.startsWith("=") || token.endsWith("=")) break;

            StringTokenizer keyVal;

            keyVal = new StringTokenizer(token,"=");
            // "a=b=c" splits into three parts and is rejected here.
            if(keyVal.countTokens()!=2){
                break;
            }
            String key = keyVal.nextToken();
            if(key!=null)key = key.trim();
            String val = keyVal.nextToken();
            if(val!=null) val = val.trim();

            if(key==null || val==null ){
                break;
            }
            // Put the key and value in the hash table
            _attributes.put(key,val);

        }
        return valid;
    }


    // This manages the lookup into the table of attributes and returns the
    // associated value.
    public String  getValue(String name)
    {
        return ((String)_attributes.get(name));
    }

    public Enumeration keys( )
    {
        return _attributes.keys( );
    }

}
