/*
 * Abstract base for a typed value. Subclasses must provide store and retrieve against row buffers,
 * assign, compare, getDomain and destroy. The optional conversion, stream and date methods here
 * return 0, null, false or -157 unless a subclass overrides them.
 */
package welredex.ultralite.runtime;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;

/**
 * The base class for storing a value of a given datatype.
 */
public abstract class UlValue
//===========================
extends Base
{
        public abstract void store( RowStore r );

        public abstract UlDomain getDomain();

        public abstract int assign( UlValue v, UlDomain d );

        public abstract void retrieve( RowRetrieve r );

        /**
         * By default this does a plain retrieve and reports 0.
         */
        int blobRetrieve( RowRetrieve r ) { retrieve(r); return 0; }

        /**
         * When b1 is set, the receiver ranks below v unless b2 is also set, in which case they are
         * equal. When only b2 is set, the receiver ranks above v. Only when neither flag is set is
         * compare(v) called.
         */
        public byte compare( UlValue v, boolean b1, boolean b2 )
        {
                byte value;

                if( b1 )
                {
                        value = b2 ? (byte)0 : (byte)-1;
                }
		else if( b2 ) 
		{
		       value = 1;
		}
                else {
		       value = compare( v );
                }

                return value;
        }

        public abstract byte compare( UlValue v );

        public boolean setValue( BigDecimal big_decimal_value ) { return false; }
        public void setValue( double value ) {
        }

        public void setValue( float value ) {
        }

        public BigDecimal getBigDecimalValue( int scale ) { return null; }

        public float getRealValue() { return 0; }

        public double getDoubleValue() { return 0; }

        /**
         * Both conversion defaults return -157, the same code that setInputStream returns by
         * default.
         */
        public int convertFrom(  UlDomain src_dom, UlDomain dst_dom, UlValue val )
        { return -157; }

        public int convertTo(  UlDomain src_dom, UlDomain dst_dom, UlValue val )
        {return -157; }

        public abstract UlValue destroy();

        boolean zeroOut() { return true; }

        public int assign( long pointer ) {
                return 0;
	}  

        public int setInputStream( InputStream is, 
                                   long size )
        {
            return -157;
        }
    
        // Conversions between java.util.Date and the stored date/time value.
        public void javaDateToDateTime( Date d ) {}

        public Date dateTimeToJavaDate() { return null; }
}
