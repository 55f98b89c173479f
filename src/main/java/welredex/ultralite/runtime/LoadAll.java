/*
 * Constructing each class once makes the JDBC driver and the four conversions load and initialize.
 */
package welredex.ultralite.runtime;

import welredex.ultralite.jdbc.JdbcDriver;

public class LoadAll {
    public static void visit() {
	new JdbcDriver();
	new UlBinaryConversion();
	new UlDateTimeConversion();
	new UlNumericConversion();
	new UlDoubleRealConversion();
    }
}
