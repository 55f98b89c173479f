/*
 * Checks the runtime's own value classes directly, without SQL except where LIKE needs a
 * connection: block encryption, a reader over an UlChar, conversions between double, integer,
 * numeric, real and text domains and their error codes, LIKE over patterns longer than 60
 * characters, and an in-memory file's length. A result of 0 from DomainConversion.convert means
 * success, and each refusal has its own non-zero code. The class setup runs once, before any test.
 */
package welredex.ultralite.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HexFormat;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the runtime's own value classes that the jobs rest on. */
public class ValuesTest
{
    @BeforeClass
    public static void load() {
	LoadAll.visit();
	new SupportSegment();
    }

    @Test
    public void rijndaelIsAes() throws Exception {
	HexFormat hex = HexFormat.of();
	Object key = Rijndael.makeKey(hex.parseHex("000102030405060708090a0b0c0d0e0f"), 16);
	byte[] cipher = Rijndael.blockEncrypt(hex.parseHex("ff00112233445566778899aabbccddeeff"), 1, key);
	// Encrypts one block with a 16-byte key and compares it with a known AES result.
	assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", hex.formatHex(cipher));	// FIPS-197 C.1
    }

    @Test
    public void charReaderMarksAndResets() throws Exception {
	UlChar s = Support.allocUlChar(10);
	s.setChars("abcdef");
	UlCharReader r = new UlCharReader(s);
	assertEquals('a', r.read());
	r.mark(10);
	// After reading 'a' the mark sits before 'b'; skipping "bc" leaves "def", three characters,
	// and reset returns to 'b'.
	assertEquals(2, r.skip(2));
	assertEquals(3, r.available());
	r.reset();
	assertEquals('b', r.read());
    }

    @Test
    public void doublesConvertToTextIntegersAndNumerics() {
	UlDomain dbl = UlDomainFloating.alloc(5), real = UlDomain.alloc(4), text = UlDomainString.alloc(9, 30);
	UlDomain small = UlDomainInteger.alloc(1), numeric = UlDomainNumeric.alloc(3, 10, 2);
	UlSqlStmt stmt = new UlSqlStmt();
	UlDouble d = (UlDouble) dbl.create();
	UlChar c = (UlChar) text.create();
	c.setChars(" 2.5e3 ");
	// Surrounding spaces and exponent notation are accepted, so " 2.5e3 " becomes 2500.0.
	assertEquals(0, DomainConversion.convert(stmt, dbl, text, d, c));
	assertEquals(2500.0, d._value, 0);
	UlInteger i = (UlInteger) small.create();
	assertEquals(0, DomainConversion.convert(stmt, small, dbl, i, d));
	assertEquals(2500, i.getValue());
	d._value = 40000.7;
	// 2500 fits the small integer domain, while 40000.7 is refused with -158 and leaves no result
	// to check.
	assertEquals(-158, DomainConversion.convert(stmt, small, dbl, i, d));
	UlNumeric n = (UlNumeric) numeric.create();
	d._value = -12.25;
	assertEquals(0, DomainConversion.convert(stmt, numeric, dbl, n, d));
	assertEquals("-12.25", n.getBigDecimalValue(2).toPlainString());
	UlDouble r = (UlDouble) real.create();
	// -12.25 goes from numeric to real and then to text and comes out unchanged as "-12.25"; text
	// that is not a number is refused with -157.
	assertEquals(0, DomainConversion.convert(stmt, real, numeric, r, n));
	assertEquals(0, DomainConversion.convert(stmt, text, real, c, r));
	assertEquals("-12.25", c.getValue());
	c.setChars("twelve");
	assertEquals(-157, DomainConversion.convert(stmt, dbl, text, d, c));
    }

    @Test
    public void likeMatchesLongPatterns() throws Exception {
	Class.forName("welredex.ultralite.jdbc.JdbcDriver");
	try (Connection conn = DriverManager.getConnection("jdbc:ultralite:demo.DemoDb:none")) {
	    UlSqlStmt stmt = new UlSqlStmt();
	    // The LIKE matcher takes its statement's connection, so a throwaway database is opened
	    // with the none scheme.
	    stmt._connection = (UlConnection) conn;
	    UlChar value = Support.allocUlChar(200), pattern = Support.allocUlChar(200);
	    String text = "an embedded SQL database keeps its pages in one file; ".repeat(3);	// 162 characters
	    value.setChars(text);
	    pattern.setChars(text);
	    assertTrue(UlRtRegExpr.like(stmt, value, pattern));
	    // The first 60 characters match, '_' takes the 'e' at index 60, but 'd' follows where the
	    // pattern wants 'x', so the match fails.
	    pattern.setChars(text.substring(0, 60) + "_x%");
	    assertFalse(UlRtRegExpr.like(stmt, value, pattern));
	    // Each % may span across the repeated sentence, '_' takes the 'i' of the last "file", and
	    // "le; " ends the text.
	    pattern.setChars("an embedded SQL database keeps%its pages in one %_le; ");
	    assertTrue(UlRtRegExpr.like(stmt, value, pattern));
	}
    }

    @Test
    public void memoryFileLengthIsWhatWasWritten() throws Exception {
	MemoryFile f = new MemoryFile();
	f.write(new byte[] { 1, 2, 3 });
	assertEquals(3, f.length());
	f.seek(0);
	// A 10-byte buffer gets only the 3 bytes written, and the next single read returns -1 at the
	// end.
	assertEquals(3, f.read(new byte[10]));
	assertEquals(-1, f.read());
	// setLength can grow the file past what was written.
	f.setLength(5000);
	assertEquals(5000, f.length());
    }
}
