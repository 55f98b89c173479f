/*
 * Maps logical page numbers onto system pages of a PsFile through page tables, and provides
 * allocation, freeing, read and write locking and checkpointing with shadow paging. Each table
 * sits on its own system page just ahead of the pages it first covers, and holds two halves: a
 * working half and a shadow half, chosen by _ptab_select_bit. Each 8-byte entry packs a system
 * page number, an allocated flag and a shadow bit, plus a ticket. An 8-slot direct-mapped cache
 * (_cached_pte) sits in front of the tables; ptecLoad fills it, ptecWriteBack flushes it, and
 * ptecScan walks entries for allocation, iteration and counting through ScanCallback objects. A
 * store is opened or created first, psPageWrite targets whatever psPageWriteLock last locked, and
 * psPageCheckpoint must precede psPageClose because close does not flush the cache.
 */
package welredex.ultralite.runtime;

public class PsPage extends PsFile {

  /**
   * Counts cache lookups and ptecLoad calls for the hit rate that psPageClose logs. Both are
   * incremented inside the PS_LOG argument, so they rise whether or not anything is logged.
   */
  private int _PtecGetCallCount;
  private int _PtecLoadCallCount;

  /**
   * Replaces the ticket held for the current write lock; psPageWriteUnlock stores it into the
   * page's entry when it differs from the one already there.
   */
  public void updateCpteTicket (int ticket)
  {
    _wrlock_page_ticket = ticket;
  }

  /**
   * Open a persistent page store.
   */
  public boolean psPageOpen (PsInit init, PsBase.Ul_Ps_Essential pc, UlSqlStmt pstmt) {

    // psSysOpen fills page_size[0], and that byte is passed on as the table select bit, the same
    // byte psPageCheckpoint hands to psSysCheckpoint.
    byte[] page_size = { 0 };
    boolean ok = false;

    if (psSysOpen (init, page_size, pc, pstmt)) {
      // pc._page_info[0] and [1] carry the page count and allocated count saved by
      // psPageCheckpoint; if page control cannot be set up, the system file is closed again so the
      // object is not left half open.
      if (!initPageControl (pc._page_info [0], pc._page_info [1],
                            page_size [0], init._db)) {
        psSysClose ();
      } else {
        ok = true;
      }
    }
    return ok;
  }


  /**
   * Create a persistent page store.
   */
  public boolean psPageCreate (PsInit init) {

    boolean ok = false;

    if (psSysCreate (init)) {
      // A new store starts with zero pages, zero allocations and select bit 0, so initPageControl
      // creates no tables; the first allocation builds table 0 through findFreePage and ptabNew.
      if (!initPageControl (0, 0, ((byte) 0), init._db)) {
        psSysClose ();
      } else {
        ok = true;
      }
    }


    // Consistency check: counts every entry with CountPagesCallback and prints both sets of
    // numbers when they disagree with the counters. On a fresh store the scan covers zero pages,
    // and the method's result comes only from creation and initPageControl.
    CountPagesCallback cpcpd = new CountPagesCallback ();

    PsPage obj = this;

    Ul_Cpc context = new Ul_Cpc ();
    obj.ptecScan (0, (byte) 0, cpcpd, context);
    boolean ok1 = true;
    if (context._allocated_pages != obj._allocated_page_count
        || context._shadow_pages != obj._shadow_count
        || context._free_pages != (obj._page_count - obj._allocated_page_count)
                                  - obj._shadow_count) {
      System.out.println (" fp=" + context._free_pages + " pc="
        + obj._page_count + " ac=" + obj._allocated_page_count + " sc="
        + obj._shadow_count + " ***" + " Cfp=" + context._free_pages + " Cap="
        + context._allocated_pages + " Csp=" + context._shadow_pages);
      ok1 = false;

    }


    return ok;
  }


  /**
   * Close an open persistent page store.
   */

  public boolean psPageClose () {
    boolean ok = false;
    PS_LOG ("PsPageClose: {");
    // Logs the share of lookups that needed no ptecLoad; for example 200 lookups and 50 loads give
    // 75%. The float cast makes the division floating point, so with no lookups it yields NaN
    // instead of throwing.
    PS_LOG ("  [ptecGetCalls=" + _PtecGetCallCount + "][ptecLoadCalls="
            + _PtecLoadCallCount + "]" + "[hr="
            + ((float) (_PtecGetCallCount - _PtecLoadCallCount)
               / _PtecGetCallCount * 100.0) + "%]");
    PS_LOG ("  [page_count=" + _page_count + "][a=" + _allocated_page_count
            + "]");
    PS_LOG ("}");

    // Closes the system file without writing back modified cached entries, so changes made after
    // the last psPageCheckpoint do not reach the tables here.
    ok = psSysClose ();

    boolean ok1 = true;
    PsPage obj = this;
    if (obj._allocated_page_count > obj._page_count) {
      ok1 = false;
    }

    boolean x = false;
    if (x) {
      /* assert */{
        for (int i = 0; i < UL_CACHED_PTE_BUF_SIZE; i++) {
          if (obj._cached_pte [i] != null) {
            if (obj._cached_pte [i]._modified && obj._cached_pte [i]._valid) {
              ok1 = false;
            }

          }
        }

      }
    }

    // Table flags are dropped; initPageControl, run by open and create, allocates them again.
    _ptab_info = null;

    return ok;
  }


  /**
   * Checkpoint an open persistent page store.
   */
  public boolean psPageCheckpoint (PsBase.Ul_Ps_Essential pc, boolean force) {
    boolean ok = false;

    // The free figure is pages that are neither allocated nor held as shadows.
    PS_LOG ("PspageCheckpoint: [page_count=" + _page_count + "][a= "
            + _allocated_page_count + "][s=" + _shadow_count + "][f="
            + (_page_count - _allocated_page_count - _shadow_count) + "]");

    // The do/while(false) lets any failed step break out with ok still false.
    do {
      // Cached entries are written into the working halves first so that the system checkpoint
      // captures them.
      if (!ptecWriteBack ()) {
        break;
      }
      // These two counts travel in pc so that psPageOpen can restore them through initPageControl.
      pc._page_info [0] = _page_count;
      pc._page_info [1] = _allocated_page_count;

      // The current select bit is saved with the checkpoint and comes back from psSysOpen as
      // page_size[0].
      if (!psSysCheckpoint (_ptab_select_bit, pc)) {
        break;
      }

      // At this point the checkpoint is complete.

      if (force || doPostCheckpointFlip ()) {
        CountPagesCallback cpcpd = new CountPagesCallback ();

        PsPage obj = this;

        Ul_Cpc context = new Ul_Cpc ();
        obj.ptecScan (0, (byte) 0, cpcpd, context);
        boolean ok2 = true;
        if (context._allocated_pages != obj._allocated_page_count
            || context._shadow_pages != obj._shadow_count
            || context._free_pages != (obj._page_count - obj._allocated_page_count)
                                      - obj._shadow_count) {
          System.out.println (" fp=" + context._free_pages + " pc="
            + obj._page_count + " ac=" + obj._allocated_page_count + " sc="
            + obj._shadow_count + " ***" + " Cfp=" + context._free_pages
            + " Cap=" + context._allocated_pages + " Csp="
            + context._shadow_pages);
          ok2 = false;

        }

        ok = true;
      }
    } while (false);

    return ok;
  }


  /**
   * Return the page size in bytes.
   */
  public int psPageGetSize (byte[] page_size) {
    return psSysGetPageSize (page_size);
  }


  /**
   * Query the usage of the file.. Output values are optional..
   * @return The number of pages in the file.
   */
  public int psPageQueryUsage (int[] allocated_page_count, int[] shadow_page_count) {
    // Each output array is optional, and null skips it. The returned total covers allocated,
    // shadow and free pages.
    if (allocated_page_count != null) {
      allocated_page_count [0] = _allocated_page_count;
    }
    if (shadow_page_count != null) {
      shadow_page_count [0] = _shadow_count;
    }
    return _page_count;
  }


  /**
   * Allocate a new page.
   */
  public boolean psPageAlloc (int[] page_nbr) {
    boolean ok = false;
    // findFreePage returns a cache entry, already loaded, for a page that is neither allocated nor
    // a shadow, and grows the store when none is free. It returns null when a table cannot be
    // added or a lock fails.
    Ul_Cached_Pte pte = findFreePage ();

    do {

      if (pte == null) {
        break;
      }

      // Only the allocated flag is set; the system page number stays as the table gave it. The
      // entry now differs from its shadow copy, so writes to this page before the next checkpoint
      // go in place (see requiresShadow).
      pte._w._entry |= PTE_ALLOC_FLAG;

      pte._modified = true;
      page_nbr [0] = pte._page_nbr;
      ++_allocated_page_count;

      ok = true;
    } while (false);

    return ok;
  }


  /**
   * Free an allocated page.
   */
  public boolean psPageFree (int page_nbr) {
    boolean ok = false;

    // The lookup is counted before the cache slot is examined, whether or not ptecLoad is then
    // needed.
    PS_LOG ("_PtecGetCallCount:" + _PtecGetCallCount++);

    // Look up the cached entry, loading it if necessary..

    Ul_Cached_Pte pte = _cached_pte [(page_nbr) & UL_CACHED_PTE_BUF_MASK];
    // Cache slot = page_nbr & 7, so pages 3 and 11 share slot 3. On a page-number mismatch or an
    // invalid slot, ptecLoad evicts the occupant, writing it back if modified, and reads the
    // requested entry.
    if (pte._page_nbr != page_nbr || !pte._valid) {
      if (!ptecLoad (page_nbr, pte)) {
        pte = null;
      }
    }

    do {

      if (pte == null) {
        break;
      }

      // An entry equal to its shadow copy is still what the last checkpoint recorded, so its
      // system page cannot be reused yet. Toggling the shadow bit makes isShadow true, which keeps
      // the slot away from findFreePage until doPostCheckpointFlip resynchronizes the halves.
      if (pte.requiresShadow ()) {
        pte._w._entry ^= PTE_SHADOW_BIT;
        ++_shadow_count;
      } else {
        // Place the page back onto the free list..

        if (page_nbr < _lowest_free_page_nbr) {
          _lowest_free_page_nbr = page_nbr;
        }
        // Marks the table NEW because forward scans skip tables without that flag. Together with
        // the lowered _lowest_free_page_nbr, this lets the next findFreePage reach this page.
        _ptab_info [page_nbr >> _ptab_entry_index_bits] |= UL_PTI_NEW;
      }

      // Rewrite the page table entry as being unallocated.

      pte._w._entry &= PTE_ALLOC_FLAG ^ 0xffffffff;
      // The ticket belongs to the allocation and is zeroed with it; _modified makes ptecWriteBack
      // or an eviction persist the change.
      pte._w._ticket = 0;

      pte._modified = true;

      // A page freed as a shadow leaves the allocated count and joins _shadow_count, so page count
      // = allocated + shadow + free still holds.
      --_allocated_page_count;

      ok = true;
    } while (false);
    return ok;
  }


  /**
   * Iterate over the allocated pages, starting at the given page.
   */
  public int psPageIterate (int start_page_nbr, ScanCallback callback,
                            Object context) {
    int rc = 0;

    // Passes only allocated entries on, handing their logical page number and ticket to the
    // caller's callback through Ul_Pic.
    PageIterateCallback picpi = new PageIterateCallback ();

    boolean ok2 = true;
    if (_wrlock_sys_page_nbr != 0) {
      ok2 = false;
    }

    do {

      Ul_Pic pic = new Ul_Pic ();
      pic._callback = callback;
      pic._context = context;

      // Without the forward flag the scan wraps: from start to the end of the store, then from 0
      // up to start, so each page is visited once. A start beyond the page count scans from 0. The
      // result is 0 when every page was visited, the caller's stop code, or UL_SCAN_CALLBACK_FAIL
      // when a table page cannot be locked.
      rc = ptecScan (start_page_nbr, (byte) 0, picpi, pic);

    } while (false);

    return rc;

  }


  /**
   * Lock a page in order to read its contents.
   */
  public StoredPage psPageReadLock (int page_nbr) {
    boolean ok = false;
    StoredPage read_page = null;

    do {

      PS_LOG ("_PtecGetCallCount:" + _PtecGetCallCount++);

      // Same direct-mapped cache lookup as in psPageFree.
      Ul_Cached_Pte pte = _cached_pte [(page_nbr) & UL_CACHED_PTE_BUF_MASK];
      if (pte._page_nbr != page_nbr || !pte._valid) {
        if (!ptecLoad (page_nbr, pte)) {
          pte = null;
        }
      }

      if (pte == null) {
        break;
      }
      // The lock is taken on the system page the entry maps to (its low 24 bits), not on the
      // logical number.
      read_page = psSysLockPage (( pte._w._entry & PTE_PAGE_NBR_MASK ),
                                 UL_PLMT_READ);
      // A failed load or lock yields null; after success the caller unlocks with the same logical
      // number, which psPageReadUnlock maps again through the cache.
      ok = (read_page != null);

    } while (false);

    if (!ok) {
      read_page = null;
    }
    return read_page;
  }


  /**
   * Unlock a page that has been locked for reading.
   */
  public boolean psPageReadUnlock (int page_nbr) {
    boolean ok = false;

    do {

      PS_LOG ("_PtecGetCallCount:" + _PtecGetCallCount++);

      Ul_Cached_Pte pte = _cached_pte [page_nbr & UL_CACHED_PTE_BUF_MASK];
      if (pte._page_nbr != page_nbr || !pte._valid) {
        if (!ptecLoad (page_nbr, pte)) {
          pte = null;
        }
      }

      if (pte == null) {
        break;
      }

      // Unlocks the system page the entry maps to now. A shadow move between lock and unlock would
      // change this mapping.
      ok = psSysUnlockPage (( pte._w._entry & PTE_PAGE_NBR_MASK ));

    } while (false);

    return ok;
  }


  /**
   * Lock a page writeable ahead of a write.
   */
  public StoredPage psPageWriteLock (int page_nbr, int[] prev_page_ticket) {
    boolean ok = false;
    StoredPage write_page = null;

    boolean ok1 = true;
    if (_wrlock_sys_page_nbr != 0) {
      ok1 = false;
    }
    do {

      PS_LOG ("_PtecGetCallCount:" + _PtecGetCallCount++);

      Ul_Cached_Pte pte = _cached_pte [(page_nbr) & UL_CACHED_PTE_BUF_MASK];
      if (pte._page_nbr != page_nbr || !pte._valid) {
        if (!ptecLoad (page_nbr, pte)) {
          pte = null;
        }
      }

      if (pte == null) {
        break;
      }

      // The entry still equals its shadow copy, so the checkpointed state references this system
      // page and the write must go elsewhere. Example: page 5 maps to system page 6 and free page
      // 9 to 10. Afterwards page 5 maps to 10, holding the copied contents of 6, and free slot 9
      // maps to 6 with its shadow bit toggled, holding the old page until the flip.
      if (pte.requiresShadow ()) { // assume write will soon occur

        // Allocate a new page and copy data from the old..

        int old_sys_page_nbr = pte._w._entry & PTE_PAGE_NBR_MASK;

        Ul_Cached_Pte new_pte;
        // When no free page can be had, nothing has been changed yet and null is returned.
        if ((new_pte = findFreePage ()) == null) {
          break;
        }

        int new_sys_page_nbr = new_pte._w._entry & PTE_PAGE_NBR_MASK;

        // Set the values of the shadow contents.

        new_pte._w._entry = (PTE_PAGE_NBR_MASK ^ 0xffffffff)
                            & new_pte._w._entry
                            | old_sys_page_nbr;
        // The free entry keeps its flag bits and takes the old system page number. Toggling the
        // shadow bit makes it differ from its shadow copy, so isShadow reports it and it is
        // neither handed out nor counted as free.
        new_pte._w._entry ^= PTE_SHADOW_BIT;

        new_pte._modified = true;

        // Overwrite the previous reference with the new page reference.

        PS_LOG ("_PtecGetCallCount:" + _PtecGetCallCount++);

        // Looked up again because findFreePage's ptecLoad may have reused the same cache slot for
        // the free page. For example, page 3 and free page 11 both use slot 3, which would leave
        // pte holding page 11's entry.
        pte = _cached_pte [(page_nbr) & UL_CACHED_PTE_BUF_MASK];
        if (pte._page_nbr != page_nbr || !pte._valid) {
          if (!ptecLoad (page_nbr, pte)) {
            pte = null;
          }
        }

        if (pte == null) {
          break;
        }
        pte._w._entry = (PTE_PAGE_NBR_MASK ^ 0xffffffff) & pte._w._entry
                        | new_sys_page_nbr;
        pte._modified = true;

        // The copy runs after both cached entries have been swapped; on success the shadow count
        // grows by the one old page now held.
        if (!psSysCopyPage (new_sys_page_nbr, old_sys_page_nbr)) {
          break;
        }

        // Update the shadow count..

        ++_shadow_count;

      }

      // Whether or not a shadow was made, the lock goes on the page the entry now maps to.
      write_page = psSysLockPage (( pte._w._entry & PTE_PAGE_NBR_MASK ),
                                  UL_PLMT_WRITE);
      ok = (write_page != null);

      if (ok) {
        // Only one write lock is tracked, so a second psPageWriteLock before the unlock overwrites
        // these fields. System page 0 always holds table 0, which lets 0 here mean no write lock.
        _wrlock_sys_page_nbr = pte._w._entry & PTE_PAGE_NBR_MASK;
        // The entry's current ticket is kept for the caller and for updateCpteTicket, and
        // psPageWriteUnlock stores it back.
        _wrlock_page_ticket = pte._w._ticket;
        if (prev_page_ticket != null) {
          prev_page_ticket [0] = _wrlock_page_ticket;
        }
      }
    } while (false);

    if (!ok) {
      write_page = null;
    }
    return write_page;
  }


  /**
   * Unlock a page that previously locked for writing.
   */
  public boolean psPageWriteUnlock (int page_nbr) {
    boolean ok = false;

    boolean ok1 = true;
    if (_wrlock_sys_page_nbr == 0) {
      ok1 = false;
    }

    do {

      // Unlocks the system page recorded at lock time, not one found by mapping page_nbr; page_nbr
      // only locates the entry that receives the ticket.
      if (!psSysUnlockPage (_wrlock_sys_page_nbr)) { // Assume critical error..

        break;
      }

      PS_LOG ("_PtecGetCallCount:" + _PtecGetCallCount++);

      Ul_Cached_Pte pte = _cached_pte [(page_nbr) & UL_CACHED_PTE_BUF_MASK];
      if (pte._page_nbr != page_nbr || !pte._valid) {
        if (!ptecLoad (page_nbr, pte)) {
          pte = null;
        }
      }

      if (pte == null) {
        break;
      }

      // The entry is marked modified only when the ticket actually changed, which avoids a
      // needless write-back.
      if (pte._w._ticket != _wrlock_page_ticket) {
        pte._w._ticket = _wrlock_page_ticket;
        pte._modified = true;
      }
      // Clears the lock record, so psPageWrite has no target until the next psPageWriteLock.
      _wrlock_sys_page_nbr = 0;

      ok = true;
    } while (false);

    return ok;
  }


  /**
   * Write data from a StoredPage object.
   */
  public void psPageWrite (int offset, StoredPage write_from,
                           int write_from_offset, int write_length) {
    boolean ok2 = true;
    if (_wrlock_sys_page_nbr == 0) {
      ok2 = false;
    }
    // There is no page number parameter: every psPageWrite overload writes into the system page
    // recorded by the last psPageWriteLock, so a write lock must be held.
    psSysWritePage (_wrlock_sys_page_nbr, offset, write_from,
                    write_from_offset, write_length);
  }


  /**
   * Write an int into the page store.
   */
  public void psPageWrite (int offset, int write_int) {
    boolean ok2 = true;
    if (_wrlock_sys_page_nbr == 0) {
      ok2 = false;
    }
    // Same target rule as the StoredPage overload: the currently write-locked system page.
    psSysWritePage (_wrlock_sys_page_nbr, offset, write_int);
  }


  /**
   * Write a short into the page store.
   */
  public void psPageWrite (int offset, short write_short) {
    boolean ok2 = true;
    if (_wrlock_sys_page_nbr == 0) {
      ok2 = false;
    }
    // Same target rule: the currently write-locked system page.
    psSysWritePage (_wrlock_sys_page_nbr, offset, write_short);
  }


  /**
   * Write a Persistent into the page store.
   */
  public void psPageWrite (int offset, Persistent write_persistent) {
    boolean ok2 = true;
    if (_wrlock_sys_page_nbr == 0) {
      ok2 = false;
    }
    // Same target rule: the currently write-locked system page.
    psSysWritePage (_wrlock_sys_page_nbr, offset, write_persistent);
  }


  /**
   * Test the lowest level page store interface..
   */
  public void psPageSysTest (Output out) {
    out.println ("System Level (v.8.1):");

    // Exercises the system layer directly, with no page tables, on its own file, printing one
    // result line per call.
    PsInit init = new PsInit ();
    init._filename = "ulstor.udb";
    init._cachesize = 0;
    init._reservesize = 100;
    init._localfile = true;
    init._db = PsFile.getUlDatabase ();
    int os_page_size_pages = 0;
    int page_size = -1;
    UlDatabase db = null;
    byte[] page_size_bytes = { 0 };

    PsBase.Ul_Ps_Essential pc = new PsBase.Ul_Ps_Essential (0, 0, 0, 0);
    boolean ok2 = false;
    boolean ok;

    int pn = 0;

    ok = psSysCreate (init);
    out.println ("  psSysCreate = " + ok);
    page_size = psSysGetPageSize (page_size_bytes);
    out.println ("  psSysGetPageSize = " + ((page_size == -1) == false));

    StoredPage page;
    // Locks system page 0 with mode 2, the value of UL_PLMT_WRITE, and writes three bytes into it.
    page = psSysLockPage (pn, 2);
    ok = ! (page == null);
    out.println ("  psSysLockPage = " + ok);

    page.write ( 0, (byte) 'M');
    page.write ( 1, (byte) 'O');
    page.write ( 2, (byte) 'T');

    psSysWritePage (pn, 0, page);
    out.println ("  psSysWritePage = " + true);

    ok = psSysUnlockPage (pn);
    out.println ("  psSysUnlockPage = " + ok);

    // Copies system page 0 into page 1.
    ok = psSysCopyPage (pn + 1, pn);
    out.println ("  psSysCopyPage = " + ok);

    // Checkpoints with the byte that psSysGetPageSize wrote, then closes, reopens and closes again
    // to check that the file can be opened.
    ok = psSysCheckpoint (page_size_bytes [0], pc);
    out.println ("  psSysCheckPoint = " + ok);

    ok = psSysClose ();
    out.println ("  psSysClose = " + ok);

    ok2 = psSysOpen (init, page_size_bytes, pc, null);
    if (ok2) {
      ok2 = psSysClose ();
    }

    out.println ("  psSysOpen(Close) = " + ok2);

  }


  public void psPageTest () {
    boolean ok;
    PsPage obj;

    PsBase.Ul_Ps_Essential pc = new PsBase.Ul_Ps_Essential (0, 0, 0, 0);

    int[] pn = { 0 };

    byte[] bases = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
                        'L', 'M', 'N', 'O', };
    final int num_pages = 0x0100;

    PsInit psi = new PsInit ();

    final int num_pages_in_test = 0x0800;
    int[] pages = new int [num_pages_in_test];

    Iterate_Context ic = new Iterate_Context ();
    int[] prev_page_ticket = { 0 };

    StoredPage page;

    int i;

    obj = new PsPage ();
    psi._filename = "ulstor2.udb";
    psi._cachesize = 0;
    psi._reservesize = 0;
    psi._localfile = true;
    psi._db = PsFile.getUlDatabase ();
    // When the file cannot be opened, a store is created, the marker 125 is put in
    // pc._blk_info[0], and a forced checkpoint, close and reopen check that the marker survives
    // psSysCheckpoint and psSysOpen.
    if ((ok = obj.psPageOpen (psi, pc, null)) == false) {
      obj.psPageCreate (psi);

      pc._blk_info [0] = 125;
      obj.psPageCheckpoint (pc, true);
      obj.psPageClose ();
      obj.psPageOpen (psi, pc, null);
    }
    ok = (pc._blk_info [0] == 125);

    // - - - - - - -- - - - - -- - - - - -- - - - - -- - - - - --
    // Allocate one page, write it and read it back

    obj.psPageCheckpoint (pc, false);

    ok = obj.psPageAlloc (pn);

    page = obj.psPageWriteLock (pn [0], (int[]) null);
    ok = (page != null);

    // Fills the start of the newly allocated, write-locked page with the 15 bytes of bases, which
    // are then read back under a read lock.
    page.write ( 0, page.length (), 0, bases, 0, bases.length);

    ok = obj.psPageWriteUnlock (pn [0]);

    page = obj.psPageReadLock (pn [0]);
    ok = (page != null);

    for (i = 0; i < bases.length; i++) {
      ok = page.readByte (i) == bases [i];
    }

    ok = obj.psPageReadUnlock (pn [0]);

    // - - - - - - -- - - - - -- - - - - -- - - - - -- - - - - --
    // Read it again after a checkpoint

    obj.psPageCheckpoint (pc, false);

    page = obj.psPageReadLock (pn [0]);
    for (i = 0; i < bases.length; i++) {
      ok = page.readByte (i) == bases [i];
    }

    ok = obj.psPageReadUnlock (pn [0]);

    // - - - - - - -- - - - - -- - - - - -- - - - - -- - - - - --
    // Free it

    ok = obj.psPageFree (pn [0]);

    // After this checkpoint the page freed just above is an ordinary free page again and can be
    // reused.
    obj.psPageCheckpoint (pc, false);

    // - - - - - - -- - - - - -- - - - - -- - - - - -- - - - - --
    // Allocate a run of pages

    for (i = 0; i < num_pages - 1; i++) {
      // Pages are expected in order 0, 1, 2 and so on, because each allocation moves
      // _lowest_free_page_nbr one past the page it found.
      ok = obj.psPageAlloc (pn);
      pages [i] = pn [0];
      ok = pages [i] == i;

      ok = obj.psPageReadLock (pages [i]) != null;
      ok = obj.psPageReadUnlock (pages [i]);

    }

    ok = ((obj.psPageWriteLock (pages [0], (int[]) null)) != null);
    ok = obj.psPageWriteUnlock (pages [0]);

    // - - - - - - -- - - - - -- - - - - -- - - - - -- - - - - --
    // Allocate again

    ok = obj.psPageFree (pages [0]);

    // pages[0] was allocated after the last checkpoint, so freeing it returned it straight to the
    // free list rather than making a shadow, and reallocation gives 0 again.
    obj.psPageAlloc (pages);
    ok = pages [0] == 0;

    // - - - - - - -- - - - - -- - - - - -- - - - - -- - - - - --
    // Verify locking protocol

    obj.psPageCheckpoint (pc, false);

    // Page 0 is now checkpointed, so freeing it makes a shadow. Write-locking page 1 forces a
    // shadow move that consumes free page 255.
    ok = obj.psPageFree (pages [0]);

    ok = ((obj.psPageWriteLock (pages [1], (int[]) null)) != null);
    ok = obj.psPageWriteUnlock (pages [1]);

    // - - - - - - -- - - - - -- - - - - -- - - - - -- - - - - --
    // Allocate in excess of the first table

    obj.psPageAlloc (pn);
    // With 255 taken by page 1's shadow, the next allocation is expected at 256. Locking page 2
    // below consumes 257, so the later allocation yields 258, that is num_pages + 2.
    pages [num_pages] = pn [0];
    ok = pages [num_pages] == num_pages;

    ok = obj.psPageReadLock (pages [num_pages]) != null;
    ok = obj.psPageReadUnlock (pages [num_pages]);

    // Page 1 was already moved since the checkpoint, so its entry differs from its shadow copy and
    // this lock writes in place without taking a page.
    ok = ((obj.psPageWriteLock (pages [1], (int[]) null)) != null);
    ok = obj.psPageWriteUnlock (pages [1]);

    ok = ((obj.psPageWriteLock (pages [2], (int[]) null)) != null);
    ok = obj.psPageWriteUnlock (pages [2]);

    obj.psPageAlloc (pn);
    pages [num_pages + 2] = pn [0];
    ok = pages [num_pages + 2] == num_pages + 2;

    ok = obj.psPageReadLock (pages [num_pages + 2]) != null;
    obj.psPageReadUnlock (pages [num_pages + 2]);

    for (i = 1; i < num_pages - 1; i++) {
      ok = obj.psPageFree (pages [i]);
    }

    ok = obj.psPageFree (pages [num_pages]);
    ok = obj.psPageFree (pages [num_pages + 2]);

    obj.psPageCheckpoint (pc, false);

    // - - - - - - - - - - - - - - - - - - - - - -

    for (i = 0; i < num_pages_in_test; i++) {

      // After the checkpoint above releases every shadow, 2048 allocations are expected to return
      // 0 through 2047.
      ok = obj.psPageAlloc (pn);
      pages [i] = pn [0];

      ok = pages [i] == i;

      ok = (obj.psPageWriteLock (pages [i], prev_page_ticket)) != null;
      prev_page_ticket [0] = i;
      // Sets the held ticket directly between lock and unlock, so psPageWriteUnlock stores i into
      // page i's entry.
      obj._wrlock_page_ticket = i;
      ok = obj.psPageWriteUnlock (pages [i]);

    }

    IterateCallback picpi = new IterateCallback ();

    ic._start_page_nbr = -1;
    obj.psPageIterate (pages [123], picpi, ic);
    ok = ic._start_page_nbr == pages [123];
    // Each iteration visits every allocated page exactly once, so the sum is 0 + 1 + … + 2047 =
    // 1024 × 2047 = 2096128, whatever the start page.
    ok = ic._page_nbr_sum == num_pages_in_test / 2 * (num_pages_in_test - 1);

    ic._start_page_nbr = -1;
    obj.psPageIterate (0, picpi, ic);
    ok = ic._start_page_nbr == pages [0];
    ok = ic._page_nbr_sum == num_pages_in_test / 2 * (num_pages_in_test - 1);

    ic._start_page_nbr = -1;
    // A start of 10240 lies beyond the page count, so ptecScan wraps at once and the first page
    // reported is pages[0].
    obj.psPageIterate (num_pages_in_test * 5, picpi, ic);
    ok = ic._start_page_nbr == pages [0];
    ok = ic._page_nbr_sum == num_pages_in_test / 2 * (num_pages_in_test - 1);

    ic._start_page_nbr = -1;
    obj.psPageIterate (pages [1], picpi, ic);
    ok = ic._start_page_nbr == pages [1];
    ok = ic._page_nbr_sum == num_pages_in_test / 2 * (num_pages_in_test - 1);

    ic._start_page_nbr = -1;
    obj.psPageIterate (pages [num_pages_in_test - 1], picpi, ic);
    ok = ic._start_page_nbr == pages [num_pages_in_test - 1];
    ok = ic._page_nbr_sum == num_pages_in_test / 2 * (num_pages_in_test - 1);

    for (i = 0; i < num_pages_in_test; i += 2) {
      ok = obj.psPageFree (pages [i]);
    }

    // The even pages were allocated after the last checkpoint, so freeing them made them free
    // pages directly, and reallocation is expected to return them in order 0, 2, 4 and so on.
    for (i = 0; i < num_pages_in_test; i += 2) {
      ok = obj.psPageAlloc (pn);
      pages [i] = pn [0];
      ok = pages [i] == i;

      ok = obj.psPageReadLock (pages [i]) != null;
      obj.psPageReadUnlock (pages [i]);
    }

    obj.psPageCheckpoint (pc, false);

    for (i = 1; i < num_pages_in_test; i += 2) {
      ok = obj.psPageFree (pages [i]);
    }
    for (i = 0; i < num_pages_in_test; i += 2) {
      ok = obj.psPageFree (pages [i]);
    }

    obj.psPageCheckpoint (pc, false);

    // - - - - - - - - - - - - - - - - - - - - -- - - - - - - - - - --

    obj.psPageCheckpoint (pc, true);
    obj.psPageClose ();

    obj = new PsPage ();
    psi._filename = "ulstor2.udb";
    psi._cachesize = 0;
    psi._reservesize = 0;
    psi._localfile = true;
    psi._db = PsFile.getUlDatabase ();
    ok = obj.psPageCreate (psi);
    obj.psPageClose ();

    ok = !psGetCriticalError ();
  }


  /**
   * Derives the table geometry from the page size and resets all in-memory control state;
   * psPageOpen and psPageCreate call it after the system file is ready.
   */
  private boolean initPageControl (int reservedCount, int allocatedCount,
                                    byte ptab_select_bit, UlDatabase db) {
    boolean ok = true;

    byte[] bytes = { 0 };
    boolean ok1 = true;
    if (allocatedCount > reservedCount) {
      ok1 = false;
    }

    // The check below expects bytes[0] to be the base-2 exponent of the page size. For example,
    // 4096-byte pages with exponent 12 give a half page of 2048 bytes, 256 entries of 8 bytes and
    // 8 index bits.
    final int half_page_size = psSysGetPageSize (bytes) / 2;
    final short ptab_entry_count = (short) (half_page_size / PTE_SIZE_BYTES);

    final byte ptab_entry_index_bits = (byte) ( (bytes [0]) - 4 );

    boolean ok2 = true;
    if (ptab_entry_count != (1 << ptab_entry_index_bits)) {
      ok2 = false;
    }


    // Caps the page count so that pages × page size stays within 2^31 bytes: exponent 12 gives
    // 2^19 = 524288 pages.
    final int max_page_count_bytes = 1 << ( 31 - bytes [0] );
    boolean ok3 = true;
    if (max_page_count_bytes / ptab_entry_count > UL_MAX_PTAB_COUNT) {
      ok3 = false;
    }

    // Each table is stored on a page of its own ahead of the pages it covers..
    final int max_ptab_count = max_page_count_bytes
                               / ( ptab_entry_count + 1 );

    // Each table uses entries + 1 system pages, its own plus those it covers, so 524288 / 257
    // gives 2040 tables at most. The round-up gives ceil(reservedCount / entries) active tables:
    // 300 pages with 256 entries give 2, and 0 pages give 0.
    int page_count_roundup = reservedCount + ptab_entry_count - 1;
    final int active_ptab_count = page_count_roundup >> ptab_entry_index_bits;

    _half_page_size = half_page_size;
    _ptab_entry_count = (short) ptab_entry_count;
    _ptab_entry_index_mask = (short) ( ptab_entry_count - 1 );
    _ptab_entry_index_bits = ptab_entry_index_bits;
    _max_ptab_count = max_ptab_count;
    _active_ptab_count = active_ptab_count;
    // The flag array is rounded up to a multiple of 16 with a minimum of 16; for example 2 tables
    // give 16 and 17 tables give 32. This matches the points at which ptabNew grows it.
    _ptab_info = new byte [active_ptab_count == 0 ? 16
                           : (active_ptab_count + 16 - 1) & ~( 16 - 1 )];

    int i = 0;

    // Every existing table starts NEW and DIRTY, so the first forward scans visit each table and
    // the first flip copies each one.
    for (i = 0; i < active_ptab_count; ++i) {
      _ptab_info [i] = UL_PTI_NEW | UL_PTI_DIRTY;
    }

    _lowest_free_page_nbr = 0;
    _shadow_count = 0;

    // Fresh cache entries are invalid, so the first lookup in each slot goes through ptecLoad.
    for (i = 0; i < UL_CACHED_PTE_BUF_SIZE; i++) {
      _cached_pte [i] = new Ul_Cached_Pte ();
    }

    // The counters come from the saved checkpoint values, or are 0 for a new store; the shadow
    // count always restarts at 0.
    _page_count = reservedCount;
    _allocated_page_count = allocatedCount;
    _ptab_select_bit = ptab_select_bit;

    _wrlock_sys_page_nbr = 0;

    _db = db;

    return ok;
  }


  /**
   * Appends one table after the last active one. With 256 entries, table 1 lands on system page
   * 257 and initially maps logical pages 256 to 511 onto system pages 258 to 513. It fails at
   * _max_ptab_count or when the table page cannot be locked.
   */
  private boolean ptabNew () {
    Ul_PTab_Entry sw_ptab_entry = new Ul_PTab_Entry ();
    boolean ok = false;
    boolean ok1;

    ok1 = _page_count == _active_ptab_count * _ptab_entry_count;

    int i = 0;
    Ul_PTab_Context ptab_ctx = null;

    do {
      i = _active_ptab_count;
      if (i == _max_ptab_count) {
        break;
      }

      // If no room in the buffer for the properties bytes then expand the
      // buffer here..

      if ((i + 1) % UL_PTI_BUF_ENTRY_COUNT == 1 && i + 1 != 1) {
        byte[] next_buf = new byte [( (i + 1) == 0 ? UL_PTI_BUF_ENTRY_COUNT
                             : ( (i + 1) + UL_PTI_BUF_ENTRY_COUNT - 1 )
                               & ( UL_PTI_BUF_ENTRY_COUNT - 1 ^ 0xffffffff )
                                  )];
        System.arraycopy (_ptab_info, 0, next_buf, 0, _ptab_info.length);
        _ptab_info = next_buf;
      }
      _ptab_info [i] = UL_PTI_NEW | UL_PTI_DIRTY;

      // Create the PTAB in the persistent page store.

      ptab_ctx = new Ul_PTab_Context ();
      // Table i lives on system page i × (entries + 1).
      ptab_ctx._sys_page_nbr = (i << _ptab_entry_index_bits) + i;

      // Get the page properties. Make sure if true, that they're marked as
      // dirty..

      int plmt = ( (UL_PLC_DIRTY | UL_PLC_NEW) & UL_PLC_DIRTY ) != 0
                 ? UL_PLMT_WRITE
                 : UL_PLMT_READ;
      ptab_ctx._page = psSysLockPage (ptab_ctx._sys_page_nbr, plmt);
      if (ptab_ctx._page == null) {
        ptab_ctx = null;
        break;
      }

      if (_ptab_select_bit == 0) {
        ptab_ctx._ptab = _half_page_size;
        ptab_ctx._shadow_ptab = 0;
      } else {
        ptab_ctx._shadow_ptab = _half_page_size;
        ptab_ctx._ptab = 0;
      }

      // Mark the page as dirty if requested..

      if ( ((UL_PLC_DIRTY | UL_PLC_NEW) & (UL_PLC_DIRTY | UL_PLC_NEW)) == UL_PLC_DIRTY ) {
        _ptab_info [i] |= UL_PTI_DIRTY;
      }

    } while (false);

    ok1 = ptab_ctx != null;
    if (ok1) {

      // Write the entries into the table..

      {
        // Entry j starts as system page table page + 1 + j with ticket 0 and no flags, so every
        // page of the new table reads as free and not a shadow.
        sw_ptab_entry._entry = ptab_ctx._sys_page_nbr + 1;
        sw_ptab_entry._ticket = 0;

        int[] ptab_table = new int [_ptab_entry_count * 2];

        for (int j = 0; j < _ptab_entry_count; ++j) {
          final boolean dirty = (j < _ptab_entry_count)
          && ( (_ptab_info [ptab_ctx._sys_page_nbr
                            / (_ptab_entry_count + 1)]
                  & UL_PTI_DIRTY) != 0 );
          ptab_table [j * 2] = sw_ptab_entry._entry;
          ptab_table [j * 2 + 1] = sw_ptab_entry._ticket;
          ++sw_ptab_entry._entry;
        }
        // The entries go into the working half chosen by the select bit.
        psSysWritePage (ptab_ctx._sys_page_nbr, ptab_ctx._ptab,
                        ptab_table, 0, ptab_table.length - 1);
      }

      // Duplicate the entries into the shadow.

      {
        // Copies the working half into the other half so that both agree and no entry reads as a
        // shadow.
        psSysWritePage (ptab_ctx._sys_page_nbr, ptab_ctx._shadow_ptab,
                        ptab_ctx._page, ptab_ctx._ptab,
                        ptab_ctx._ptab + _half_page_size - 1);
      }


      // On unlock failure false is returned before _active_ptab_count is raised.
      if (!psSysUnlockPage (ptab_ctx._sys_page_nbr)) {
        return ok;
      }

      ++_active_ptab_count;

      ok = true;
    }
    return ok;
  }


  /**
   * For each active table, writes every valid, modified cached entry of that table into its
   * working half. The table page is locked once per table, and only when the table has such an
   * entry; the work is tables × 8 slot checks.
   */
  private boolean ptecWriteBack () {
    Ul_PTab_Context ptab_ctx = new Ul_PTab_Context ();
    boolean ok = false;

    for (int i = 0; i < _active_ptab_count; ++i) {
      boolean load = false;
      for (int j = 0; j < UL_CACHED_PTE_BUF_SIZE; ++j) {
        Ul_Cached_Pte pte = _cached_pte [j];
        if (pte._modified && pte._valid) {
          // An entry belongs to table page_nbr >> _ptab_entry_index_bits.
          if (i != (pte._page_nbr >> _ptab_entry_index_bits)) {
            continue;
          }
          if (!load) {
            ptab_ctx = new Ul_PTab_Context ();
            ptab_ctx._sys_page_nbr = (i << _ptab_entry_index_bits) + i;

            // Get the page properties. Make sure if true, that they're marked
            // as dirty..

            int plmt = ( UL_PLC_DIRTY & UL_PLC_DIRTY ) != 0
                       ? UL_PLMT_WRITE
                       : UL_PLMT_READ;
            ptab_ctx._page = psSysLockPage (ptab_ctx._sys_page_nbr, plmt);
            if (ptab_ctx._page == null) {
              ptab_ctx = null;
            } else {
              if (_ptab_select_bit == 0) {
                ptab_ctx._ptab = _half_page_size;
                ptab_ctx._shadow_ptab = 0;
              } else {
                ptab_ctx._shadow_ptab = _half_page_size;
                ptab_ctx._ptab = 0;
              }

              // Mark the page as dirty if requested..

              if ( (UL_PLC_DIRTY & (UL_PLC_DIRTY | UL_PLC_NEW)) == UL_PLC_DIRTY ) {
                _ptab_info [i] |= UL_PTI_DIRTY;
              }
            }

            if (ptab_ctx == null) {
              // Lock failure
              return ok;
            }

          }
          load = true;

          // Write back the entry from the cache..

          {
            Ul_PTab_Entry pte_entry;

            // Example with 256 entries: page 300 is in table 1 at offset 44, so its entry starts
            // 352 bytes into the working half.
            short pte_offset = (short) ( (pte._page_nbr) & _ptab_entry_index_mask );

            pte_entry = pte._w;
            int currentEntry = ptab_ctx._ptab + (pte_offset) * PTE_SIZE_BYTES;
            final boolean dirty = (pte_offset < _ptab_entry_count)
            && ( (_ptab_info [ptab_ctx._sys_page_nbr
                              / (_ptab_entry_count + 1)]
                    & UL_PTI_DIRTY) != 0 );
            // Each entry is stored as the packed entry int followed by the ticket int, 8 bytes in
            // all.
            psSysWritePage (ptab_ctx._sys_page_nbr, currentEntry,
                            pte_entry._entry);
            psSysWritePage (ptab_ctx._sys_page_nbr, currentEntry + 4,
                            pte_entry._ticket);
          }
          // Clearing the flag keeps the entry from being written again until it changes.
          pte._modified = false;
        }
        _cached_pte [j] = pte;
      }
      if (load) {
        // A failed unlock signals a critical error; a failed lock above only returns false.
        if (!psSysUnlockPage (ptab_ctx._sys_page_nbr)) {
          psSignalCriticalError ();
          return ok;
        }
      }
    }
    ok = true;
    return ok;
  }


  /**
   * Fills cache slot pte with page_nbr's entry from both halves of its table. If the slot's
   * previous occupant is modified, it is first written back to its own table.
   */
  private boolean ptecLoad (int page_nbr, Ul_Cached_Pte pte) {
    Ul_PTab_Context ptab_ctx = new Ul_PTab_Context ();
    boolean prev_table = false;
    boolean ok = false;
    boolean ok1;
    PS_LOG ("_PtecLoadCallCount:" + _PtecLoadCallCount++);

    do {
      {
        ok1 = pte._page_nbr == page_nbr && pte._valid;
      }

      if (pte._valid) {
        if (pte._modified) {
          int table_nbr = pte._page_nbr >> _ptab_entry_index_bits;

          ptab_ctx = new Ul_PTab_Context ();
          ptab_ctx._sys_page_nbr = (table_nbr << _ptab_entry_index_bits)
                                   + table_nbr;

          // Get the page properties. Make sure if true, that they're marked as
          // dirty..

          int plmt = ( UL_PLC_DIRTY & UL_PLC_DIRTY ) != 0
                     ? UL_PLMT_WRITE
                     : UL_PLMT_READ;
          ptab_ctx._page = psSysLockPage (ptab_ctx._sys_page_nbr, plmt);
          if (ptab_ctx._page == null) {
            ptab_ctx = null;
            break;
          }

          if (_ptab_select_bit == 0) {
            ptab_ctx._ptab = _half_page_size;
            ptab_ctx._shadow_ptab = 0;
          } else {
            ptab_ctx._shadow_ptab = _half_page_size;
            ptab_ctx._ptab = 0;
          }

          // Mark the page as dirty if requested..

          if ( (UL_PLC_DIRTY & (UL_PLC_DIRTY | UL_PLC_NEW)) == UL_PLC_DIRTY ) {
            // This constant test holds, so the evicted entry's table is marked DIRTY for the next
            // flip.
            _ptab_info [table_nbr] |= UL_PTI_DIRTY;
          }

          // Write back the entry from the cache..

          {
            Ul_PTab_Entry pte_entry;

            short pte_offset = (short) ( (pte._page_nbr) & _ptab_entry_index_mask );

            pte_entry = pte._w;
            int currentEntry = ptab_ctx._ptab + (pte_offset) * PTE_SIZE_BYTES;
            final boolean dirty = (pte_offset < _ptab_entry_count)
            && ( (_ptab_info [ptab_ctx._sys_page_nbr
                              / (_ptab_entry_count + 1)]
                    & UL_PTI_DIRTY) != 0 );
            psSysWritePage (ptab_ctx._sys_page_nbr, currentEntry,
                            pte_entry._entry);
            psSysWritePage (ptab_ctx._sys_page_nbr, currentEntry + 4,
                            pte_entry._ticket);
          }

          // When the evicted and requested entries share a table, the page stays locked and its
          // write lock also serves the read, saving an unlock and relock.
          prev_table = (table_nbr == (page_nbr >> _ptab_entry_index_bits));
          if (!prev_table) {
            if (!psSysUnlockPage (ptab_ctx._sys_page_nbr)) {
              break;
            }
          }
        }
      }

      if (!prev_table) {
        int table_nbr = page_nbr >> _ptab_entry_index_bits;

        ptab_ctx = new Ul_PTab_Context ();
        ptab_ctx._sys_page_nbr = (table_nbr << _ptab_entry_index_bits)
                                 + table_nbr;

        // Only the page properties are needed here..

        int plmt = ( UL_PLC_PROPERTIES & UL_PLC_DIRTY ) != 0
                   ? UL_PLMT_WRITE
                   : UL_PLMT_READ;
        // The constant selects read mode, and the dirty test below is false, so a plain read does
        // not mark the table.
        ptab_ctx._page = psSysLockPage (ptab_ctx._sys_page_nbr, plmt);
        if (ptab_ctx._page == null) {
          ptab_ctx = null;
          break;
        }

        if (_ptab_select_bit == 0) {
          ptab_ctx._ptab = _half_page_size;
          ptab_ctx._shadow_ptab = 0;
        } else {
          ptab_ctx._shadow_ptab = _half_page_size;
          ptab_ctx._ptab = 0;
        }

        // Mark the page as dirty if requested..

        if ( (UL_PLC_PROPERTIES & (UL_PLC_DIRTY | UL_PLC_NEW)) == UL_PLC_DIRTY ) {
          _ptab_info [table_nbr] |= UL_PTI_DIRTY;
        }
      }

      pte._page_nbr = page_nbr;
      int short_off = (short) ( (pte._page_nbr) & _ptab_entry_index_mask );

      final int ptab_offset = ptab_ctx._ptab + (short_off) * PTE_SIZE_BYTES;
      final int shadow_offset = ptab_ctx._shadow_ptab + (short_off)
                                * PTE_SIZE_BYTES;

      // Grab the values from the page..

      {
        // The working half fills _w and the other half fills _shadow; requiresShadow and isShadow
        // compare the two.
        pte._w._entry = ptab_ctx._page.readInt (ptab_offset);
        pte._w._ticket = ptab_ctx._page.readInt (ptab_offset + 4);
      }

      {
        pte._shadow._entry = ptab_ctx._page.readInt (shadow_offset);
        pte._shadow._ticket = ptab_ctx._page.readInt (shadow_offset + 4);
      }

      // The loaded entry matches the table, so it is unmodified and now valid for lookups.
      pte._modified = false;
      pte._valid = true;

      if (!psSysUnlockPage (ptab_ctx._sys_page_nbr)) {
        break;
      }
      ok = true;
    } while (false);

    return ok;
  }


  /**
   * Calls the callback on each entry from start_page_nbr, one locked table page at a time. It
   * returns 0 when the range is exhausted, UL_SCAN_CALLBACK_FAIL on a lock or unlock failure, or
   * the callback's first result other than UL_SCAN_CALLBACK_CONTINUE.
   */
  private int ptecScan (int start_page_nbr, byte flags, ScanCallback callback,
                         Object context) {
    int rc = 0;

    Ul_Cached_Pte cached_pte = new Ul_Cached_Pte ();
    // A scratch entry reused for every uncached entry; its fields are overwritten on the next
    // read, so a callback that keeps the reference sees later values.
    Ul_Cached_Pte pte = new Ul_Cached_Pte ();
    pte._valid = true;
    pte._modified = false;


    // Without the forward flag the scan wraps around once to cover the pages
    // before the first page..

    final int first_page_nbr = start_page_nbr;
    int scan_end_page_nbr = _page_count;

    for (boolean scan_start_to_found = (flags & UL_PTEF_SCAN_FORWARD) == 0; true;) {
      // Terminate scan if no more to be found..

      if (start_page_nbr >= scan_end_page_nbr) {
        // The scan wraps once, only if it did not start at 0. Example: start 100 with 300 pages
        // scans 100 to 299, then 0 to 99. A start at or past the page count keeps the end at the
        // page count, so the wrap covers the whole store.
        if (scan_start_to_found && first_page_nbr != 0 && scan_end_page_nbr != 0) {
          scan_start_to_found = false;
          start_page_nbr = 0;
          if (first_page_nbr < scan_end_page_nbr) {
            scan_end_page_nbr = first_page_nbr;
          }

        } else {
          return 0;
        }
      }

      // Calculate the end page number..

      final int table_nbr = start_page_nbr >> _ptab_entry_index_bits;
      final int next_table_nbr = table_nbr + 1;

      final boolean ok3 = !(0 >= _ptab_entry_count);
      final boolean ok2 = !(next_table_nbr > _active_ptab_count);

      // The range ends at the first page of the next table and is capped below at the scan end.
      int end_page_nbr = (next_table_nbr << _ptab_entry_index_bits) + 0;

      // Only load the table in to read its control information..

      if ( (flags & UL_PTEF_SCAN_FORWARD) != 0
           && (_ptab_info [table_nbr] & UL_PTI_NEW) == 0 ) {

        // Skip tables without the NEW flag..

        start_page_nbr = end_page_nbr;
        // Forward scans skip tables whose NEW flag is clear, that is tables already found full
        // with nothing freed since.
        continue;
      }

      // Ensure that there aren't more than the total number of pages in the
      // index..

      if (scan_end_page_nbr < end_page_nbr) {
        end_page_nbr = scan_end_page_nbr;
      }

      // Lock the page holding this table..

      Ul_PTab_Context ptab_ctx = new Ul_PTab_Context ();
      ptab_ctx._sys_page_nbr = (table_nbr << _ptab_entry_index_bits)
                               + table_nbr;

      // Only the page properties are needed here..

      int plmt = ( UL_PLC_PROPERTIES & UL_PLC_DIRTY ) != 0
                 ? UL_PLMT_WRITE
                 : UL_PLMT_READ;
      ptab_ctx._page = psSysLockPage (ptab_ctx._sys_page_nbr, plmt);
      if (ptab_ctx._page == null) {
        return UL_SCAN_CALLBACK_FAIL;
      }

      if (_ptab_select_bit == 0) {
        ptab_ctx._ptab = _half_page_size;
        ptab_ctx._shadow_ptab = 0;
      } else {
        ptab_ctx._shadow_ptab = _half_page_size;
        ptab_ctx._ptab = 0;
      }

      // Mark the page as dirty if requested..

      if ( (UL_PLC_PROPERTIES & (UL_PLC_DIRTY | UL_PLC_NEW)) == UL_PLC_DIRTY ) {
        _ptab_info [table_nbr] |= UL_PTI_DIRTY;
      }


      do {
        // Use the cached entry if present, otherwise read the entry into the
        // scratch entry without touching the cache..
        cached_pte = _cached_pte [start_page_nbr & UL_CACHED_PTE_BUF_MASK];

        // The cached entry is preferred because it may hold changes not yet written to the table
        // page.
        if (start_page_nbr != cached_pte._page_nbr || !cached_pte._valid) {
          pte._page_nbr = start_page_nbr;

          // Read from persistent store..

          final short short_off = (short) ( (start_page_nbr) & _ptab_entry_index_mask );
          final int ptab_offset = ptab_ctx._ptab
                                  + (short_off) * PTE_SIZE_BYTES;
          final int shadow_offset = ptab_ctx._shadow_ptab
                                    + (short_off) * PTE_SIZE_BYTES;

          // grab the values from the page..

          {
            pte._w._entry = ptab_ctx._page.readInt (ptab_offset);
            pte._w._ticket = ptab_ctx._page.readInt (ptab_offset + 4);
          }

          {
            pte._shadow._entry = ptab_ctx._page.readInt (shadow_offset);
            pte._shadow._ticket = ptab_ctx._page.readInt (shadow_offset + 4);
          }
          cached_pte = pte;
        }
        // Each table's loop runs until the callback returns something other than continue or the
        // table range ends; on a stop, start_page_nbr stays on the entry that stopped it.
        rc = callback.callback (context, cached_pte);
      } while (rc == UL_SCAN_CALLBACK_CONTINUE
               && ++start_page_nbr != end_page_nbr);

      if (!psSysUnlockPage (ptab_ctx._sys_page_nbr)) {
        return UL_SCAN_CALLBACK_FAIL;
      }

      // A forward scan that reached the last entry of its range clears NEW for the table. With 300
      // pages, table 1's range ends at 299, so table entries past the page count do not keep it
      // flagged.
      if ( (flags & UL_PTEF_SCAN_FORWARD) != 0
           && start_page_nbr >= end_page_nbr - 1 ) {
        _ptab_info [table_nbr] &= UL_PTI_NEW ^ 0xffffffff;
      }

      if (rc != UL_SCAN_CALLBACK_CONTINUE) {
        break;
      }
    }
    return rc;
  }


  private Ul_Cached_Pte findFreePage () {
    Ul_Cached_Pte free_pte = null;

    FindFreePageCallback ffpcpd = new FindFreePageCallback ();

    int npn = 0;
    do {
      // The forward scan starts at the lowest page that might be free and skips tables not marked
      // NEW.
      final int rc = ptecScan (_lowest_free_page_nbr,
        (byte) (UL_PTEF_SCAN_FORWARD), ffpcpd, null);

      // The callback's recorded page is meaningful only when the scan ended with UL_SCAN_ABORT.
      npn = ffpcpd.getContext ();

      // A result of 0 means no free page exists up to _page_count, so the store grows; any other
      // result that is not an abort is a scan failure and yields null.
      if (rc != UL_SCAN_ABORT) {
        if (rc != 0) {
          // Scan failure..
          break;
        }

        // No free page found, grow the store by one page..

        final boolean ok3 = !(_page_count - _allocated_page_count
                              - _shadow_count != 0);
        npn = _page_count;
        // With 256 entries and 256 pages in one table, npn = 256 gives 256 >> 8 = 1, equal to the
        // active count, so ptabNew adds table 1 first. Otherwise the entry already exists in a
        // table ptabNew wrote earlier.
        if ( (npn >> _ptab_entry_index_bits) == _active_ptab_count ) {
          if (!ptabNew ()) {
            break;
          }
        } else {
          {
          }
        }
        ++_page_count;
      }

      // The next search starts past this page. The page is not yet allocated; the caller sets the
      // flag or makes it a shadow holder.
      _lowest_free_page_nbr = npn + 1;

      PS_LOG ("_PtecGetCallCount:" + _PtecGetCallCount++);
      // The entry is loaded into the cache so that the caller can change it and have the change
      // written back.
      free_pte = _cached_pte [npn & UL_CACHED_PTE_BUF_MASK];
      if (free_pte._page_nbr != npn || !free_pte._valid) {
        if (!ptecLoad (npn, free_pte)) {
          free_pte = null;
          break;
        }
      }

      {
      }
      {
        boolean ok = free_pte.isShadow () ^ true;
      }

    } while (false);

    return free_pte;
  }


  /**
   * Runs after a successful checkpoint. It toggles which half is the working half, copies each
   * dirty table's newly checkpointed half into the new working half, and releases every shadow
   * page as free.
   */
  private boolean doPostCheckpointFlip () {
    Ul_PTab_Context ptab_ctx = new Ul_PTab_Context ();
    boolean ok = false;

    // Toggles between 0 and 1.
    _ptab_select_bit = (byte) ( (_ptab_select_bit + 1) & 1 );

    for (int i = 0; i < _active_ptab_count; ++i) {
      // Only tables changed since the last flip need copying; the others already have equal
      // halves.
      if ( (_ptab_info [i] & UL_PTI_DIRTY) != 0 ) {
        // Need to write back the whole table to create the duplicate set. Copy
        // the updated table from the main into the shadow half..

        ptab_ctx = new Ul_PTab_Context ();
        ptab_ctx._sys_page_nbr = (i << _ptab_entry_index_bits) + i;

        // Get the page properties. Make sure if true, that they're marked as
        // dirty..

        int plmt = ( UL_PLC_DIRTY & UL_PLC_DIRTY ) != 0
                   ? UL_PLMT_WRITE
                   : UL_PLMT_READ;
        ptab_ctx._page = psSysLockPage (ptab_ctx._sys_page_nbr, plmt);
        if (ptab_ctx._page == null) {
          ptab_ctx = null;
        } else {
          if (_ptab_select_bit == 0) {
            ptab_ctx._ptab = _half_page_size;
            ptab_ctx._shadow_ptab = 0;
          } else {
            ptab_ctx._shadow_ptab = _half_page_size;
            ptab_ctx._ptab = 0;
          }

          // Mark the page as dirty if requested..

          if ( (UL_PLC_DIRTY & (UL_PLC_DIRTY | UL_PLC_NEW)) == UL_PLC_DIRTY ) {
            _ptab_info [i] |= UL_PTI_DIRTY;
          }
        }


        if (ptab_ctx == null) {
          // Lock failure
          psSignalCriticalError ();
          return ok;
        }

        // After the toggle, the shadow half is the one just written and checkpointed, and it is
        // copied over the new working half so that both match.
        psSysWritePage (ptab_ctx._sys_page_nbr, ptab_ctx._ptab,
                        ptab_ctx._page,
                        ptab_ctx._shadow_ptab,
                        ptab_ctx._shadow_ptab + _half_page_size - 1);

        if (!psSysUnlockPage (ptab_ctx._sys_page_nbr)) {
          psSignalCriticalError ();
          return ok;
        }

        // Clears only the DIRTY bit.
        _ptab_info [i] &= UL_PTI_DIRTY ^ 0xffff;

        final boolean ok3 = !(0 >= _ptab_entry_count);
        final boolean ok2 = !(i > _active_ptab_count);
        final int start_page_nbr = (i << _ptab_entry_index_bits) + 0;

        // Shadow slots in this table now read as free, so the table is marked NEW and the free
        // search is moved back to its first page.
        if (start_page_nbr < _lowest_free_page_nbr) {
          _lowest_free_page_nbr = start_page_nbr;
        }

        _ptab_info [start_page_nbr >> _ptab_entry_index_bits] |= UL_PTI_NEW;

      }
    }

    // Cached entries get shadow equal to working, so requiresShadow holds and isShadow fails for
    // them, matching the synchronized tables.
    for (int i = 0; i < UL_CACHED_PTE_BUF_SIZE; ++i) {
      _cached_pte [i]._shadow._entry = _cached_pte [i]._w._entry;
      _cached_pte [i]._shadow._ticket = _cached_pte [i]._w._ticket;
    }

    _shadow_count = 0;

    ok = true;
    return ok;
  }


  /**
   * Adapts a ptecScan over cached entries into calls on the caller's page-and-ticket callback; the
   * form it does not handle returns UL_SCAN_CALLBACK_FAIL.
   */
  public class PageIterateCallback implements ScanCallback {

    public int callback (Object context, int page_nbr, int ticket) {
      return UL_SCAN_CALLBACK_FAIL;
    }


    public int callback (Object context, Ul_Cached_Pte pte) {
      int rc = UL_SCAN_CALLBACK_CONTINUE;

      // Free and shadow entries are passed over with CONTINUE; only allocated ones reach the
      // caller, whose result can stop the scan.
      if ( (pte._w._entry & PTE_ALLOC_FLAG) != 0 ) {
        Ul_Pic pic = (Ul_Pic) context;
        rc = pic._callback.callback (pic._context, pte._page_nbr,
                                     pte._w._ticket);
      }
      return rc;
    }


    public int getContext () {
      return -1;
    }

  };


  /**
   * The locked table page, the byte offsets of its working and shadow halves, and its system page
   * number.
   */
  private static class Ul_PTab_Context {
    StoredPage _page;
    int _ptab;
    int _shadow_ptab;
    int _sys_page_nbr;
    /**
     * Matches PTE_SIZE_BYTES: an entry int plus a ticket int.
     */
    static public final int ENTRY_SIZE = 8;


    /**
     * Constructor.
     */
    Ul_PTab_Context () {
      super ();
    }
  }


  /**
   * Test callback that records the first page reported and sums all page numbers.
   */
  public static class IterateCallback implements ScanCallback {

    public int callback (Object context, int page_nbr, int ticket) {
      int rc = UL_SCAN_CALLBACK_CONTINUE;

      Iterate_Context ctx = (Iterate_Context) context;

      // Setting _start_page_nbr to -1 before a scan makes the first call restart the sum.
      if (ctx._start_page_nbr == -1) {
        ctx._start_page_nbr = page_nbr;
        ctx._page_nbr_sum = 0;
      } else {
        // Each page is reported once per scan..
      }


      ctx._page_nbr_sum += page_nbr;

      return rc;
    }


    public int callback (Object context, Ul_Cached_Pte pte) {
      return UL_SCAN_CALLBACK_FAIL;
    }


    public int getContext () {
      return -1;
    }

  }

  /**
   * One table entry as stored on the page: packed system page number and flags, then the ticket.
   */
  private static class Ul_PTab_Entry {

    int _entry;
    int _ticket;


    public Ul_PTab_Entry () {
      this (0, 0);
    }


    public Ul_PTab_Entry (int entry, int ticket) {
      super ();
      _entry = entry;
      _ticket = ticket;
    }
  }


  /**
   * Carries the caller's callback and context through ptecScan to PageIterateCallback.
   */
  private static class Ul_Pic {
    ScanCallback _callback;
    Object _context;


    public Ul_Pic () {
      super ();
      _callback = null;
      _context = null;
    }
  }



  /**
   * Scan callback protocol: ptecScan calls the cached-entry form, and psPageIterate callers
   * receive the page-and-ticket form. Returning UL_SCAN_CALLBACK_CONTINUE moves on, and any other
   * value stops the scan and becomes its result.
   */
  interface ScanCallback {

    int callback (Object context, Ul_Cached_Pte pte);

    int callback (Object context, int page_nbr, int ticket);

    int getContext ();

  }


  /**
   * -1 in _start_page_nbr marks that no page has been reported yet.
   */
  static private class Iterate_Context {
    int _start_page_nbr;
    int _page_nbr_sum;


    public Iterate_Context () {
      _start_page_nbr = -1;
      _page_nbr_sum = 0;
    }
  }


  public class FindFreePageCallback implements ScanCallback {

    /**
     * Holds the last free page found; it keeps its old value when a scan finds nothing, so it is
     * read only after an abort.
     */
    private int _context;

    public int callback (Object context, int page_nbr, int ticket) {
      return (UL_SCAN_CALLBACK_FAIL);
    }


    /**
     * An entry is free when it is neither allocated nor a shadow; the first one found stops the
     * scan with UL_SCAN_ABORT.
     */
    public int callback (Object context, Ul_Cached_Pte pte) {
      int rc = UL_SCAN_CALLBACK_CONTINUE;
      do {
        if ( (pte._w._entry & PTE_ALLOC_FLAG) != 0 ) {
          break;
        }
        if (pte.isShadow ()) {
          break;
        }
        _context = pte._page_nbr;
        rc = UL_SCAN_ABORT; // free page found, stop the scan
      } while (false);

      return rc;
    }


    public int getContext () {
      return _context;
    }

  };


  public class CountPagesCallback implements ScanCallback {

    public int callback (Object context, int page_nbr, int ticket) {
      return UL_SCAN_CALLBACK_FAIL;
    }


    /**
     * Sorts each entry into exactly one of allocated, shadow or free, and returns CONTINUE so that
     * every page is counted.
     */
    public int callback (Object context, Ul_Cached_Pte pte) {
      Ul_Cpc ctx = (Ul_Cpc) context;

      if ( (pte._w._entry & PTE_ALLOC_FLAG) != 0 ) {
        ++ctx._allocated_pages;
      } else {
        if (pte.isShadow ()) {
          ++ctx._shadow_pages;
        } else {
          ++ctx._free_pages;
        }
      }

      return UL_SCAN_CALLBACK_CONTINUE;
    }


    public int getContext () {
      return -1;
    }

  };


  /**
   * A cached table entry: the logical page it belongs to, its working-half and shadow-half copies,
   * whether it needs writing back, and whether it holds data.
   */
  public class Ul_Cached_Pte {
    int _page_nbr;
    Ul_PTab_Entry _w = new Ul_PTab_Entry ();
    Ul_PTab_Entry _shadow = new Ul_PTab_Entry ();
    boolean _modified;
    boolean _valid;


    /**
     * Constructor.
     */
    public Ul_Cached_Pte () {
      super ();
    }


    /**
     * True when the working entry equals its shadow copy, i.e. unchanged since the halves were
     * last synchronized, so the checkpointed state still uses its page. Example: a page allocated
     * before the checkpoint has both as 0x40000001 and needs a shadow; one allocated since has the
     * allocated flag only in _w and does not.
     */
    public boolean requiresShadow () {
      boolean rc = ( _w._entry & PTE_ALLOC_FLAG ) != 0;
      rc = (_w._entry == _shadow._entry);
      return rc;
    }


    public boolean isShadow () {
      boolean rc = false;

      PsPage obj = PsPage.this;

      boolean ok4;

      ok4 = _valid;

      // A shadow bit that differs between the two copies marks the slot as holding an old system
      // page until the next flip.
      rc = ( (_w._entry & PTE_SHADOW_BIT) != (_shadow._entry & PTE_SHADOW_BIT) );

      return rc;
    }
  }

  /**
   * Tallies made by CountPagesCallback.
   */
  private static class Ul_Cpc {
    int _allocated_pages;
    int _free_pages;
    int _shadow_pages;


    public Ul_Cpc () {
      _allocated_pages = 0;
      _free_pages = 0;
      _shadow_pages = 0;
    }
  }


  /**
   * Must remain a power of two, since UL_CACHED_PTE_BUF_MASK selects slots with a bitwise AND.
   */
  static final int UL_CACHED_PTE_BUF_SIZE = 8;
  static final int UL_CACHED_PTE_BUF_MASK = UL_CACHED_PTE_BUF_SIZE - 1;
  /**
   * Shadow marker within an entry, above the 24-bit page number field.
   */
  static final int PTE_SHADOW_BIT = 0x20000000;


  /**
   * Tests the allocated flag of a packed entry.
   */
  final boolean PTE_IS_ALLOC (int pte_entry) {
    if ( (pte_entry & PTE_ALLOC_FLAG) == 0 ) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Table geometry set by initPageControl: the byte size of a half, entries per table, and the
   * mask and shift that split a page number into table and offset.
   */
  int _half_page_size;
  short _ptab_entry_count;
  short _ptab_entry_index_mask;
  byte _ptab_entry_index_bits;
  /**
   * The largest table count the page size allows, and the count of tables created so far.
   */
  int _max_ptab_count;
  int _active_ptab_count;
  /**
   * Per-table flags: UL_PTI_DIRTY means the working half changed since the last flip, and
   * UL_PTI_NEW means forward scans should visit the table.
   */
  byte[] _ptab_info;
  /**
   * The lowest page the next free search starts from; freeing and flipping lower it, and
   * findFreePage raises it.
   */
  int _lowest_free_page_nbr;
  int _shadow_count;

  /**
   * The scan flag, the abort code and the callback codes share a value space; CONTINUE is nonzero
   * so that it never matches the 0 that a completed scan returns.
   */
  static private final int UL_PTEF_SCAN_FORWARD = 0x0001;
  static private final int UL_SCAN_ABORT = 0x0001;
  static private final int UL_SCAN_CALLBACK_FAIL = 0x8001;
  static private final int UL_SCAN_CALLBACK_CONTINUE = 0x0100;
  /**
   * Page property requests; the lock-mode and dirty tests built from them are constant
   * expressions.
   */
  static private final byte UL_PLC_PROPERTIES = 0x01;
  static private final byte UL_PLC_DIRTY = 0x02;
  static private final byte UL_PLC_NEW = 0x04;
  static private final int UL_PLMT_READ = 1;
  static private final int UL_PLMT_WRITE = 2;
  static private final int UL_PTI_DIRTY = 0x0001;
  static private final int UL_PTI_NEW = 0x0002;

  /**
   * Direct-mapped cache indexed by page number & UL_CACHED_PTE_BUF_MASK.
   */
  Ul_Cached_Pte[] _cached_pte = new Ul_Cached_Pte [UL_CACHED_PTE_BUF_SIZE];

  int _page_count;
  int _allocated_page_count;
  byte _ptab_select_bit;

  /**
   * The system page and ticket of the single write lock; 0 means none held.
   */
  int _wrlock_sys_page_nbr;
  int _wrlock_page_ticket;

  UlDatabase _db;

  /**
   * Growth step of _ptab_info; must be a power of two for the rounding mask in ptabNew.
   */
  static private final byte UL_PTI_BUF_ENTRY_COUNT = 16;

  /**
   * The low 24 bits of an entry hold a system page number, which allows up to 16777216 system
   * pages.
   */
  static private final int PTE_PAGE_NBR_MASK = 0x00ffffff;

  /**
   * Allocated marker, distinct from PTE_SHADOW_BIT and the page number bits.
   */
  static private final int PTE_ALLOC_FLAG = 0x40000000;

  static private final int PTE_SIZE_BYTES = 8;

  static private final int UL_MAX_PTAB_COUNT = 0x4000;
}
