package welredex.ultralite.runtime;

/**
 * Provides the pattern matching capabilities for the LIKE predicate.
 *
 */
public class UlRtRegExpr {
    
    public static boolean like( UlSqlStmt stmt, UlValue left, UlValue right) {
        boolean defaultResult = false;
        NFA Nfa = NFA.allocate( );
        //automaton is the storage of the automaton for the compiled patterns
        NFA nfa = Nfa;
        nfa.initialize( );
        if( compile( right, (char)0, nfa, false ) ) {
            // get collation so that the comparisons are collation aware
            Collation col =  stmt._connection.getCollation( );
            UlChar left2 = (UlChar)left;
            //get length of the value
            int leftLenInt = left2.length( );
            //try to match the value against the pattern
            char []chars = left2.getChars( );
            defaultResult = nfa.regularExprMatch( chars, 0, leftLenInt, col );
        }
        return defaultResult;
    }

    public static boolean patIndex( UlSqlStmt stmt, UlDomain domain,
           UlValue result, UlValue left, boolean leftNull, UlValue right, boolean rightNull )
    {
        if( leftNull || rightNull ) {
            return true;
        }
        int returnValue = 0;
        NFA nfa = NFA.allocate( );
        //automaton is the storage of the automaton for the compiled patterns
        nfa.initialize( );
        if( compile( left, (char)0, nfa, true ) ) {
            UlChar rightArg = (UlChar)right;
            //get length of the value
            int len = rightArg.length( );
            if( 0 != len ) {
                UlChar leftArg = (UlChar)left;
                int leftLen = leftArg.length( );
                char chars[] = leftArg.getChars( );
                char searchChars[] = rightArg.getChars( );
                int ptr0 = 0;
                int ptr1 = 0;
                char ch;
                
                Collation col =  stmt._connection.getCollation( );
                if(0 != leftLen && ('%' != (ch=chars[ptr0++]))) {
                    
                    boolean mismatch = false;
                    //read the leading pattern characters
                    while(true) {
                        boolean special;
                        /**
                            if this is a special character or if it is an escape one
                            finish the loop. otherwise, process the string input.
                         **/
                        if( special=(ch == '_'||ch == '%'||ch == '['||(ch == DEFAULT_ESC )&&DEFAULT_ESC  != 0)) {
                            break;
                        }
                        /**
                            special is false. It is just a letter. Compare it with
                            the next character of the string; if they differ
                            or the string has ended, there is no match.
                            if we have reached the end of the pattern, finish the loop
                         **/
                        if( ptr1 >= len || searchChars[ ptr1++ ] != ch ) {
                            mismatch = true;
                            break;
                        }
                        if( ptr0 >= leftLen ) {
                            break;
                        }
                        ch = chars[ ptr0++ ];
                    }
                    if( !mismatch ) {
                        if( nfa.regularExprMatch( searchChars, 0, len, col ) ) {
                            returnValue=1;
                        }
                    }
                } else {
                    //check the regular expression for each pointer
                    while( true ) {
                        if( nfa.regularExprMatch( searchChars, returnValue, len, col ) ) {
                            returnValue++;
                            break;
                        }
                        if( ++returnValue >= len ) {
                            returnValue = 0;
                            break;
                        }
                    }
                }
            }
        }
        ((UlInteger)result)._value = returnValue;
        return false;
    }

    /*
     * The pattern is compiled into a byte array. Each token byte holds the
     * token type in its low NFA_TYPE_BITS bits and a count in the upper bits;
     * characters follow as two bytes each:
     *
     * - NFA_CONSTANT followed by a character
     * - NFA_ARBCHAR
     * - NFA_ARBSTRING
     * - NFA_SET or NFA_NEGATIVE_SET opening a group, followed by NFA_SET runs
     *   with count and characters (a count of 0 means the count is stored
     *   in the next byte) and NFA_RANGE with begin and end character,
     *   closed by NFA_END_SET
     */

    //our constants
    /** a char in the pattern */
    static byte NFA_CONSTANT = 0;
    /** '_' */
    static byte NFA_ARBCHAR = 1;
    /** % */
    static byte NFA_ARBSTRING = 2;
    /** group of separated characters */
    static byte NFA_SET = 3;
    /** a range */
    static byte NFA_RANGE = 5;
    /** end of the group */
    static byte NFA_END_SET = 6;
    /** set of the negated groups */
    static byte NFA_NEGATIVE_SET = 4;
    /** so we know how many bits
     * in the transition table has each
     *  byte to represent group and range sizes
     */
    private static int NFA_COUNT_BITS = 5;
    /** size of the type part */
    private static int NFA_TYPE_BITS = 8-NFA_COUNT_BITS;
    /** maximum group or range size */
    private static int NFA_MAX_COUNT = ( ( 1 << NFA_COUNT_BITS ) - 1 );
    /** default escape character */
    static char DEFAULT_ESC = 0;
    /**
        Compile the pattern into a Non-Deterministic Finite Automaton
        @param pattern - the base expression
        @param escapeInt - if the caller knows it already
        @param nfa - the storage of the automaton
        @param searchSubstring - skip the leading percent signs of the pattern
        
        @return true if the pattern represents valid regular expression, false otherwise
    */
    private static boolean compile( UlValue pattern, char escapeInt, NFA nfa, boolean searchSubstring ) {
        UlChar patternC =(UlChar)pattern;
        boolean rtc = false;
        int nstates = 0;
        int len = patternC.length( );
        char chars[] = patternC.getChars( );
        int ptr = 0;
        
        char ch;
        
        //when searching a substring, skip the leading percent signs
        if( searchSubstring ) {
            while( ptr < len && '%' == chars[ptr] ) {
                ptr++;
            }
        }
        nfa.initialize( );

        while( ptr < len ) {
            ch = chars[ ptr++ ];

            switch( ch ) {
                case '_': 
                case '%': {
                    //group of _ represented as one state per character
                    byte token_type = NFA_CONSTANT;
                    int count;
                    //search scope
                    int scope = 0;
                    do {
                        if( ch == '_' ) {
                            /* it's another arbitrary character */
                            scope++;
                        } else if( ch == '%' ) {
                            /* It's an arbitrary string */
                            token_type = NFA_ARBSTRING;
                        } else {
                            /* Finished with all the arbitraries */
                            ptr--; /* put last byte back */
                            break;
                        }
                        if( ptr >= len ) {
                            break;
                        }
                        ch = chars[ptr++];
                    } while( true );
                    
                    //remember the scope
                    count = scope;
                    while(count > 0) {
                        if( !nfa.append(NFA_ARBCHAR)) {
                            return rtc;
                        }
                        nstates++;
                        count--;
                    }
                    if( NFA_ARBSTRING == token_type ) {
                        // the arbitrary string takes two states
                        if( !nfa.append(NFA_ARBSTRING) ) {
                            return rtc;
                        }
                        nstates = nstates +1;
                        nstates = nstates +1;
                    }
                }
                break;
                case '[': {
                    //insert new group
                    byte stringMode = NFA_SET;
                    /* open a set */
                    if( ptr >= len ) {
                        return rtc;
                    }
                    char ch1 = chars[ptr++];
                    if( ch1 == ']' ) {
                        /* an empty set ends the compilation */
                        return true;
                    }
                    //set when the group needs a set token
                    boolean groupNotEmpty = false;
                    //check if it is a negative set
                    if( ch1 == '^' ) {
                        groupNotEmpty = true;
                        if( ptr >= len ) {
                            return rtc;
                        }
                        ch1 = chars[ptr++];
                        stringMode = NFA_NEGATIVE_SET;
                    }
                    //initialize start for this group
                    int start  = ptr  - 1;
                    boolean setOpened = false;

                    //collect the correct data for string group
                    while( true ) {
                        //end of the run of single characters
                        int end = start;
                        //position of the current character
                        int current = start;
                        boolean isRange = false;
                        while( true ) {
                            if( ch1 == ']' ) {
                                end = current;
                                break;
                            }
                            if( ch1 != '-' ) {
                                if( ptr >= len ) {
                                    return rtc;
                                }
                                groupNotEmpty |= end != current;
                                //remember where we are now
                                end = current;
                                current = ptr;
                                ch1 = chars[ptr++];
                                continue;
                            }
                            if( ptr >= len ) {
                                return rtc;
                            }
                            groupNotEmpty = true;
                            ch1 = chars[ptr++];
                            if( ch1 == ']' ) {
                                end = current + 1;
                            } else {
                                isRange = true;
                            }
                            break;
                        }
                        //put things in order
                        if( !setOpened && groupNotEmpty ) {
                            if( !nfa.append( stringMode)) {
                                return rtc;
                            }
                            nstates = nstates +1;
                            setOpened = true;
                        }
                        int limit = end - start;
                        if( limit > 0 ) {
                            int count = limit;
                            byte token_type = NFA_SET;
                            if( groupNotEmpty ) {
                                if( limit > NFA_MAX_COUNT ) {
                                    count = 0;
                                }
                            } else {
                                token_type = NFA_CONSTANT;
                                nstates = nstates +1;
                            }
                            //we know the length of the group
                            //append it into the automaton
                            if( limit > 0 ) {
                                if( !nfa.append(token_type, count) ) {
                                    return rtc;
                                }
                            }

                            //If length parameter is 0, limit is big, we
                            //assume just one byte to store the limit
                            if( 0 == count && !nfa.append((byte)limit)) {
                                return rtc;
                            }
                            if( !nfa.append( chars, start, limit)) {
                                return rtc;
                            }
                            start += limit;
                        }
                        if( !isRange ) {
                            if( setOpened ) {
                                if( !nfa.append(NFA_END_SET)) {
                                    return rtc;
                                }
                                nstates++;
                            }
                            break;
                        }
                        if( !nfa.append( NFA_RANGE, 2)) {
                            return rtc;
                        }
                        //insert bottom part of the range
                        if( !nfa.append( chars, start, 1 )) {
                            return rtc;
                        }
                        //insert top part of the range
                        if( !nfa.append( chars, start +2, 1)) {
                            return rtc;
                        }
                        if( ptr >= len ) {
                            return rtc;
                        }
                        start = ptr;
                    }
                }
                break;
                default: {
                    // an escape character must be followed by a special character
                    if( ch == escapeInt && 0 != escapeInt ) {
                        if( ptr >= len ) {
                            return rtc;
                        }
                        char ch1 = chars[ptr++];
                        if( ch1 != '%' && ch1 != '_' && ch1 != '[' &&
                            ch1 != escapeInt )
                            return rtc;
                    }
                    if( !nfa.append( NFA_CONSTANT, 1)) {
                        return rtc;
                    }
                    //insert the byte
                    if( !nfa.append( chars, ptr-1, 1 )) {
                        return rtc;
                    }
                    nstates++;
                }
                break;
            }
        }

        //save number of states
        nfa._no_states = nstates;
        return true;
    }

    //=======================================================================
    //class we use for matching
    //=======================================================================
    static class NFA {
        
        /**
         * the compiled pattern: token bytes followed by
         * the characters, two bytes each
         */
         byte[] _automata;
         int _no_states;
         /**
          * number of bytes used in the automaton
          */
         int _size;
         
         void initialize( ) {
             _no_states=0;
             _size = 0;
         }
         static NFA allocate( ) {
             NFA nfa =new NFA( );
             nfa._automata = new byte[512];
             return nfa;
         }
         
         /**
          * adds a byte to our byte array
          */
         boolean append( byte state ) {
             boolean rc = false;
            if( _size < _automata.length ) {
                _automata[ _size++ ] = state;
                rc = true;
            }
            return rc;
        }
        /**
         * adds a token byte with the count stored in its upper bits
         */
        boolean append( byte type, int count ) { 
            boolean rt;
            rt  = this.append( (byte)(type +( count << NFA_TYPE_BITS)));
            return rt;
        }

        /**
         * append a part of the pattern to the
         * NFA automaton
         */
        boolean append( char []chars, int ptr, int len ) {
            boolean rtc = true;
            int limit = ptr + len;
            char ch;
            //copy one string of the source to our
            //internal storage
            while( ptr < limit ) {
                ch = chars[ ptr ];
                if( !append( (byte)(ch & 0xFF)) || !append( (byte)((ch>>8) & 0xFF))) {
                    rtc = false;
                    break;
                }
                ptr++;
            }
            return rtc;

        }
        /**
         * get the character from two bytes in the 
         * automaton
         */
        char getChar( int src ) {
            char lower = (char) (_automata[ src ] & 0xFF);
            char upper = (char)(_automata[ src +1] &0xFF);
            return (char)(lower  + ( upper << 8 )); 
        }
        
        /*
         * c A valid single character to be tested
         * isSpecial chracter
         */
        static final boolean isSpecial( char c, char escapeInt ) {
            boolean special = false;
            if( c == '_' || c =='%' || c == '[' )
                special = true;
            else if ( c == ( escapeInt ) ) {
                if( escapeInt != DEFAULT_ESC )
                    special = true;
                else special = false;
            } else
                special = false;

            return special;
        }
        
        /**
         * Match a character column with a compiled
         * pattern. Use col for collation dependant comparisons
         * @param chars - the original string
         * @param ptr - the starting character
         * @param limit - the end of the string
         * @param col - the colation object
         * @return true if the value represents the pattern
         */
        boolean regularExprMatch( char chars[], int ptr, int limit, Collation col ) {
            int states[];
            int oldStates[];
            if( _size == 0 ) {
                return false;
            }
            if( 0 == _no_states ) {
                return false;
            }
            //the states reached by the current character
            oldStates = new int[_no_states+1];
            //the states to test against the current character
            states = new int[ _no_states +1 ];
            //initialize the scan
            states[0] = 0;
            int statesLength = 1;

            boolean endOfString = false;
            
            //scan the string
            char ch = 0;

            while( true ) {
                int i;
                //when the string ends -- signal about it
                //this will make automaton to stop
                if( ptr >= limit ) {
                    endOfString = true;
                } else {
                    ch = chars[ ptr++ ];
                }
                int newStatesLength = 0;
                for( i = 0; i < statesLength;i++ ) {
                    //read the next scope from the state
                    int state = states[ i ];
                    /*
                     if we are past the end of the pattern, we already
                     have satisfied the condition, return true
                    */
                    if( state >= _size ) {
                        /*
                         * if we are at the end of both the string and the pattern,
                         * return true
                         */
                        if( endOfString ) {
                            return true;
                        }
                    } else {
                        /*
                         * Look for the percent sign
                         */
                        if( NFA_ARBSTRING == (_automata[state]&((1<<NFA_TYPE_BITS)-1))) {
                            boolean sameAsLast = false;
                            if(( 0 != newStatesLength ) &&( oldStates[ newStatesLength -1 ] == state)) {
                                sameAsLast = true;
                            }
                            //remember the current state once
                            if(( 0 == newStatesLength ) || !sameAsLast) {
                                /*
                                 we remember the state and we will stay in this
                                 state until we reach the end of the set
                                */
                                oldStates[ newStatesLength++ ]  = state;
                            }
                            state++;
                            /*
                             * we succeeded if we are at the end of the search
                             */
                            if( state >= _size ) {
                                return true;
                            }
                        }
                        int matchType = _automata[ state ] & ((1<<NFA_TYPE_BITS)-1);
                        
                        /**
                            check if the character matches the pattern
                            if it does not, just skip it
                         **/
                        if( !endOfString ) {
                            if( matchType == NFA_ARBCHAR ) {
                                state++;
                                /*
                                 * State move to the next state when character is matched
                                 */
                                oldStates[ newStatesLength++ ] = state;
                                continue;
                            } else if( matchType == NFA_SET || matchType == NFA_NEGATIVE_SET ) {
                                boolean isNegative = ( matchType == NFA_NEGATIVE_SET );
                                boolean matched = false;

                                state++;
                                while( true )
                                {
                                    // Get set count directly from the state - we know it begins in slot 0
                                    matchType = _automata[ state ] & ((1<<NFA_TYPE_BITS)-1);
                                    if( matchType == NFA_END_SET )
                                        break;

                                    int count = (_automata[ state ] &0377)>>NFA_TYPE_BITS;
                                    state++;

                                    // a set count of 0 means the count is stored in the next byte
                                    if( matchType == NFA_SET && count == 0)
                                    {
                                        count = _automata[ state++ ];
                                    }
                                    
                                    // Logic to match the set of charcaters
                                    if( !matched )
                                    {
                                        // This is a set or a range
                                        if( matchType == NFA_SET )
                                        {
                                            // The string contains set of single characters.
                                            for( int j=0; j<count; j++)
                                                if( col.compare(getChar( state + j*2 ), ch) == 0) {
                                                    matched = true;
                                                    break;
                                                }
                                        }
                                        else
                                        {

                                            
                                            if( col.compare(ch, getChar( state )) >= 0 && 
                                            col.compare(ch, getChar( state +2 )) <= 0 )
                                            {
                                                matched = true;
                                            }
                                        }
                                    }
                                    state += count*2;
                                }
                                /*
                                 * If we are negative and not matching or we are positive and matching
                                 * then increment the state.
                                 */
                                if( (isNegative && !matched) || (!isNegative && matched) ) {
                                    oldStates[ newStatesLength++ ] = state +1;
                                }
                                continue;
                            }

                            /**
                                if the pattern represents just a single string
                             **/
                            // Test for a single string
                            int patternPosition = state++;
                            int count = ( _automata[ patternPosition ] &0377 )>>NFA_TYPE_BITS;
                            if( col.compare( getChar( state ), ch) == 0) {
                                /*
                                 * Remember the state.
                                 * Next time we just scan from this position.
                                 */
                                oldStates[ newStatesLength++ ] = state +count*2;
                            }
                        }
                    }
                }
                if( endOfString ) {
                    break;
                }
                /*
                 * ok, we just tested all the states
                 * swap the states with the older ones
                 * and try to test again
                 */
                int swap[] = states;
                states = oldStates;
                oldStates = swap;
                statesLength = newStatesLength;
                //no state left, the scan ends
                if( newStatesLength == 0 ) {
                    break;
                }
            }
        return false;
        }
    }
}
