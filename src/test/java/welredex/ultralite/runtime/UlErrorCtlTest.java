/*
 * Checks UlErrorCtl's precedence rules. Warnings such as 100 are kept until an error arrives, and
 * the first negative error is then never replaced. An error recovery saves the error so cleanup
 * can run and restores it at the end. A fatal error survives both reset and recovery.
 */
package welredex.ultralite.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UlErrorCtlTest
{
    @Test
    public void firstErrorWinsAndWarningsNeverReplaceErrors() {
	UlErrorCtl e = new UlErrorCtl();
	// setError returns false while no error is held, and setting 0 does not clear a stored
	// warning.
	assertFalse(e.setError(100));
	assertFalse(e.setError(0));
	assertEquals(100, e.getErrorCode());
	assertTrue(e.setError(-193));			// an error replaces a warning
	assertTrue(e.setError(-194));
	// Once -193 is held, later errors and warnings return true but leave the code as it is.
	assertTrue(e.setError(100));
	assertEquals(-193, e.getErrorCode());
	e.resetError();
	assertEquals(0, e.getErrorCode());
    }

    @Test
    public void recoveryRestoresTheErrorAndFatalErrorsStick() {
	UlErrorCtl e = new UlErrorCtl();
	e.setError(-193);
	e.errorRecoveryStart();
	assertFalse(e.isSqlError());			// clean-up can run
	e.setError(-196);
	// An error raised during recovery is discarded by errorRecoveryReset, so errorRecoveryEnd
	// brings back -193.
	e.errorRecoveryReset();
	e.errorRecoveryEnd();
	assertEquals(-193, e.getErrorCode());

	// A fatal error is still reported after both resetError and errorRecoveryStart.
	e.setFatalError(-301);
	e.resetError();
	e.errorRecoveryStart();
	assertEquals(-301, e.getErrorCode());
    }
}
