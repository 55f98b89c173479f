/*
 * Pools the runtime's frequently created objects (rows, values, text and byte buffers, statement
 * helpers and transaction pages) so that callers pair each allocX with the matching freeX and
 * recycled objects are handed out again. Each kind of object, and each array size class, has its
 * own ObjFree list: a stack of freed objects held sixteen to an ObjBundle, with emptied bundles
 * kept in one static pool shared by every instance. Lists for several value types are built on the
 * first alloc or free, from classes loaded by name, and two of them defer to a CacheController.
 * Transaction pages are also entered in an ObjStore that hands out integer handles for them, and
 * complete() empties the lists.
 */
package welredex.ultralite.runtime;

import welredex.debug.Rpt;

//
// A memory manager, maintains cache of previously used memory.
//

public class InMemMgr implements MemMgr
{

    static final boolean DO_INTEGRITY_CHECK = false;
    private Rpt.Title rpt_title = null;
    /**
     * When true, ObjFree calls reuse() on a Base object taken from a list and completed() on a
     * Base object given back to it.
     */
    static final boolean REUSE_OK = true;
    /**
     * Number of slots in an ObjBundle, used both as the chunk size of every free list and as the
     * page size of ObjStore handles.
     */
    public static final int BUNDLE_SIZE = 16;

    // Transaction page
    private ObjStore _trans_page =  new ObjStore();

    // Unsized
    int		_max_no_cols = 0;

    // Unsized, Sized
    // UlIndex
    private ObjFree _free_ExpandedRow;
    private ObjFree _free_CompareCtl;
    // UlSqlStmt
    private ObjFree _free_TableUse;
    private ObjFree	_free_UlSqlda;
    private ObjFree _free_UlInteger;
    private ObjFree _free_UlDouble;
    private ObjFree _free_UlReal;
    private ObjFree _free_UlNumeric;
    private ObjFree _free_UlDateTime;
    private ObjFree _free_UlDate;
    private ObjFree _free_UlTime;
    private ObjFree _free_UlTimestamp;
    private ObjFree _free_UlBlobBinary;
    private ObjFree _free_UlBlobVarChar;
    private ObjFree _free_UlBinary;
    private ObjFree _free_UlChar;
    private ObjFree[] _free_ByteArray;
    /**
     * Sixty-four size classes in steps of 16 chars, so arrays of up to 1024 chars are pooled and
     * longer ones are not.
     */
    private ObjFree[] _free_CharArray = new ObjFree[64];
    private ObjFree _free_RowRetrieveInfo;
    private ObjFree _free_RowStoreInfo;
    private ObjFree _free_UlPsBlkDesc;
    private ObjFree _free_UlPsBlkMgrCtx;

    private ObjFree _free_TransactionPageIterator;

    // Fixed size
    private ObjFree _free_TransactionPage;

    /**
     * Static, so bundles released by any instance's lists can be reused by any other; allocBundle
     * and freeBundle take the class lock to guard it.
     */
    private static ObjBundle _free_bundles = null;


    // cached classes
    private static Class binaryClass = null;
    private static Class binaryControllerClass = null;
    private static Class doubleClass = null;
    private static Class realClass = null;
    private static Class numericClass = null;
    private static Class numericControllerClass = null;
    private static Class dateTimeClass = null;
    private static Class dateClass = null;
    private static Class timeClass = null;
    private static Class timestampClass = null;


    /**
     * Builds the eager free lists; each list set to null here is built later by the first call to
     * its alloc or free method.
     */
    public InMemMgr( )
    {

	// one free list per size class, in steps of 16 chars
	for (int i = _free_CharArray.length; i > 0; ) {
	    // Counting i down from 64 puts size i*16 at index i-1, so index 0 holds 16-char arrays and
	    // index 63 holds 1024-char arrays, matching the (size-1)/16 lookup in allocCharArray.
	    int size = i * 16;
	    _free_CharArray[--i] = new ObjFreeCharArray(this, size);
	}

        _free_ByteArray = new ObjFree[ 8 ];
	// one free list per size class, in steps of 32 bytes
	for (int i = _free_ByteArray.length; i > 0; ) {
	    // Same scheme in steps of 32: index 0 holds 32-byte arrays and index 7 holds 256-byte
	    // arrays, matching (size-1)/32 in allocByteArray.
	    int size = i * 32;
	    _free_ByteArray[--i] = new ObjFreeByteArray(this, size);
	}

	_free_UlBinary = null;
	_free_UlBlobBinary = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new UlBlob.Binary( );
		}
	    };
	_free_UlBlobVarChar = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new UlBlob.VarChar( );
		}
	    };
	_free_UlChar = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new UlChar( );
		}
	    };

	_free_ExpandedRow = new ObjFreeExpandedRow(this);
	_free_CompareCtl = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new UlIndex.CompareCtl( );
		}
	    };
	_free_TableUse = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new TableUse( );
		}
	    };
	_free_UlInteger = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new UlInteger( );
		}
	    };
	_free_UlDouble = null;
	_free_UlReal = null;
	_free_UlNumeric = null;
	_free_UlDateTime = null;  // will build in allocUlDateTime() etc.
	_free_UlDate = null;
	_free_UlTime = null;
	_free_UlTimestamp = null;

	_free_RowRetrieveInfo = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new RowRetrieveInfo( );
		}
	    };
	_free_RowStoreInfo = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new RowStoreInfo( );
		}
	    };
	_free_UlPsBlkDesc = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new PsBase.Ul_Ps_Blk_Desc( );
		}
	    };
	_free_UlPsBlkMgrCtx = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new PsBase.Ul_Ps_BlkMgr_Context( );
		}
	    };
	_free_TransactionPageIterator = new ObjFree( ) {
		final Object allocNew(int size) {
		    return new TransactionPageIterator( );
		}
	    };
	// ObjFreeNull.allocNew returns null, so an empty list yields null and allocUlSqlda and
	// transactionPageNew construct the object themselves with the arguments they need.
	_free_UlSqlda = new ObjFreeNull();		// null free-store
	_free_TransactionPage = new ObjFreeNull();
    }

    /**
     * Drops every cached object by resetting each list; the lazily built lists are reset only if
     * they have been created. The bundles of a reset list are not returned to the shared pool.
     */
    public void complete( ) {
        int i;

        for (i = _free_CharArray.length; i > 0; _free_CharArray[--i].complete());
        for (i = _free_ByteArray.length; i > 0; _free_ByteArray[--i].complete());
        if (_free_UlBinary != null)
	    _free_UlBinary.complete();

	_free_UlBlobBinary.complete();
	_free_UlBlobVarChar.complete();
	_free_UlChar.complete();
	_free_ExpandedRow.complete();
	_free_CompareCtl.complete();
	_free_TableUse.complete();
	_free_UlInteger.complete();
	_free_UlInteger.complete();
	if (_free_UlDouble != null)
	    _free_UlDouble.complete();
	if (_free_UlReal != null)
	    _free_UlReal.complete();
	if (_free_UlDateTime != null)
	    _free_UlDateTime.complete();
	if (_free_UlDate != null)
	    _free_UlDate.complete();
	if (_free_UlTime != null)
	    _free_UlTime.complete();
	if (_free_UlTimestamp != null)
	    _free_UlTimestamp.complete();
	if (_free_UlNumeric != null)
	    _free_UlNumeric.complete();

	_free_RowRetrieveInfo.complete();
	_free_RowStoreInfo.complete();
	_free_UlPsBlkDesc.complete();
	_free_UlPsBlkMgrCtx.complete();
	_free_TransactionPage.complete();
	_free_UlSqlda.complete();


	// Also empties the static bundle pool, which affects every instance.
	_free_bundles = null;
    }

    //
    // maintain the largest number of coloumns
    //

    public void setMaxColCount( int	column_count ) {
       	// Pooled sqldas are sized to the old maximum and could no longer serve every request up to
       	// the new one, so they are discarded whenever the maximum grows.
       	if ( column_count > _max_no_cols ) {
	    _max_no_cols = column_count;
	    _free_UlSqlda.complete( );
        }
    }
    //
    // Alloc and free a bundle
    //

    static final synchronized ObjBundle allocBundle( ) {
        // Pops the head of the shared bundle stack, or makes a new bundle if the stack is empty;
        // _next is cleared so the caller gets a detached bundle.
        ObjBundle bundle = _free_bundles;

	if (bundle == null) {
	    bundle = new ObjBundle( );
	} else {
	    _free_bundles = bundle._next;
	    bundle._next = null;
	}

	return bundle;
    }

    //
    //
    static final synchronized ObjBundle freeBundle( ObjBundle bundle ) {
        // Pushes the bundle onto the shared stack and returns its former successor, so a free list
        // can drop its top bundle and continue with the rest of its chain in one call.
        ObjBundle temp = bundle._next;

	bundle._next = _free_bundles;
	_free_bundles = bundle;
	return temp;
    }

    //
    //
    //
    public ExpandedRow allocExpandedRow( ) {
        ExpandedRow ein;
	ein = (ExpandedRow)_free_ExpandedRow.alloc();
	// A recycled row keeps whatever values it last held, so these fields are reset on every
	// allocation.
	ein._state = 0;
	ein._connection_id = 15;
	return ein;
    }

    //
    //
    //
    public void freeExpandedRow( ExpandedRow ein ) {
	// Column values are released before the row is pooled, so a pooled row holds none of them.
	ein._column.releaseValues( );
	_free_ExpandedRow.free(ein);
    }

    //
    // UlIndex
    //
    public UlIndex.CompareCtl	allocCompareCtl( UlSqlStmt stmt, ExpandedRow ein ) {
        UlIndex.CompareCtl	compare;
	compare = (UlIndex.CompareCtl) _free_CompareCtl.alloc( );
	compare.initialize(stmt, ein);
	return compare;
    }
    //
    //
    public void freeCompareCtl( UlIndex.CompareCtl compare ) {
	_free_CompareCtl.free(compare);
    }

    //
    // Table Use allocation and De-allocation 
    //
    public TableUse allocTableUse( ) {
        return (TableUse) _free_TableUse.alloc( );
    }
    //
    //
    //
    public void freeTableUse( TableUse	table_use ) {
    	_free_TableUse.free(table_use);
    }

    //
    // UlBinary
    //
    public UlValue allocUlBinary(int	max_size ) {
        // The list is built here or in freeUlBinary, whichever runs first, so freeing before any
        // alloc also works; max_size goes to the controller as the size.
        if (_free_UlBinary == null) {
	    if (binaryClass == null)
	        binaryClass = loadClass("welredex.ultralite.runtime.UlBinary");
	    if (binaryControllerClass == null)
		binaryControllerClass = loadClass("welredex.ultralite.runtime.UlBinary$Controller");
	    _free_UlBinary =  new ObjFreeControlled(binaryClass, binaryControllerClass);
	}
	return (UlValue) _free_UlBinary.alloc(max_size);
    }
    //
    // UlBinary
    //
    public void freeUlBinary(UlValue value) {
        if (_free_UlBinary == null) {
	    if (binaryClass == null)
	        binaryClass = loadClass("welredex.ultralite.runtime.UlBinary");
	    if (binaryControllerClass == null)
		binaryControllerClass = loadClass("welredex.ultralite.runtime.UlBinary$Controller");
	    _free_UlBinary =  new ObjFreeControlled(binaryClass, binaryControllerClass);
	}
	_free_UlBinary.free(value);
    }

    //
    // UlBlobBinary
    //
    public UlBlob.Binary allocUlBlobBinary( int ignore ) {
    	UlBlob.Binary blob = (UlBlob.Binary) _free_UlBlobBinary.alloc( );
	// Every blob gets a new domain from UlDomain.alloc; the argument named ignore is passed
	// through as its second argument.
	blob.initialize(UlDomain.alloc(12, ignore, 0));
	return blob;
    }
    //
    //
    public void freeUlBlobBinary(UlBlob.Binary	blob) {
	// Drops the domain so a pooled blob does not keep it alive; allocUlBlobBinary sets a new one
	// on reuse.
	blob._domain = null;
    	_free_UlBlobBinary.free(blob);
    }

    //
    // UlBlobVarChar
    //
    public UlBlob.VarChar allocUlBlobVarChar( int ignore ) {
    	UlBlob.VarChar blob;

	blob = (UlBlob.VarChar) _free_UlBlobVarChar.alloc( );
	blob.initialize(UlDomain.alloc(10, ignore, 0));
	return blob;
    }
    //
    //
    public void freeUlBlobVarChar(UlBlob.VarChar blob) {
	blob._domain = null;
    	_free_UlBlobVarChar.free(blob);
    }

    //
    // UlChar
    //
    public UlChar allocUlChar(int	max_size ){
	UlChar return_value;
        return_value = (UlChar)_free_UlChar.alloc();
	// Capacity is set on every allocation because a recycled UlChar carries the capacity of its
	// last use.
	return_value.setCapacity(max_size);
	return return_value;
    }
    //
    //
    public void freeUlChar(UlChar valu) {
	// The text buffer goes back to the char-array pool before the UlChar itself is pooled.
	freeCharArray(valu.freeText( ));
	_free_UlChar.free(valu);
    }

    //********************** Arrays of Scalars ***********************

    //
    public byte[] allocByteArray(int	size) {
        byte[] temp;
	// Requests of up to 256 bytes are served from the size class rounded up to a multiple of 32,
	// so the array may be longer than asked: size 33 gives index 1 and a 64-byte array, and size 0
	// gives index 0 and a 32-byte array.
	if ( size <= 256 ) {
	    temp = (byte[])_free_ByteArray[(size - 1) / 32].alloc();
        } else { 
	    // Larger arrays are made to the exact size and are never pooled.
	    temp = new byte[size];
        }
	return temp;
    }

    //
    public byte[] freeByteArray(byte[] chara) {
	if (chara != null) {
	    // The class is chosen from the array's own length, so an array from allocByteArray returns
	    // to the class it came from, and arrays over 256 bytes are simply dropped.
	    int size = chara.length;
	    if (size <= 256)
		_free_ByteArray[(size - 1) / 32].free(chara);
	}
	// Always returns null so a caller can clear its reference in the same statement, as in buf =
	// freeByteArray(buf).
	return null;
    }

    //
    public char[] allocCharArray(int	size) {
        char[] temp;
	if ( size <= 1024 ) {
	    // Rounds up to a multiple of 16: size 100 gives index 6 and a 112-char array, and size
	    // 1024 gives index 63.
	    temp = (char[])_free_CharArray[(size-1)/16].alloc();
	} else {
	    temp = new char[size];
	}
	return temp;
    }
    //
    public char[] freeCharArray(char[] chara) {
	if (chara != null) {
	    int size = chara.length;
	    if (size <= 1024)
		_free_CharArray[(size - 1) / 16].free(chara);
	}
	return null;
    }

    //
    // Sqlda
    //
    public UlSqlda allocUlSqlda(int hint_size) {
        UlSqlda temp = null;

	int hint_size_save = hint_size;
	// The pool is consulted only when the request fits the current maximum, because every pooled
	// sqlda has exactly that many slots.
	if ( hint_size <= _max_no_cols )
	    temp = (UlSqlda) _free_UlSqlda.alloc();

	if ( temp == null ) {
	    // New sqldas are made at least as large as the maximum so they can be pooled on free: with
	    // a maximum of 10, a hint of 4 makes a sqlda with 10 slots, and a hint of 12 makes one
	    // with 12.
	    if (hint_size < _max_no_cols) hint_size = _max_no_cols;
	    temp = new UlSqlda(hint_size);
	}
	// _count holds the requested column count, which can be smaller than the array length.
	temp._count = hint_size_save;
	return temp;
    }

    //
    //
    public void freeUlSqlda( UlSqlda sqlda ) {
	sqlda.releaseValues();
	// Values are always released, but the sqlda is cached only if its length equals the current
	// maximum; in the example above, the 12-slot sqlda is dropped unless the maximum has since
	// risen to 12.
	if (sqlda._value.length == _max_no_cols)
	    _free_UlSqlda.free(sqlda);
    }

    //********************** UlDomain ***********************

    public UlInteger allocUlInteger( UlDomain domain )
	{
	    UlInteger ulInt = (UlInteger)_free_UlInteger.alloc();
	    // The domain is set on each allocation, replacing any domain left by the previous use.
	    ulInt._domain = domain;
	    return ulInt;
	}
    //
    //
    public void freeUlInteger( UlInteger uli ) {
        _free_UlInteger.free( uli );
    }

    //********************* UlAtomicScalar ********************

    public UlValue allocUlDouble() {
	// Built on first use with a reflective ObjFreeIndirect; the same check in freeUlDouble lets
	// either call come first, and the later date, time and real lists follow the same pattern.
	if (_free_UlDouble == null) {
	     if (doubleClass == null)
		 doubleClass = loadClass("welredex.ultralite.runtime.UlDouble");
	     _free_UlDouble = new ObjFreeIndirect(doubleClass);
	}
	return (UlValue) _free_UlDouble.alloc();
    }
    //
    //
    public void freeUlDouble( UlValue	value ) {
	if (_free_UlDouble == null) {
	     if (doubleClass == null)
		 doubleClass = loadClass("welredex.ultralite.runtime.UlDouble");
	     _free_UlDouble = new ObjFreeIndirect(doubleClass);
	}
	_free_UlDouble.free(value);
    }

    public UlValue allocUlReal() {
	if (_free_UlReal == null) {
	     if (realClass == null)
		 realClass = loadClass("welredex.ultralite.runtime.UlReal");
	     _free_UlReal = new ObjFreeIndirect(realClass);
	}
	return (UlValue) _free_UlReal.alloc();
    }
    //
    //
    public void freeUlReal( UlValue	value ) {
	if (_free_UlReal == null) {
	     if (realClass == null)
		 realClass = loadClass("welredex.ultralite.runtime.UlReal");
	     _free_UlReal = new ObjFreeIndirect(realClass);
	}
	_free_UlReal.free(value);
    }

    public UlValue allocUlNumeric(int domain_id) {
	if (_free_UlNumeric == null) {
	     if (numericClass == null)
		 numericClass = loadClass("welredex.ultralite.runtime.UlNumeric");
	     if (numericControllerClass == null)
		numericControllerClass = loadClass("welredex.ultralite.runtime.UlNumeric$Controller");
	     _free_UlNumeric =  new ObjFreeControlled(numericClass, numericControllerClass);
	}
	// The domain id reaches the controller as the size argument of alloc.
	return (UlValue) _free_UlNumeric.alloc(domain_id);
    }

    public void freeUlNumeric(UlValue	value) {
	if (_free_UlNumeric == null) {
	     if (numericClass == null)
		 numericClass = loadClass("welredex.ultralite.runtime.UlNumeric");
	     if (numericControllerClass == null)
		numericControllerClass = loadClass("welredex.ultralite.runtime.UlNumeric$Controller");
	     _free_UlNumeric =  new ObjFreeControlled(numericClass, numericControllerClass);
	}
	_free_UlNumeric.free(value);
    }

    public UlValue allocUlDateTime() {
	if (_free_UlDateTime == null) {
	     if (dateTimeClass == null)
		 dateTimeClass = loadClass("welredex.ultralite.runtime.UlDateTime");
	     _free_UlDateTime = new ObjFreeIndirect(dateTimeClass);
	}
	return (UlValue) _free_UlDateTime.alloc();
    }

    public void freeUlDateTime(UlValue	value) {
	if (_free_UlDateTime == null) {
	     if (dateTimeClass == null)
		 dateTimeClass = loadClass("welredex.ultralite.runtime.UlDateTime");
	     _free_UlDateTime = new ObjFreeIndirect(dateTimeClass);
	}
	_free_UlDateTime.free(value);
    }


    public UlValue allocUlDate() {
	if (_free_UlDate == null) {
	     if (dateClass == null)
		 dateClass = loadClass("welredex.ultralite.runtime.UlDate");
	     _free_UlDate = new ObjFreeIndirect(dateClass);
	}
	return (UlValue) _free_UlDate.alloc();
    }

    public void freeUlDate(UlValue value) {
	if (_free_UlDate == null) {
	     if (dateClass == null)
		 dateClass = loadClass("welredex.ultralite.runtime.UlDate");
	     _free_UlDate = new ObjFreeIndirect(dateClass);
	}
	_free_UlDate.free(value);
    }


    public UlValue allocUlTime() {
	if (_free_UlTime == null) {
	     if (timeClass == null)
		 timeClass = loadClass("welredex.ultralite.runtime.UlTime");
	     _free_UlTime = new ObjFreeIndirect(timeClass);
	}
	return (UlValue) _free_UlTime.alloc();
    }

    public void freeUlTime(UlValue value) {
	if (_free_UlTime == null) {
	     if (timeClass == null)
		 timeClass = loadClass("welredex.ultralite.runtime.UlTime");
	     _free_UlTime = new ObjFreeIndirect(timeClass);
	}
	_free_UlTime.free(value);
    }

    public UlValue allocUlTimestamp() {
	if (_free_UlTimestamp == null) {
	     if (timestampClass == null)
		 timestampClass = loadClass("welredex.ultralite.runtime.UlTimestamp");
	     _free_UlTimestamp = new ObjFreeIndirect(timestampClass);
	}
	return (UlValue) _free_UlTimestamp.alloc();
    }

    public void freeUlTimestamp(UlValue value) {
	if (_free_UlTimestamp == null) {
	     if (timestampClass == null)
		 timestampClass = loadClass("welredex.ultralite.runtime.UlTimestamp");
	    _free_UlTimestamp = new ObjFreeIndirect(timestampClass);
	}
	_free_UlTimestamp.free(value);
    }

    //********************* Row Utilities ********************

    //
    //
    public RowRetrieve 	allocRowRetrieveInfo( StoredRow r, int offs,
					      UlSyncStmt s)
	{
	    RowRetrieveInfo retrieve;

	    retrieve = (RowRetrieveInfo)_free_RowRetrieveInfo.alloc();

	    // Binds the recycled helper to this row, offset and statement, replacing the values from
	    // its last use.
	    retrieve.setRow( r, offs, s );
	    return retrieve;
	}

    //
    //
    public void  freeRowRetrieveInfo( RowRetrieve rt )
        {
	    _free_RowRetrieveInfo.free(rt);
        }

    //
    //
    public RowStore	allocRowStoreInfo(StoredRow r, int offs, UlSyncStmt s)
	{
	    RowStoreInfo store;

	    store = (RowStoreInfo) _free_RowStoreInfo.alloc();

	    store.setRow( r, offs, s );
	    return store;
	}

    //
    //
    public void freeRowStoreInfo( RowStore rs )
        {
	    _free_RowStoreInfo.free(rs);
        }
    //********************* Prepared Statement ********************
    //
    //
    public PsBase.Ul_Ps_Blk_Desc allocUlPsBlkDesc( int ps_handle_req,
				 short ps_sql_type, short ps_blk_size) {
        PsBase.Ul_Ps_Blk_Desc temp;
	temp = (PsBase.Ul_Ps_Blk_Desc)_free_UlPsBlkDesc.alloc();
	temp.set( ps_handle_req, ps_sql_type, ps_blk_size );
	return temp;
    }

    //
    //
    public void         freeUlPsBlkDesc ( PsBase.Ul_Ps_Blk_Desc blk_desc ) {
    	_free_UlPsBlkDesc.free(blk_desc);
    }

//  Ul_Ps_BlkMgr_Context
/* A context needed to append expanded rows to a block */
//
    //
    //
    public PsBase.Ul_Ps_BlkMgr_Context allocUlPsBlkMgrCtx () {
    	return (PsBase.Ul_Ps_BlkMgr_Context)
	    _free_UlPsBlkMgrCtx.alloc();
    }

    //
    //
    public void         freeUlPsBlkMgrCtx ( PsBase.Ul_Ps_BlkMgr_Context ctx ) {
    	_free_UlPsBlkMgrCtx.free(ctx);
    }

    //********************* Transaction page management ********************
    //
    public TransactionPageIterator allocTransactionPageIterator( UlSqlStmt stmt ) {
    	TransactionPageIterator it;
	it = (TransactionPageIterator)_free_TransactionPageIterator.alloc();
	it.set(stmt);
	return it;
    }

    //
    //
    public void       freeTransactionPageIterator ( TransactionPageIterator it ) {
    	_free_TransactionPageIterator.free(it);
    }

    //
    //
    public int transactionPageNew( int	next ) {
    	// This list never creates pages, so null means the list is empty.
    	TransactionPage page = (TransactionPage) _free_TransactionPage.alloc();

	if (page == null)
	    page = new TransactionPage(next);
	else
	    page._next = next;
	// The page becomes reachable by the returned handle; the lock methods below take that handle.
	return _trans_page.allocHandle(page);
    }
    //
    public void transactionPageFree(  int	handle ) {
    	// Frees the handle slot for reuse and pools the page object; the handle must not be used
    	// afterwards.
    	TransactionPage page = (TransactionPage)_trans_page.freeHandle(handle);
	_free_TransactionPage.free(page);
    }

    //
    public TransactionPage transactionPageReadLock( int	handle ) {
    	// ObjStore's lock methods only look up the slot, and its unlock methods have empty bodies.
    	return (TransactionPage)_trans_page.readLock(handle);
    }
    //
    public void transactionPageReadUnlock( TransactionPage page, int handle ) {
    	_trans_page.readUnlock(page, handle);
    }
    //
    public TransactionPage transactionPageWriteLock( int handle ) {
    	return (TransactionPage)_trans_page.writeLock( handle);
    }
    //

    public void transactionPageWriteUnlock( TransactionPage page, int handle ) {
    	_trans_page.writeUnlock(page, handle);
    }

    /**
     * Load a class with name supplied, used for run-time binding.
     */
    private static Class loadClass(String className)
    {
	Class newClass = null;
	try {
	    newClass = Class.forName(className);
	}
	catch (ClassNotFoundException e) {
	    // Turns the checked ClassNotFoundException into an unchecked error, so the lazy alloc and
	    // free methods need not declare it.
	    throw new NoClassDefFoundError(e.getMessage());
	}
	return newClass;
    }


    //
    // Maps 1-based integer handles onto objects kept in a chain of bundles
    //

    static class ObjStore
    {
	/**
	 * Lowest handle that may be free; allocHandle begins its scan here instead of at handle 1.
	 */
	private int		_least_free = 1;
	private ObjBundle	_list = new ObjBundle();

	/**
	 * Handles are 1-based: handle h lives on page (h-1)/16 at slot (h-1)%16, so handle 16 is page
	 * 0 slot 15 and handle 17 is page 1 slot 0.
	 */
	final int allocHandle(Object obj) {
	    int page = pageNo(_least_free);
	    ObjBundle bundle = positionToPage(page);
	    int slot = slotNo(page, _least_free);

	    // scan forward for the first empty slot, growing the chain if needed
	    for (;;) {
		// Stepping past slot 15 moves to the next page; if the chain ends there, a new bundle is
		// appended and its slot 0 is used straight away, since a new bundle is empty. The chain
		// never shrinks.
		if (slot >= BUNDLE_SIZE) {
		    page++;
		    slot = 0;
		    if (bundle._next == null) {
			ObjBundle added = new ObjBundle();
			bundle._next = added;
			bundle = added;
			break;
		    }
		    bundle = bundle._next;
		}
		if (bundle._vect[slot] == null)
		    break;
		slot++;
	    }
	    bundle._vect[slot] = obj;
	    int handle = handleValue(page, slot);
	    // The scan starts at the handle just taken; it is occupied, so the next scan passes over
	    // it and carries on from there.
	    _least_free = handle;
	    return handle;
	}

	final Object freeHandle(int handle) {
	    int page = pageNo(handle);
	    ObjBundle bundle = positionToPage(page);
	    int slot = slotNo(page, handle);
	    Object obj = bundle._vect[slot];
	    bundle._vect[slot] = null;
	    // Freeing a handle below the scan start moves the start back so that this slot is found
	    // first.
	    if (handle < _least_free)
		_least_free = handle;
	    return obj;
	}

	static final int handleValue(int page, int slot) {
	    return slot + page * BUNDLE_SIZE + 1;
	}

	static final int pageNo(int handle) {
	    return (handle - 1) / BUNDLE_SIZE;
	}

	/**
	 * Walks the chain from the head, so the lookup cost grows with the page number; the page must
	 * already exist in the chain.
	 */
	final ObjBundle positionToPage(int page) {
	    ObjBundle bundle = _list;
	    for (int i = 0; i < page; i++)
		bundle = bundle._next;
	    return bundle;
	}

	static final int slotNo(int page, int handle) {
	    return handle - page * BUNDLE_SIZE - 1;
	}

	Object readLock(int handle) {
	    int page = pageNo(handle);
	    return positionToPage(page)._vect[slotNo(page, handle)];
	}

	void readUnlock(Object obj, int handle) {
	}

	Object writeLock(int handle) {
	    int page = pageNo(handle);
	    return positionToPage(page)._vect[slotNo(page, handle)];
	}

	void writeUnlock(Object obj, int handle) {
	}
    }


    /**
     * A chain node with sixteen slots, used as a handle page by ObjStore and as a stack chunk by
     * ObjFree.
     */
    static class ObjBundle
    {
	ObjBundle	_next = null;
	Object[]	_vect = new Object[BUNDLE_SIZE];
    }


    abstract static class ObjFree
    {
        /**
         * Number of filled slots in the top bundle _free; every bundle below the top is full.
         */
        int		_available;
        ObjBundle	_free;
	Rpt.HiWater _hi_water = null;

        abstract Object allocNew( int size );

        ObjFree( ) {
	    _free = null;
	    _available = 0;
	}

	//
	//
	synchronized Object alloc(int size) {
	    Object temp;

	    // An empty list creates a new object; freshly created objects do not get the reuse() call.
	    if (_free == null) {
	        temp = allocNew( size );
	    } else {
	        temp = _free._vect[--_available];
		// When the top bundle empties, it goes back to the shared pool and the next bundle, which
		// is full, becomes the top with sixteen objects available.
		if (_available == 0) {
	            _free = freeBundle( _free );
		    _available = BUNDLE_SIZE;
		}
		if (REUSE_OK &&  temp instanceof Base)
		    ((Base)temp).reuse( );
	    }
	    return temp;
	}


	final Object alloc( ) { return alloc(0); }
	//
	//
	final void complete( ) {
	    // Drops the whole chain at once; the dropped bundles are left to the garbage collector
	    // rather than returned to the shared pool.
	    _free = null;
	    _available = 0;
	}


	//
	//
	void free(Object freed)
	{
	    // The completed() hook runs before the list lock is taken.
	    if (REUSE_OK && freed instanceof Base)
	        ((Base)freed).completed( );
	    synchronized ( this )
		{
		    // A fresh bundle is pushed when there is none or the top one is full, which keeps
		    // every lower bundle full.
		    if (_free == null ||
			_available >= BUNDLE_SIZE)
			{
			    ObjBundle temp = _free;
			    _free = allocBundle( );
			    _free._next = temp;
			    _available = 0;
			}
		    _free._vect[_available++] = freed;
		}
	}
    }

    private static class ObjFreeNull extends ObjFree {
        Object allocNew( int size ) { return null; }
    }

    private static class ObjFreeIndirect extends ObjFree {
        private Class theClass;

	ObjFreeIndirect(Class	theClass ) {
	    this.theClass = theClass;
	}

	/**
	 * Creates an instance through the class's no-argument constructor; any exception yields null,
	 * so alloc can return null.
	 */
	Object allocNew(int ignore) {
	    try {
		return theClass.newInstance();
	    }
	    catch (Exception e) {
	    }
	    return null;
	}

    }

    private static class ObjFreeControlled extends ObjFreeIndirect {
        private MemMgr.CacheController controller;

	ObjFreeControlled(Class theClass, Class controllerClass ) {
	    super(theClass);
	    try {
		controller = (MemMgr.CacheController) controllerClass.newInstance();
	    }
	    catch (Exception e) {
	    }
	}

	/**
	 * The controller is asked first; only if it returns null does the ordinary list serve the
	 * request, and the controller may then adjust or replace that object for the given size.
	 */
	Object alloc(int size) {
	    Object result = controller.maybeAlloc(size);
	    if (result == null) {
		result = super.alloc(size);
		result = controller.maybeReset(result, size);
	    }
	    return result;
	}

	void free(Object freed) {
	    // A true result means the controller kept the object itself, so it is not added to the
	    // list.
	    if (!controller.maybeFree(freed))
		super.free(freed);
	}

	/**
	 * New objects are made by the controller with the requested size, instead of the no-argument
	 * constructor that ObjFreeIndirect uses.
	 */
	Object allocNew(int size) {
	    return controller.allocNew(size);
	}
    }

}
