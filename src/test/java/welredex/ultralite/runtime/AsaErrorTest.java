/*
 * Checks that createSqlException builds an SQLException with the message, SQL state and code from
 * the AsaError tables, with the message language chosen by the default locale. forgetMessages
 * clears the cached catalogue in UlDefn._asa_msgs by reflection, so the next exception loads it
 * again for the locale just set. restoreLocale puts the locale back and clears the cache after
 * each test.
 */
package welredex.ultralite.runtime;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import welredex.ultralite.jdbc.JdbcSupport;

public class AsaErrorTest
{
    private final Locale _locale = Locale.getDefault();

    private static void forgetMessages() throws Exception {
	Field f = UlDefn.class.getDeclaredField("_asa_msgs");
	// The field is private and static, so access is opened and it is set to null on no instance.
	f.setAccessible(true);
	f.set(null, null);
    }

    @After
    public void restoreLocale() throws Exception {
	Locale.setDefault(_locale);
	forgetMessages();
    }

    @Test
    public void exceptionCarriesMessageAndState() throws Exception {
	Locale.setDefault(Locale.GERMAN);		// no catalogue: English is the fallback
	forgetMessages();
	SQLException e = JdbcSupport.createSqlException(-193);
	assertEquals("Primary key for table '%1' is not unique", e.getMessage());
	assertEquals("23W01", e.getSQLState());
	assertEquals(-193, e.getErrorCode());
	assertEquals("Feature not available with UltraLite", JdbcSupport.createSqlException(-749).getMessage());

	// A Polish locale must select the messages of AsaError_pl.
	Locale.setDefault(new Locale("pl", "PL"));
	forgetMessages();
	e = JdbcSupport.createSqlException(-195);
	assertEquals("Kolumna '%1' w tabeli '%2' nie może zawierać wartości NULL", e.getMessage());
	assertEquals("23502", e.getSQLState());
    }

    @Test
    public void tablesAreAligned() {
	// The code, state and message tables are read at the same index, so their lengths must match.
	assertEquals(AsaError._codes.length, AsaError._states.length);
	assertEquals(AsaError._codes.length, AsaError_en._msgs.length);
	assertEquals(AsaError._codes.length, AsaError_pl._msgs.length);
	// An unknown code gives null rather than an exception.
	assertEquals(null, JdbcSupport.createSqlException(-12345));
    }
}
