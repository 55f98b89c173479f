/*
 * Computes trigonometric built-ins on doubles. Each method reads its argument from right (atan2
 * reads middle and right), stores the result in left's _value, and returns true when that result
 * is NaN, false otherwise. Left is the output slot, so its prior value is overwritten, except
 * where cot returns early. Callers must pass UlDouble values, or the casts throw
 * ClassCastException.
 */
package welredex.ultralite.runtime;

/**
 * The functions of this class provide the implementation of the 
 * UltraLite built-in functions which are trigonometric functions.
 * 
 */
public class UlRtTrig {

    public static boolean acos( UlValue left, UlValue right ) {
        UlDouble arg1 = (UlDouble)right;
        UlDouble arg2 = (UlDouble)left;
        double value = arg1._value;
        // Arguments outside -1..1 yield NaN. For example, 2 gives NaN, which is stored in left
        // before the method returns true.
        arg2._value = Math.acos( value );
        if( Double.isNaN( arg2._value ))
            return true;
        else return false;
    }

    public static boolean asin( UlValue left, UlValue right ) {
        UlDouble arg1 = (UlDouble)right;
        UlDouble arg2 = (UlDouble)left;
        double value = arg1._value;
        arg2._value = Math.asin( value );
        if( Double.isNaN( arg2._value ))
            return true;
        else return false;
    }

    public static boolean atan( UlValue left, UlValue right ) {
        UlDouble arg1 = (UlDouble)right;
        UlDouble arg2 = (UlDouble)left;
        double value = arg1._value;
        arg2._value = Math.atan( value );
        if( Double.isNaN( arg2._value ))
            return true;
        else return false;
    }

    public static boolean atan2( UlValue left, UlValue middle,
            UlValue right )
    {
        UlDouble arg1 = (UlDouble)middle;
        UlDouble arg2 = (UlDouble)right;
        double value = arg1._value;
        double value2 = arg2._value;
        UlDouble arg3 = (UlDouble)left;
        // Middle is the y coordinate and right the x coordinate, so middle 1 and right 0 give
        // pi/2.
        arg3._value = Math.atan2( value, value2 );
        if( Double.isNaN( arg3._value ))
            return true;
        else return false;
    }

    public static boolean cos( UlValue left, UlValue right ) {
        UlDouble arg1 = (UlDouble)right;
        UlDouble arg2 = (UlDouble)left;
        double value = arg1._value;
        arg2._value = Math.cos( value );
        if( Double.isNaN( arg2._value ))
            return true;
        else return false;
    }

    public static boolean cot( UlValue left, UlValue right ) {
        UlDouble arg1 = (UlDouble)right;
        UlDouble arg2 = (UlDouble)left;
        double value1=Math.sin( arg1._value );
        if( Double.isNaN( arg2._value ))
            return true;
        //can not return infinity
        if( value1 == 0. )
            return true;
        // Cotangent is computed as cosine over sine. A zero sine, as for argument 0, returns true
        // before this line, so left keeps its old value.
        arg2._value = Math.cos( arg1._value )/value1;
        if( Double.isNaN( arg2._value ))
            return true;
        else return false;
    }

    public static boolean sin( UlValue left, UlValue right ) {
        UlDouble arg1 = (UlDouble)right;
        UlDouble arg2 = (UlDouble)left;
        double value = arg1._value;
        // Infinite or NaN arguments give NaN here, as they also do for cos and tan, so such inputs
        // return true.
        arg2._value = Math.sin( value );
        if( Double.isNaN( arg2._value ))
            return true;
        else return false;
    }

    public static boolean tan( UlValue left, UlValue right ) {
        UlDouble arg1 = (UlDouble)right;
        UlDouble arg2 = (UlDouble)left;
        double value = arg1._value;
        arg2._value = Math.tan( value );
        if( Double.isNaN( arg2._value ))
            return true;
        else return false;
    }
}
