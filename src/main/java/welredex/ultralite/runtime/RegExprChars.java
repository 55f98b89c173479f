/*
 * Character constants for the _ and % wildcards and the square brackets.
 */
package welredex.ultralite.runtime;

interface RegExprChars {
    char ARBCHAR = '_';
    char ARBSTRING = '%';
    char OPEN_BRACKET = '[';
    char CLOSE_BRACKET = ']';    
}
