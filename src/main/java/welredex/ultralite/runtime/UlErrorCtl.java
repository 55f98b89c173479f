package welredex.ultralite.runtime;

/**
 * Error state of a statement: the SQLCODE of the first error (0 none,
 * positive a warning, negative an error) and whether it is fatal.
 */
public class UlErrorCtl
{
    public int			_asa_error = 0;
    public boolean		_fatal_error = false;

    private int[]		_saved = new int[4];
    private int			_saved_count = 0;

    public UlErrorCtl() {
    }

    /** Records the code: a warning never replaces an error, and the first error is kept.
     *  Returns true when an error is set. */
    public boolean setError(int asa_error) {
	if (asa_error < 0 ? _asa_error >= 0 : _asa_error == 0) {
	    _asa_error = asa_error;
	}
	return _asa_error < 0;
    }

    public void setFatalError(int asa_error) {
	_asa_error = asa_error;
	_fatal_error = true;
    }

    /** Clears the error unless it is fatal. */
    public void resetError() {
	if (!_fatal_error) {
	    _asa_error = 0;
	}
    }

    public boolean isSqlError() {
	return _asa_error < 0;
    }

    public int getErrorCode() {
	return _asa_error;
    }

    /** Saves and clears the error, so that clean-up code can run. */
    void errorRecoveryStart() {
	if (_saved_count == _saved.length) {
	    int[] saved = new int[_saved_count * 2];
	    System.arraycopy(_saved, 0, saved, 0, _saved_count);
	    _saved = saved;
	}
	_saved[_saved_count++] = _asa_error;
	resetError();
    }

    /** Drops an error raised by one clean-up step. */
    void errorRecoveryReset() {
	resetError();
    }

    /** Restores the error saved by errorRecoveryStart. */
    void errorRecoveryEnd() {
	if (_saved_count > 0) {
	    int saved = _saved[--_saved_count];
	    if (!_fatal_error) {
		_asa_error = saved;
	    }
	}
    }
}
