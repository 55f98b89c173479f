package welredex.ultralite.runtime;

import java.io.IOException;

//*****************************************************************************
//                                    ObjCache
//*****************************************************************************

/**
 This class implements a read/write cache of objects kept in a backing
 store, mapped by an integer handle.

 The primary ObjCache operations are readLock, readUnlock, writeLock and
 writeUnlock.  Each of them brings the object for the handle into the
 cache if it is not there yet.  When the cache is full, the least recently
 used unreferenced slot is reused, after writing it back if it was
 modified.  A subclass implements reading and writing the objects in the
 backing store.
 */

abstract class ObjCache {

  // We keep a table of handles, the references count, the object
  // and the last used (LRU) count.

  private int[] _handles;

  /**
   * _handles, _objects, _refs and _lrus are parallel arrays indexed by slot.
   */
  private Object[] _objects;

  /**
   * 0 means the slot can be evicted, MAGIC_WRITE_LOCK_REF means it is write locked, and any other
   * value counts read locks.
   */
  private int[] _refs; // reference count

  private int[] _lrus; // LRU count

  // Bits per slot of our table.

  private long _dirty; // ith bit is if _objects[i] is dirty

  /**
   * The bit masks are longs, so only slots 0 to 63 have a bit of their own. Java masks a long
   * shift count to six bits, so slot 64 would share bit 0.
   */
  private long _write_read; // ith bit is if _objects[i] was read locked while write locked

  private long _write_write; // ith bit is if _objects[i] was write locked again while write locked

  // The number of slots in use.  The arrays may have room for more.

  private int _no_objects;

  // The logical clock used for our LRU counts.

  private int _tod; // time-of-day

  /**
   * 0xff = 255 is the value _refs holds while a slot is write locked. A read lock count must stay
   * below it to be told apart.
   */
  private final int MAGIC_WRITE_LOCK_REF = 0xff; // This is the reference
                                                 // count of a write
                                                 // locked slot

  private final int MAX_REFS_ALLOWED = 5;

  // ----------------------------------------------------------------------

  /** Create a new ObjCache object (of some size per the subclass).
      @param size [in] The number of slots in our cache. */
  ObjCache( int size ) {
    // the bit masks cover at most 64 slots
    int no_locks = (size > 64) ? 0 : 1;

    _no_objects = 0;
    // _tod starts at 1 and is pre-incremented, so a slot in use has an LRU value of at least 2. A
    // freed, unreferenced slot (LRU 0) is therefore chosen first for eviction.
    _tod = 1;
    _dirty = 0;
    _write_read = 0;
    _write_write = 0;
    // The arrays are sized once; _no_objects grows up to their length and never shrinks.
    _handles = new int[size];
    _objects = new Object[size];
    _lrus = new int[size];
    _refs = new int[size];
  }

  // ----------------------------------------------------------------------

  /** Free up our storage for a back store of some sort (if nec.). */
  abstract void close();

  // ----------------------------------------------------------------------

  /** Create a new Object (from a handle) for our cache.

      @param handle [in] The handle we want an Object for.

      @return Object A correctly initialized Object of the type we store. */

  abstract Object createObj( int handle );

  // ----------------------------------------------------------------------

  /** Create a new handle in the backing store.
      @param stmt [in] The statement context.
      @param first_page [in] Handle for the first page.
      @return int A new handle in our backing store (not the cache). */

  abstract int createHandle( UlSqlStmt stmt, int first_page ) throws IOException;

  // ----------------------------------------------------------------------

  /** Free an Object (from a handle).

      @param handle [in] The handle we want to drop. */

  abstract void free( int handle ) throws IOException;

  /**
   * Drops the slot without writing it back, so its pending changes are lost. The slot keeps its
   * reference count and stays counted in _no_objects. A handle of 0 marks it empty, and
   * writeIfModified never writes such a slot.
   */
  protected void freeObject( int handle ) {
    // Now just find it and drop it.

    int cnt = _no_objects;

    for( int ii = 0; ii < cnt; ii++ ) {
      if( _handles[ii] == handle ) {
        _handles[ii] = 0; // ok
        _lrus[ii] = 0; // ok
        _objects[ii] = null; // best be sure

        return;
      }
    }

  } // freeObject()

  // ----------------------------------------------------------------------

  /** Insert a new Object from a handle (typically after a cache miss).

      @param handle [in] The handle of the new object we want inserting.

      @param object [in] That new object to insert.  If null, we read it
      from the back store.

      @exception IOException If we need to write back an LRU entry or read
      from the back store, we throw out here. */

  protected void insertNewObject( int handle, Object object ) throws IOException {

    int cnt = _no_objects;

    // A value equal to cnt means that no unreferenced slot was found.
    int non_ref_lru = cnt; // min non-reffed lru (*)
    int non_ref_next = cnt; // next non-reffed available
    int handle_ix = cnt; // handle to concretize

    // Loop over our arrays of things, trying to find our object
    // (already here) or find the min of all non-ref'ed LRUs (i.e. we're
    // a cache miss).

    for( int ii = 0; ii < cnt; ii++ ) {
      // The search stops at a hit, so the eviction candidate is only complete on a miss, after the
      // whole table was scanned. Example: LRUs 5, 3, 9 with reference counts 0, 0, 1 pick slot 1.
      if( _handles[ii] == handle ) {
        handle_ix = ii;

        break;
      } else if( _refs[ii] == 0 ) {
        // if lru not set OR we have a smaller lru

        if( non_ref_lru == cnt || _lrus[ii] < _lrus[non_ref_lru] ) {
          non_ref_lru = ii;
        }
      }
    }

    if( handle_ix == cnt ) {
      // Oops, it's a cache miss so we're going to either adjust the
      // current size or we'll have to put it with the last LRU'ed
      // non-refed object.

      if( cnt < _objects.length ) {
        // While the arrays have room, a fresh slot is appended and nothing is evicted.
        handle_ix = _no_objects++; // be sure to bump 'cause it's in-range
      } else {
        handle_ix = non_ref_lru;

        if( handle_ix == cnt ) {
          // Every slot is referenced, so none can be evicted.
          throw new IOException( "no unreferenced slot in the cache" );
        }

        // Might have to write back an old one.

        int write_this = handle_ix;
        // The victim is written back before its handle and object are replaced.
        writeIfModified( write_this ); // if nec
      }

      _handles[handle_ix] = handle;

      // A caller-supplied object is used as is; only a null object is read from the back store.
      _objects[handle_ix] = object;
      if( _objects[handle_ix] == null ) // usual case
      {
        Object tobj = read( handle );

        _objects[handle_ix] = tobj;
      }

      // The object matches the back store at this point.

      long mask = 1l << handle_ix;

      _dirty &= ~mask; // not dirty at the moment
    }

    // Now update our LRU value for this entry.

    _lrus[handle_ix] = ++_tod;

    // Dirty this index since it might have changed.

    long mask = 1l << handle_ix;

    // Insertion always leaves the slot dirty, on a hit as well as a miss, so the next write-back
    // saves it. Reference counts are left as they are.
    _dirty |= mask; // so we save for later write-back
  }

  // ----------------------------------------------------------------------

  /** Read an Object from a handle (called on cache miss).

      @param handle [in] The handle whose data we wish to read.

      @return Object The Object read from the back store. */

  abstract Object read( int handle ) throws IOException;

  // ----------------------------------------------------------------------

  /** Read lock an object from the cache and return it.  On a cache miss
      the object is read from the back store, which may first write back
      the least recently used unreferenced slot.

      @param handle [in] Handle that we wish to read lock.

      @exception IOException If the write-back or the read of a cache miss
      fails. */

  Object readLock( int handle ) throws IOException {

    int cnt = _no_objects;

    int non_ref_lru = cnt; // min non-reffed lru (*)
    int non_ref_next = cnt; // next non-reffed available
    int handle_ix = cnt; // handle to concretize

    // Loop over our arrays of things, trying to find our Object (already
    // here) or find the min of all non-ref'ed LRUs (i.e. we're a cache miss).

    for( int ii = 0; ii < cnt; ii++ ) {
      if( _handles[ii] == handle ) {
        handle_ix = ii;

        break;
      } else if( _refs[ii] == 0 ) {
        // if lru not set OR we have a smaller lru

        if( non_ref_lru == cnt || _lrus[ii] < _lrus[non_ref_lru] ) {
          non_ref_lru = ii;
        }
      }
    }

    // The miss handling matches insertNewObject, except that the object is always read from the
    // back store.
    if( handle_ix == cnt ) {
      // Oops, it's a cache miss so we're going to either adjust the
      // current size or we'll have to put it with the last LRU'ed
      // non-refed object.

      if( cnt < _objects.length ) {
        handle_ix = _no_objects++; // be sure to bump 'cause it's in-range
      } else {
        handle_ix = non_ref_lru;

        if( handle_ix == cnt ) {
          throw new IOException( "no unreferenced slot in the cache" );
        }

        // Might have to write back an old one.

        writeIfModified( handle_ix ); // if nec
      }

      // Add in our handle and read the object.

      _handles[handle_ix] = handle;

      _objects[handle_ix] = null;
      if( _objects[handle_ix] == null ) // usual case
      {
        Object tobj = read( handle );

        _objects[handle_ix] = tobj;
      }

      long mask = 1l << handle_ix;

      _dirty &= ~mask; // not dirty at the moment
    }

    // Now update our LRU value for this entry.

    _lrus[handle_ix] = ++_tod;

    boolean srd = (_write_read & (1l << handle_ix)) != 0; // set reader

    // A write locked slot only records the read lock; otherwise the
    // reference count is bumped.

    if( _refs[handle_ix] == MAGIC_WRITE_LOCK_REF ) {
      // Only one read lock is recorded while a slot is write locked; a second one throws.
      if( srd ) {
        throw new IOException( "slot already read locked while write locked" );
      }
      _write_read |= 1l << handle_ix;
    } else {

      // Read locks count up, and a slot with a nonzero count is never chosen for eviction.
      _refs[handle_ix]++; // bump for next one
    }

    return _objects[handle_ix]; // handle -> an Object

  } // readLock()

  // ----------------------------------------------------------------------

  /** Release a read lock (knocking down our reference count).  We do the
      cache miss case (bring it in if it's not there).

      @param handle [in] The handle whose Object we wish to unlock.

      @exception IOException As always, we propagate writeback exception. */

  void readUnlock( int handle ) throws IOException {

    int cnt = _no_objects;

    int non_ref_lru = cnt; // min non-reffed lru (*)
    int non_ref_next = cnt; // next non-reffed available
    int handle_ix = cnt; // handle to concretize

    // Loop over our arrays of things, trying to find our object (already
    // here) or find the min of all non-ref'ed LRUs (i.e. we're a cache miss).

    for( int ii = 0; ii < cnt; ii++ ) {
      if( _handles[ii] == handle ) {
        handle_ix = ii;

        break;
      } else if( _refs[ii] == 0 ) {
        // if lru not set OR we have a smaller lru

        if( non_ref_lru == cnt || _lrus[ii] < _lrus[non_ref_lru] ) {
          non_ref_lru = ii;
        }
      }
    }

    // Unlocking a handle that is not cached still brings it in before its count is adjusted.
    if( handle_ix == cnt ) {
      // Oops, it's a cache miss so we're going to either adjust the
      // current size or we'll have to put it with the last LRU'ed
      // non-refed object.

      if( cnt < _objects.length ) {
        handle_ix = _no_objects++; // be sure to bump 'cause it's in-range
      } else {
        handle_ix = non_ref_lru;

        // Might have to write back an old one
        writeIfModified( handle_ix ); // if nec
      }

      // Add in our handle and read the object.

      _handles[handle_ix] = handle;

      _objects[handle_ix] = null;
      if( _objects[handle_ix] == null ) // usual case
      {
        Object tobj = read( handle );

        _objects[handle_ix] = tobj;
      }

      long mask = 1l << handle_ix;

      _dirty &= ~mask; // not dirty at the moment
    }

    // Now update our LRU value for this entry.

    _lrus[handle_ix] = ++_tod;


    boolean srd = (_write_read & (1l << handle_ix)) != 0; // set reader
    // A read lock recorded under a write lock clears only its bit; the count stays at
    // MAGIC_WRITE_LOCK_REF.
    if( srd ) {
      // A read lock taken while write locked only clears its bit.

      _write_read ^= 1l << handle_ix; // unset

      return;
    }

    _refs[handle_ix]--; // drop our reference

  } // readUnlock()

  // ----------------------------------------------------------------------

  /** Write an Object to a handle (called on writeback).

      @param object [in] The Object that we wish to write.

      @param handle [in] The handle whose data we wish to write. */

  abstract void write( Object object, int handle ) throws IOException;

  /**
   * Writes every dirty slot but keeps it cached and leaves its locks unchanged.
   */
  void writeBackNow() throws IOException {
    for( int ii = 0; ii < _no_objects; ii++ ) {
      writeIfModified( ii );
    }
  }

  /** Write the Object of a slot to the back store if it is dirty.

      @param to_be_written [in] The slot whose data we wish to save if
      need be.

      @exception IOException */

  void writeIfModified( int to_be_written ) throws IOException {


    long mask = 1l << to_be_written;

    // Empty slots (handle 0) and clean slots are skipped.
    if( _handles[to_be_written] != 0 && ((_dirty & mask) != 0) ) {
      write( _objects[to_be_written], _handles[to_be_written] );

      // XOR clears the bit because it is known to be set here.
      _dirty ^= mask; // no longer dirty
    }

  } // writeIfModified()

  // ----------------------------------------------------------------------

  /** Write lock an object from the cache and return it.  On a cache miss
      the object is read from the back store, which may first write back
      the least recently used unreferenced slot.

      @param handle [in] Handle that we wish to write lock.

      @return Object The Object that matched handle.

      @exception IOException If the write-back or the read of a cache miss
      fails. */
  Object writeLock( int handle ) throws IOException {

    int cnt = _no_objects;

    int non_ref_lru = cnt; // min non-reffed lru (*)
    int non_ref_next = cnt; // next non-reffed available
    int handle_ix = cnt; // handle to concretize

    // Loop over our arrays of things, trying to find our Object (already
    // here) or find the min of all non-ref'ed LRUs (i.e. we're a cache miss).

    for( int ii = 0; ii < cnt; ii++ ) {
      if( _handles[ii] == handle ) {
        handle_ix = ii;

        break;
      } else if( _refs[ii] == 0 ) {
        // if lru not set OR we have a smaller lru

        if( non_ref_lru == cnt || _lrus[ii] < _lrus[non_ref_lru] ) {
          non_ref_lru = ii;
        }
      }
    }

    if( handle_ix == cnt ) {
      // Oops, it's a cache miss so we're going to either adjust the
      // current size or we'll have to put it with the last LRU'ed
      // non-refed object.

      if( cnt < _objects.length ) {
        handle_ix = _no_objects++; // be sure to bump 'cause it's in-range
      } else {
        handle_ix = non_ref_lru;

        if( handle_ix == cnt ) {
          throw new IOException( "no unreferenced slot in the cache" );
        }

        // Might have to write back an old one.

        int write_this = handle_ix;
        writeIfModified( write_this ); // if nec
      }

      // Add in our handle and read the object.

      _handles[handle_ix] = handle;

      _objects[handle_ix] = null;
      if( _objects[handle_ix] == null ) // usual case
      {
        Object tobj = read( handle );

        _objects[handle_ix] = tobj;
      }

      long mask = 1l << handle_ix;

      _dirty &= ~mask; // not dirty at the moment
    }

    // Now update our LRU value for this entry.

    _lrus[handle_ix] = ++_tod;

    boolean slc = (_write_write & (1l << handle_ix)) != 0; // set writer

    // An already write locked slot only records the extra write lock;
    // otherwise the slot gets the write lock reference count.

    if( _refs[handle_ix] == MAGIC_WRITE_LOCK_REF ) {
      // Only one nested write lock is recorded; a third write lock throws.
      if( slc ) {
        throw new IOException( "slot already write locked again" );
      }
      _write_write |= 1l << handle_ix;
    } else {
      // A slot that holds read locks cannot be write locked.
      boolean proceed = (_refs[handle_ix] == 0);
      if( !proceed ) {
        throw new IOException( "slot is read locked" );
      }

      _refs[handle_ix] = MAGIC_WRITE_LOCK_REF; // drop in writeUnlock()
    }

    return _objects[handle_ix];

  } // writeLock()

  // ----------------------------------------------------------------------

  /** Write unlock an object from the cache, making it available again
      and marking it dirty.

      @param handle [in] The handle that we wish to write unlock.

      @exception IOException When reading in a cache miss or flushing an
      Object during the write-back cache miss. */

  void writeUnlock( int handle ) throws IOException {

    int cnt = _no_objects;

    int non_ref_lru = cnt; // min non-reffed lru (*)
    int non_ref_next = cnt; // next non-reffed available
    int handle_ix = cnt; // handle to concretize

    // Loop over our arrays of things, trying to find our object (already
    // here) or find the min of all non-ref'ed LRUs (i.e. we're a cache miss).

    for( int ii = 0; ii < cnt; ii++ ) {
      if( _handles[ii] == handle ) {
        handle_ix = ii;

        break;
      } else if( _refs[ii] == 0 ) {
        // if lru not set OR we have a smaller lru

        if( non_ref_lru == cnt || _lrus[ii] < _lrus[non_ref_lru] ) {
          non_ref_lru = ii;
        }
      }
    }

    if( handle_ix == cnt ) {
      // Oops, it's a cache miss so we're going to either adjust the
      // current size or we'll have to put it with the last LRU'ed
      // non-refed object.

      if( cnt < _objects.length ) {
        handle_ix = _no_objects++; // be sure to bump 'cause it's in-range
      } else {
        handle_ix = non_ref_lru;

        // Might have to write back an old one
        writeIfModified( handle_ix ); // if nec
      }

      // Add in our handle and read the object.

      _handles[handle_ix] = handle;

      _objects[handle_ix] = null;
      if( _objects[handle_ix] == null ) // usual case
      {
        Object tobj = read( handle );

        _objects[handle_ix] = tobj;
      }

      long mask = 1l << handle_ix;

      _dirty &= ~mask; // not dirty at the moment
    }

    // Now update our LRU value for this entry.

    _lrus[handle_ix] = ++_tod;


    boolean slc = (_write_write & (1l << handle_ix)) != 0; // set locker

    // Releasing a nested write lock only clears its bit, and the slot stays write locked.
    if( slc ) {
      // A nested write lock only clears its bit.

      _write_write ^= 1l << handle_ix; // unset

      return; // from the writeUnlock()
    }


    // The outer unlock frees the slot and marks it dirty, so the next write-back or eviction saves
    // it.
    _refs[handle_ix] = 0;
    _dirty |= 1l << handle_ix;

  } // writeUnlock()

} // end of ObjCache
