/*
 * Converts between domains 4 and 5, both held as a double in UlDouble, and the domains listed in
 * the constructor. convert reads the source into one double, rejects NaN, then writes that double
 * in the target's form. It returns 0 on success, -157 when the source yields no number and -158
 * when the value does not fit the target.
 */
package welredex.ultralite.runtime;

import java.math.BigDecimal;

/**
 * Conversions between the REAL and DOUBLE domains and the integer, numeric
 * and character domains.
 */
class UlDoubleRealConversion implements DomainConverter
{
    UlDoubleRealConversion()
    {
	// The constructor registers this converter with DomainConversion for domains 4 and 5, each
	// paired with these domains.
	int[] others = { 1, 2, 3, 5, 7, 8, 9, 19, 20, 21, 22, 23, 24, 27, 30 };
	DomainConversion.setConversions(this, 4, others);
	DomainConversion.setConversions(this, 5, others);
    }

    public int convert(UlSyncStmt stmt, UlDomain target_domain, UlDomain source_domain,
		       UlValue target, UlValue source)
    {
	double d;

	switch (source_domain._domain_type) {
	case 4:
	case 5:
	    d = ((UlDouble) source)._value;
	    break;
	case 3:
	case 27:
	    d = ((UlNumeric) source).getBigDecimalValue(source_domain.scale()).doubleValue();
	    break;
	case 7:
	case 8:
	case 9:
	    try {
		d = Double.parseDouble(((UlChar) source).getValue().trim());
	    } catch (NumberFormatException e) {
		return -157;
	    }
	    break;
	case 23:
	    long u = ((UlInteger) source)._value;
	    // Domain 23 holds an unsigned 64-bit value in a long: when the sign bit is set, halving
	    // with >>> and doubling back gives the positive value, so -1 becomes about
	    // 1.8446744073709552E19.
	    d = (u >= 0) ? u : (u >>> 1) * 2.0 + (u & 1);
	    break;
	default:
	    d = ((UlInteger) source)._value;
	    break;
	}
	if (Double.isNaN(d)) {
	    return -157;
	}

	switch (target_domain._domain_type) {
	case 4:
	    // Finite values beyond the float range give -158, while infinities pass through and become
	    // float infinities.
	    if (Math.abs(d) > Float.MAX_VALUE && !Double.isInfinite(d)) {
		return -158;
	    }
	    ((UlDouble) target)._value = (float) d;
	    return 0;
	case 5:
	    ((UlDouble) target)._value = d;
	    return 0;
	case 3:
	case 27:
	    if (Double.isInfinite(d)) {
		return -158;
	    }
	    return ((UlNumeric) target).setValue(BigDecimal.valueOf(d)) ? 0 : -158;
	case 7:
	case 8:
	case 9:
	    // A domain 4 source calls the float overload of setCharsNum.
	    if (source_domain._domain_type == 4) {
		((UlChar) target).setCharsNum((float) d);
	    } else {
		((UlChar) target).setCharsNum(d);
	    }
	    return 0;
	case 23:
	    // Accepts [0, 2^64); from 2^63 up, BigInteger.longValue keeps the low 64 bits, so 2^63 is
	    // stored as the bit pattern of Long.MIN_VALUE.
	    if (d < 0 || d >= 18446744073709551616.0) {
		return -158;
	    }
	    ((UlInteger) target)._value = (d < 9223372036854775808.0) ? (long) d
		: BigDecimal.valueOf(d).toBigInteger().longValue();
	    return 0;
	default:
	    // Accepts [-2^63, 2^63); the cast truncates toward zero, and assign decides the result for
	    // narrower integer targets.
	    if (d < Long.MIN_VALUE || d >= 9223372036854775808.0) {
		return -158;
	    }
	    return ((UlInteger) target).assign((long) d);
	}
    }
}
