/*
 * Gives each domain type a fixed integer code and maps codes to display names through a parallel
 * array. Codes 0 to 31 are ordinary domains, 32 marks a conflict between entries that do not
 * match, and 33 is one past the last value, usable as an exclusive bound. _domainNames is read by
 * code, so its order must stay in step with the constants.
 */
package welredex.ultralite.analyzer;

/**
 * DomainDefs - contains domain types.
 */
public class DomainDefs {
    /**
     * Codes run from 0 with no gaps, so each one doubles as an index into _domainNames;
     * renumbering a constant shifts every name after it.
     */
    static public final int DOMAIN_ANY            = 0;
    static public final int DOMAIN_S_SHORT        = 1;
    static public final int DOMAIN_S_LONG         = 2;
    static public final int DOMAIN_NUMERIC        = 3;
    static public final int DOMAIN_REAL           = 4;
    static public final int DOMAIN_DOUBLE         = 5;
    static public final int DOMAIN_DATE           = 6;
    /**
     * STRING, FIXCHAR and VARCHAR (7, 8, 9) all map to the name CHAR, so a name does not identify
     * a single code.
     */
    static public final int DOMAIN_STRING         = 7;
    static public final int DOMAIN_FIXCHAR        = 8;
    static public final int DOMAIN_VARCHAR        = 9;
    static public final int DOMAIN_LONGVARCHAR    = 10;
    static public final int DOMAIN_BINARY         = 11;
    static public final int DOMAIN_LONGBINARY     = 12;
    static public final int DOMAIN_TIMESTAMP      = 13;
    static public final int DOMAIN_TIME           = 14;
    static public final int DOMAIN_BASE100        = 15;
    static public final int DOMAIN_OLDBASE100_DO_NOT_USE = 16;
    static public final int DOMAIN_TIMESTAMP_STRUCT = 17;
    static public final int DOMAIN_VARIABLE       = 18;
    static public final int DOMAIN_TINY           = 19;
    static public final int DOMAIN_S_BIG          = 20;
    static public final int DOMAIN_LONG           = 21;
    static public final int DOMAIN_SHORT          = 22;
    static public final int DOMAIN_BIG            = 23;
    static public final int DOMAIN_BIT            = 24;
    static public final int DOMAIN_JAVA           = 25;
    static public final int DOMAIN_SERIALIZATION  = 26;
    // named NUMERIC in _domainNames
    static public final int DOMAIN_DECIMAL        = 27;
    /**
     * VARBINARY (28) prints as BINARY, the same name as code 11.
     */
    static public final int DOMAIN_VARBINARY      = 28;
    static public final int DOMAIN_UUID           = 29;
    /**
     * RECORD_ID (30) appears as ROW_ID in the name table.
     */
    static public final int DOMAIN_RECORD_ID      = 30;
    static public final int DOMAIN_BOOKMARK       = 31;

    // Sentinel value indicating the impossible domain. This domain represents
    // a conflict between two or more domain entries which do not match
    static public final int DOMAIN_IMPOSSIBLE   = 32;

    // One past the last domain value.
    static public final int DOMAIN_MAXIMUM      = 33;     

    /**
     * The 32 entries cover codes 0 through 31, so DOMAIN_IMPOSSIBLE and DOMAIN_MAXIMUM have no
     * name and indexing with them throws ArrayIndexOutOfBoundsException.
     */
    final static String[] _domainNames = {
        "ANY",
        "S_SHORT",
        "S_LONG",
        "NUMERIC",
        "REAL",
        "DOUBLE",
        "DATE",
        "CHAR",
        "CHAR",
        "CHAR",
        "LONGVARCHAR",
        "BINARY",
        "LONGBINARY",
        "TIMESTAMP",
        "TIME",
        "BASE100",
        "OLDBASE100_DO_NOT_USE",
        "TIMESTAMP_STRUCT",
        "VARIABLE",
        "TINY",
        "S_BIG",
        "LONG",
        "SHORT",
        "BIG",
        "BIT",
        "JAVA",
        "SERIALIZATION",
        "NUMERIC",
        "BINARY",
        "UUID",
        "ROW_ID",
        "BOOKMARK"
    };
}
