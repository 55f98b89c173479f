/*
 * Manages variable-size blocks on top of the page store and caches their decoded objects. A block
 * handle packs a page number and an in-page offset as (page << _page_offset_bits) | offset. To
 * allocate a block, the code scans pages from a rover for free room, sub-allocates on a
 * write-locked page through PsBT, then attaches a cached buffer. The cache is a fixed array of 85
 * Ul_Block_Buffer slots split into per-type slices by bufferGetRange. A lookup scans the slice for
 * a matching handle; a miss reuses the least recently stamped unlocked slot. Dirty slots are
 * written back by bufferFinish, which encrypts row and blob data with _cipher. psBlkOpen or
 * psBlkCreate must run first because they set the page geometry and build the buffer array.
 */
package welredex.ultralite.runtime;

import welredex.debug.HandleValidator;

//##########################################################################
/** Page Store Block Api
*
*	This module forms the API for the Ultralite Page Store.  It handles
*	the block manager interface, the buffer manager interface and the
*	buffer manager context.
**/
public class PsBlk extends PsPage implements HandleValidator
{
	/** Block Types
	**/
	public static final short PS_BT_STORE_ROOT = 1;
	/**
	 * The type codes double as indexes into the statistics arrays below, so each array is sized
	 * PS_BT_BLOB + 1. A code with no case in bufferGetRange gets an empty buffer range.
	 */
	public static final short PS_BT_TABLE_DEFN = 2;
	public static final short PS_BT_TABLE_MAP = 3;
	public static final short PS_BT_TABLE_MAP_PAGE = 4;
	public static final short PS_BT_INDEX_ROOT = 5;
	public static final short PS_BT_INDEX_PAGE = 6;
	public static final short PS_BT_ROW = 7;
	public static final short PS_BT_GPD_LIST = 8;
	public static final short PS_BT_BLOB = 10;

	/** Buffer Manager Statistics (indexed by block type)
	**/
	private int[] BufferReadLockCount  = new int[PS_BT_BLOB + 1];
	private int[] BufferWriteLockCount = new int[PS_BT_BLOB + 1];

	private int[] BufferReadMissCount  = new int[PS_BT_BLOB + 1];
	private int[] BufferWriteMissCount = new int[PS_BT_BLOB + 1];
	/* One counter per index page buffer group */
	private int[] BufferIdxPageGroupRefCount   = new int[8];
	/**
	 * These are static, so load and write-back counts are shared by every PsBlk instance.
	 * bufferAttach and bufferFinish increment them.
	 */
	private static int[] BufferLoads = new int[PS_BT_BLOB + 1];
	private static int[] BufferWriteBacks = new int[PS_BT_BLOB + 1];

	/** Test Defrag Counts
	**/
	private int DefragConsideredMoves;
	/**
	 * These counters are incremented only inside PS_LOG argument expressions.
	 * printTestDefragResults reports them.
	 */
	private int DefragOnPageMoves;
	private int DefragOffPageMoves;
	private int DefragOffPageRejects;
	private int DefragOffPageSearchFailures;

	public static final short PS_INVALID_FLAG = 0x0001;

	//==========================================================================
	//## Key Block Manager Data Structures
	//==========================================================================

	/* Keep allocated buffers cached in memory */
	private boolean BUF_CACHE_ALLOCATED_BUFFERS = true;

	/* States for Block Buffer */
	static final byte BUF_BIT_DIRTY         = (byte)0x80;
	static final byte BUF_BIT_WRITE_LOCKED  = (byte)0x40;
	static final byte BUF_BIT_ALLOCATED     = (byte)0x20;

	/** Read lock bits
	**/
	static final byte BUF_MASK_READ_LOCKS   = (byte)0x07;

	/**
	 * Database used by the allocation callbacks to read a page's free-room value.
	 */
	UlDatabase _db;
	/**
	 * Page size from psPageGetSize. The mask below, p - 1, is a valid offset mask only if this is
	 * a power of two.
	 */
	int _page_size;
	/**
	 * Example with 12 offset bits: the mask is 0xFFF, and handle 0x3010 splits into page 3 and
	 * offset 0x10.
	 */
	int _page_offset_mask;
	byte _page_offset_bits;
	/**
	 * Stored into the checkpoint header and read back on open as header._blk_info[0].
	 */
	int _root_handle;
	/**
	 * Page where findPageForAlloc starts scanning. It moves to each page found with room, is reset
	 * to 0 by open and create, and is set by doOffPageDefrag to steer the next allocation.
	 */
	int _alloc_rover_page_nbr;
	/**
	 * Created by open or create and set to null by close. Every method that scans slots needs it
	 * non-null.
	 */
	Ul_Block_Buffer[] _block_buffer;
	/**
	 * LRU clock: each unlock stamps a buffer with ++_buffer_time. When the increment lands on
	 * zero, every stamp is reset to 0.
	 */
	int _buffer_time;

	/**
	* Descend the set of pages until an existing page is found which
	* can support an allocation of the specified size.
	**/
	public int findPageForAlloc(int p_size, int[] p_page_nbr)  {
		/* allocate and initialize a callback instance */
		PsPage.ScanCallback cb = new PageForAllocCallback();

		/* set the allocation size context - used by the callback above */
		Integer ctx = Integer.valueOf(p_size);

		/* scan pages until the callback reports a page as found (1) */
		int rc = psPageIterate(_alloc_rover_page_nbr, cb, ctx);

		// A result of 1 means the callback stopped on a page with room. psBlkAlloc treats 0 and 2
		// as "allocate a fresh page" and any other value as an error.
		if (rc == 1) {
			/* the callback function sets the page number found */
			p_page_nbr[0] = cb.getContext();

			/* also set the new allocation rover to the found location */
			_alloc_rover_page_nbr = cb.getContext();
		}

		/* return the scan results */
		return rc;
	}


	//--------------------------------------------------------------------------
	/** Open a Block Manager Context
	**/
	public boolean psBlkOpen(PsInit p_ca, UlSqlStmt dbg) {
		// psPageOpen fills this header. _blk_info[0] carries the root handle and bit 0 of
		// _blk_info[1] must be clear, otherwise the page store is closed again and false returned.
		PsBase.Ul_Ps_Essential header = new PsBase.Ul_Ps_Essential(0, 0, 0, 0);
		boolean unknown_state = false;

		unknown_state = !psGetCriticalError();

		if (psPageOpen(p_ca, header, dbg)) {
			if ((header._blk_info[1] & 1) == 0) {
				int root = header._blk_info[0];
				UlDatabase db = p_ca._db;

				int handle = root;
				boolean ok   = true;
				byte[] s = {0};
				// psPageGetSize returns the page size and writes the offset bit count into s[0];
				// for example 4096 and 12.
				int p = psPageGetSize (s);
				_page_size = p;
				_page_offset_mask = p - 1;
				_page_offset_bits = s[0];
				_root_handle = handle;
				_alloc_rover_page_nbr = 0;

				/* Allocate buffers for buffer manager contexts */
				_block_buffer = new Ul_Block_Buffer[85];
				for (int x = 0; x < 85; x++) {
					_block_buffer[x] = new Ul_Block_Buffer();
				}

				_buffer_time = 0;
				_db = db;

				if (!ok) {
					psPageClose();
					return false;
				}
				return true;
			}

			psPageClose();
		}

		return false;
	}

	/** Create a Block Manager Context
	**/
	public boolean psBlkCreate(PsInit p_ca) {
		boolean unknown_state = false;

		unknown_state = !psGetCriticalError();

		// Same setup as psBlkOpen, except a new store starts with root handle 0 and has no header
		// to validate.
		if (psPageCreate(p_ca)) {
			UlDatabase db = p_ca._db;
			byte[] s = {0};
			boolean ok = true;
			int p = psPageGetSize (s);
			_page_size = p;
			_page_offset_mask = p - 1;
			_page_offset_bits = s[0];
			_root_handle = 0;
			_alloc_rover_page_nbr = 0;

			/* Allocate buffers for buffer manager contexts */
			_block_buffer = new Ul_Block_Buffer[85];
			for (int x = 0; x < 85; x++) {
				_block_buffer[x] = new Ul_Block_Buffer();
			}

			_buffer_time = 0;
			_db = db;

			if (!ok) {
				psPageClose();
				return false;
			}
			return true;
		}
		return false;
	}

	//--------------------------------------------------------------------------
	/** Release a Block Manager Context
	**/
	public boolean psBlkClose() {
		// The page store closes first, and allocated buffers then lose their data and descriptor
		// without write-back. Callers checkpoint before closing to keep dirty blocks, as psBlkTest
		// does.
		boolean ok = psPageClose();

		// Reset all buffers
		if (_block_buffer != null) {
			for (int P = 0; P < 85; P++) {
				if (_block_buffer[P] != null) {

					if(_block_buffer[P].BUF_IS_ALLOCATED()){
						_block_buffer[P]._data = null;
						_block_buffer[P]._blk_desc = null;
					}
				}
			}
		}

		_block_buffer = null;
		return ok;
	}


	//--------------------------------------------------------------------------
	/** Preallocate buffers of a block type
	**/
	public boolean psBlkSetLockRequirements(short p_type, int size, short count) {

		// Preallocation happens only in caching mode. Without it the call does nothing and reports
		// success.
		if (BUF_CACHE_ALLOCATED_BUFFERS) {
			/* round up to 2-byte boundary including the 4 byte tags */
			int a = (size + 4 + 2 - 1) & ~1;
			if (a < 8) a = 8;

			a -= 4;

			// A temporary descriptor that is used only to look up the buffer slice of p_type; it
			// is freed below.
			PsBase.Ul_Ps_Blk_Desc rec = Support._memmgr.allocUlPsBlkDesc(1,(short)0,p_type);

			/* Get buffer index range of the type */
			short[] limit = new short[1];
			short l = bufferGetRange(rec, limit);
			// The end is moved to start + count. count must not exceed the slice width, or the
			// loop overwrites the next type's slots or runs past slot 84.
			limit[0] = (short)(l + count);
			for (; l < limit[0]; l++) {
				_block_buffer[l] = new Ul_Block_Buffer();
				// The data object is sized from the raw size, while _size below records the
				// rounded payload a.
				_block_buffer[l]._data = createObj(p_type, size);

				_block_buffer[l]._size = a;
				_block_buffer[l]._state = BUF_BIT_ALLOCATED;
			}

			Support._memmgr.freeUlPsBlkDesc(rec);

			return l == limit[0];
		}

		return true;
	}

	//--------------------------------------------------------------------------
	/** Get the Root Handle
	**/
	public int psBlkGetRootHandle() {

		return _root_handle;
	}

	//--------------------------------------------------------------------------
	/** Set the Root Handle
	**/
	public void psBlkSetRootHandle(int p_root) {

		_root_handle = p_root;

		return;
	}

	//--------------------------------------------------------------------------
	/** Checkpoint
	**/
	public boolean psBlkCheckpoint(boolean close, boolean release) {
		// The root handle travels in the checkpoint header; psBlkOpen reads it back, and psBlkTest
		// expects 125 after that round trip.
		PsBase.Ul_Ps_Essential header = new PsBase.Ul_Ps_Essential(_root_handle, 0, 0, 0);
		int flags = 0;
		boolean ok = true;

		/* Write back all buffers */
		for (int x = 0; x < 85; x++) {
			if (!bufferFinish(_block_buffer[x], (short)0)) {
				ok = false;
				break;
			}
		}

		if (ok) {
			if (release) {
				flags |= 1;
			}

			if (psPageCheckpoint(header, close)) {
				return true;
			}
		}

		return false;
	}



	/**
	* Return the used percentage of the store
	**/
	public byte psBlkGetUtilization()
	{
		int[] resd = {0};
		int[] free = {0};

		// With null-free arguments psPageQueryUsage returns the total page count and fills the
		// reserved and free counts.
		int max_pages = psPageQueryUsage(resd, free);

		// Example: 30 reserved and 10 free of 200 pages gives 40 * 100 / 200 = 20. A max_pages of
		// 0 would throw ArithmeticException.
		byte fill = (byte)((resd[0] + free[0]) * 100 / max_pages);

		return fill;
	}


	//##########################################################################
	//#  Block Manager Interface
	//##########################################################################

	/**
	* Return the limit allocation size.
	**/
	public int psBlkGetAllocSizeLimit()       {
		/* Reserve 16 bytes */

		int max_size = _page_size - 16;

		return max_size;
	}

	/**
	* Allocate a new block of the given size; it is returned write locked.
	**/
	public Object psBlkAlloc(int size, PsBase.Ul_Ps_Blk_Desc desc)     {
		Object data = null;
		int[] p_page_nbr = new int[1];
		p_page_nbr[0] = 0;
		int[] p_P_O = new int[1];
		p_P_O[0] = 0;

		// Each exit path below returns this context to the memory manager.
		PsBase.Ul_Ps_BlkMgr_Context ctx = Support._memmgr.allocUlPsBlkMgrCtx();
		int[] p_ticket = new int[1];
		p_ticket[0] = ctx._page_ticket;


		// Pass the update action to the write unlock
		ctx._write_fn  = this;

		// Sizes above the page size less the 16 reserved bytes skip straight to the cleanup and
		// return null.
		if (size <= _page_size - 16) {
			/* Call Boundary Tag (sub) Manager */
			switch (findPageForAlloc(size,  p_page_nbr)){
				case 0:
				case 2:
					/* no page with room found - allocate a new one */
					if (!psPageAlloc(p_page_nbr)) {
						/* Free BlkMgr Context */
						Support._memmgr.freeUlPsBlkMgrCtx(ctx);
						return null;
					}

					// The ticket returned with the write lock is passed to updateCpteTicket before
					// the page is unlocked.
					ctx._page = psPageWriteLock(p_page_nbr[0], p_ticket);
					ctx._page_ticket = p_ticket[0];

					if (ctx._page == null) {
						// The freshly allocated page is given back so that a failed lock does not
						// leak it.
						psPageFree(p_page_nbr[0]);

						/* Free BlkMgr Context */
						Support._memmgr.freeUlPsBlkMgrCtx(ctx);
						return null;
					}

					// A brand-new page must be formatted for boundary-tag allocation before
					// psBlkMgrAlloc can carve a block from it.
					PsBT.psBlkMgrInitPage(ctx, _page_size);

					break;

				case 1:
					/* existing page found */
					ctx._page = psPageWriteLock(p_page_nbr[0], p_ticket);
					ctx._page_ticket = p_ticket[0];

					if (ctx._page == null) {
						/* Free Context */
						Support._memmgr.freeUlPsBlkMgrCtx(ctx);
						return null;
					}

					break;

				default:
					/* Error - Free Context */
					Support._memmgr.freeUlPsBlkMgrCtx(ctx);
					return null;
			}

			// If the sub-allocation fails, the critical error flag is raised and the page
			// unlocked, and null is returned.
			if (!PsBT.psBlkMgrAlloc(ctx, size, p_P_O)){
				updateCpteTicket(ctx._page_ticket);
				psSignalCriticalError();
				psPageWriteUnlock(p_page_nbr[0]);
			} else {
				updateCpteTicket(ctx._page_ticket);

				if (psPageWriteUnlock(p_page_nbr[0])) {
					int P = p_page_nbr[0];
					int O = p_P_O[0];

					// Example with 12 offset bits: page 5 and offset 0x40 give handle 0x5040.
					desc._handle = (P << _page_offset_bits) | O;

					// The counter is incremented while the log argument is built, so the statistic
					// updates whatever PS_LOG does with the text.
					PS_LOG("BufferWriteLockCount: " + BufferWriteLockCount[desc._type]++);
					// Mode 1 prepares an object of the requested size instead of reading the page,
					// because the new block has no content yet.
					Ul_Block_Buffer d = bufferAttach(desc, (short)1, size);

					if (d == null) {
						// Without a buffer the block cannot be returned locked, so the allocation
						// is undone and null returned.
						psBlkFree(desc);
					} else {
						// The new block is handed back write locked; the caller must pair it with
						// psBlkWriteUnlock.
						d._num_write_locks++;

						if (d.BUF_IS_LOCKED()) {
						} else {
							d._state |= BUF_BIT_WRITE_LOCKED;
						}

						data = d._data;
					}
				}
			}
		}

		/* Free Context */
		Support._memmgr.freeUlPsBlkMgrCtx(ctx);

		return data;
	}

	/**
	* Free a block
	**/
	public boolean psBlkFree(PsBase.Ul_Ps_Blk_Desc desc)       {
		boolean result = false;
		boolean[] free = {false};
		PsBase.Ul_Ps_BlkMgr_Context ctx = Support._memmgr.allocUlPsBlkMgrCtx();
		int[] p_ticket = new int[1];
		p_ticket[0] = ctx._page_ticket;


		/* Get buffer for specified desc */
		boolean ok = false;

		short[] limit = new short[1];
		Ul_Block_Buffer _buf = null;
		// The block's cached buffer, if any, can only be in its type's slice, so only that range
		// is searched.
		for (short start = bufferGetRange(desc, limit); start < limit[0]; start++) {
			if ((_block_buffer[start]._blk_desc != null) &&
			    (_block_buffer[start]._blk_desc._handle == desc._handle)) {
				_buf = _block_buffer[start];
				break;
			}
		}

		Ul_Block_Buffer _buffer = _buf;
		if (_buffer != null) {
			// Mode 1 writes back a dirty copy and sets the buffer's handle to 0, so later lookups
			// by this handle miss it.
			if (bufferFinish(_buffer, (short)1)) {
				// A zero stamp is older than any live stamp, so bufferFindLRU picks this slot
				// first.
				_buffer._last_use_time = 0;
				ok = true;
			}
		} else {
			ok = true;
		}

		if (ok) {
			ctx._write_fn  = this;

			int P = desc._handle >> _page_offset_bits;
			int pos = desc._handle & _page_offset_mask;

			ctx._page = psPageWriteLock(P, p_ticket);
			ctx._page_ticket = p_ticket[0];

			if (ctx._page != null) {
				// psBlkMgrFree sets free[0] when the page holds no more blocks.
				if (!PsBT.psBlkMgrFree(ctx, pos, free)) {
					updateCpteTicket(ctx._page_ticket);
					psPageWriteUnlock(P);
				} else {
					updateCpteTicket(ctx._page_ticket);

					/* Release the page too when it became empty */
					if (psPageWriteUnlock(P) && (!free[0] || psPageFree(P))) {
						result = true;
					}
				}
			}
		}


		/* Free BlkMgr Context */
		Support._memmgr.freeUlPsBlkMgrCtx(ctx);

		return result;
	}

	/**
	*	Do defrag when the defrag is on the same page (just compact a cell)
	**/
	public boolean doOnPageDefrag(PsBase.Ul_Ps_Blk_Desc blk_desc) {
		PsBase.Ul_Ps_BlkMgr_Context ctx = Support._memmgr.allocUlPsBlkMgrCtx();
		int[] ticket = {0};

		boolean result = false;

		ctx._write_fn = this;

		int P = blk_desc._handle >> _page_offset_bits;
		int pos = blk_desc._handle & _page_offset_mask;
		boolean ok = false;

		/* Write back a cached buffer of the block first */
		short[] limit = new short[1];
		Ul_Block_Buffer _buf = null;
		for (short start = bufferGetRange(blk_desc, limit); start < limit[0]; start++) {
			if ((_block_buffer[start]._blk_desc != null) &&
			    (_block_buffer[start]._blk_desc._handle == blk_desc._handle)) {
				_buf = _block_buffer[start];
				break;
			}
		}

		Ul_Block_Buffer _buffer = _buf;
		if (_buffer != null) {
			// The cached copy is flushed and detached first, so the page holds current data before
			// the block moves and no buffer keeps the old handle.
			if (bufferFinish(_buffer, (short)1)) {
				_buffer._last_use_time = 0;
				ok = true;
			}
		} else {
			ok = true;
		}

		if (ok) {
			ctx._page = psPageWriteLock(P, ticket);
			ctx._page_ticket = ticket[0];

			if (ctx._page != null) {
				// psBlkMgrDefrag returns the block's new offset on the same page.
				int O = PsBT.psBlkMgrDefrag(ctx, pos);
				updateCpteTicket(ctx._page_ticket);

				if (psPageWriteUnlock(P)) {

					// The caller's descriptor is updated in place; the page number part of the
					// handle stays the same.
					blk_desc._handle = (P << _page_offset_bits) | O;
					PS_LOG("DefragOnPageMoves: " + DefragOnPageMoves++);
					result = true;
				}
			}
		}

		/* Cleanup */
		Support._memmgr.freeUlPsBlkMgrCtx(ctx);

		return result;
	}


	/**
	*	Move a block from the upper half of the store to a lower page
	**/
	public boolean doOffPageDefrag(PsBase.Ul_Ps_Blk_Desc blk_desc, int t_alloc_size) {
		Ul_Dfc dcf = new Ul_Dfc();
		// The new descriptor copies id and type; its handle is overwritten by psBlkAlloc.
		PsBase.Ul_Ps_Blk_Desc new_blk_desc = Support._memmgr.allocUlPsBlkDesc(blk_desc._handle, blk_desc._id, blk_desc._type);
		Object data = null;
		PsPage.ScanCallback cb = new OffPageDefragCallback();
		boolean result = false;

		boolean write_unlock_fail = false;
		boolean read_unlock_fail = false;

		int P = blk_desc._handle >> _page_offset_bits;
		int pos = blk_desc._handle & _page_offset_mask;

		// This gets the total number of pages
		int limit_page_nbr = psPageQueryUsage(null, null);

		// Example: with 20 pages a block on page 10 stays (10 <= 10), while one on page 11 is a
		// candidate to move.
		if (P <= limit_page_nbr / 2) {
			/* Already in the lower half */
			PS_LOG(" DefragOffPageRejects: " + DefragOffPageRejects++);
			result = true;
		} else {
			// The scan starts at page 0 and gives up once it passes this half-way page.
			dcf._limit_page_nbr = limit_page_nbr / 2;
			dcf._alloc_size = t_alloc_size;

			int rc = psPageIterate(0, cb, dcf);

			if (rc == 1) {
				boolean ok_rec = false;

				/* Write back a cached buffer of the block first */
				short[] limit = new short[1];
				Ul_Block_Buffer _buf = null;
				for (short start = bufferGetRange(blk_desc, limit); start < limit[0]; start++) {
					if ((_block_buffer[start]._blk_desc != null) &&
					    (_block_buffer[start]._blk_desc._handle == blk_desc._handle)) {
						_buf = _block_buffer[start];
						break;
					}
				}
				Ul_Block_Buffer _buffer = _buf;

				if (_buffer != null) {
					if (bufferFinish(_buffer, (short)1)) {
						_buffer._last_use_time = 0;
						ok_rec = true;
					}
				} else {
					ok_rec = true;
				}

				if (ok_rec) {
					/* Allocate on the page found by the scan */
					_alloc_rover_page_nbr = dcf._page_nbr;
					data = psBlkAlloc(t_alloc_size, new_blk_desc);

					if (data != null) {

						// The old block is read straight from its page because its cached buffer
						// was just detached.
						StoredPage p_page_2 = psPageReadLock(P);

						if (p_page_2 == null){
							read_unlock_fail = true;
						} else {
							short type = blk_desc._type;

							/* Boundary tag sanity check */
							int tag = p_page_2.readUnsignedShortAsInt(pos);
							// valid_tag requires bit 0 set, a size of at least 8 and a matching
							// trailing copy of the tag.
							boolean valid_tag = (tag & 1) != 0 && (tag & 0xfffe) >= 8
									&& (tag & 0xfffe) - 4 <= 4080
									&& p_page_2.readUnsignedShortAsInt(pos + (tag & 0xfffe) - 2) == tag;

							/* Copy the old block contents into the new block */
							Persistent obj = (Persistent)data;
							if (obj == null) {
								obj = (Persistent)createObj(type, t_alloc_size);
							}
							if (obj != null) {
								switch (type) {
								case PS_BT_STORE_ROOT:
								case PS_BT_TABLE_DEFN:
								case PS_BT_ROW:
								case PS_BT_GPD_LIST:
								case PS_BT_BLOB:
									obj.persistentInitialize(t_alloc_size);
									break;
								default:
									break;
								}
								// Block data starts 2 bytes past the handle's offset, after the
								// leading boundary tag.
								obj.persistentRead(p_page_2, pos + 2, t_alloc_size, 0);
							}
							data = obj;

							// The order is: release the read lock, write-unlock the new block
							// (marking it dirty), free the old block, and only then repoint the
							// caller's handle to the new block.
							if (!psPageReadUnlock(P)) {
								read_unlock_fail = true;
							} else if (!psBlkWriteUnlock(new_blk_desc, data)) {
								write_unlock_fail = true;
							} else if (!psBlkFree(blk_desc)) {
								write_unlock_fail = true;
							} else {
								blk_desc._handle = new_blk_desc._handle;
								PS_LOG("DefragOffPageMoves:" + DefragOffPageMoves++);
								result = true;
							}
						}
					}
				}
			} else {
				PS_LOG("DefragOffPageSearchFailures:" + DefragOffPageSearchFailures++);
				// A scan that found no room still counts as success (no move); only a negative
				// scan result fails.
				result = rc >= 0;
			}
		}

		// Cleanup: after a read failure the new block is write-unlocked; after a write-side
		// failure it is freed.
		if (!result && read_unlock_fail) {
			psBlkWriteUnlock(new_blk_desc, data);
			result = false;
		} else if (!result && (write_unlock_fail || read_unlock_fail)) {
			psBlkFree(new_blk_desc);
			result = false;
		}

		// The temporary descriptor is returned on every path; the caller's blk_desc already holds
		// any new handle.
		Support._memmgr.freeUlPsBlkDesc(new_blk_desc);

		return result;
	}


	/**
	* Defrag a block, either on its own page or onto a lower page
	**/
	public boolean psBlkDefrag(PsBase.Ul_Ps_Blk_Desc blk_desc) {
		boolean[] def_on_avail = new boolean[1];  def_on_avail[0] = false;
		boolean[] def_on_high = new boolean[1];   def_on_high[0] = false;
		int[] size = new int[1];   size[0]  = 0;
		boolean result = false;


		int P = blk_desc._handle >> _page_offset_bits;
		int O = blk_desc._handle & _page_offset_mask;

		StoredPage act = psPageReadLock(P);

		if (act != null) {   /* Extract page and size information */
			// Fills whether the block can be compacted on its own page, whether it lies high in
			// the store, and the size to reallocate.
			PsBT.psBlkMgrQueryDefrag(act, O, def_on_avail, def_on_high, size);

			if (psPageReadUnlock(P)) {
				boolean ok = true;

				// On-page compaction is preferred. When neither flag is set, ok stays true and the
				// block counts as considered without a move.
				if (def_on_avail[0]) {
					ok = doOnPageDefrag(blk_desc);
				} else if (def_on_high[0]) {
					ok = doOffPageDefrag(blk_desc, size[0]);
				}

				if (ok) {
					// Count for tests
					PS_LOG("DefragConsideredMoves:" + DefragConsideredMoves++);
					result = true;
				}
			}
		}

		return result;
	}

	/**
	* Rewrite the block with the given key
	**/
	public boolean psBlkChangeKey(Object key, PsBase.Ul_Ps_Blk_Desc blk_desc) {
		Object _root = null;
		boolean responce;

		// The current key is kept so that every path after the switch below can restore it.
		Object ckey = _cipher.getKey();

		_root = psBlkWriteLock(blk_desc);
		if (_root == null)
		{
			return false;
		}

		// The key changes only after the lock succeeds, so an early failure leaves the cipher
		// untouched.
		_cipher.setKey(key);

		// Unlocking marks the buffer dirty. Without caching it is written immediately, already
		// under the new key.
		responce = psBlkWriteUnlock(blk_desc, _root);
		if (responce == false) {
			_cipher.setKey(ckey);
			return false;
		}

		responce = false;
		short[] limit = new short[1];
		Ul_Block_Buffer _buffer = null;
		for (short start = bufferGetRange(blk_desc, limit); start < limit[0]; start++) {
			if ((_block_buffer[start]._blk_desc != null) &&
			    (_block_buffer[start]._blk_desc._handle == blk_desc._handle)) {
				_buffer = _block_buffer[start];
				break;
			}
		}

		if (_buffer != null) {
			/* Write the buffer back */
			if (bufferFinish(_buffer, (short)1)) {
				_buffer._last_use_time = 0;
				responce = true;
			}
		} else {
			responce = true;
		}

		// The previous key is restored whether or not the write-back succeeded.
		_cipher.setKey(ckey);

		if (responce == false)
			return false;

		return true;
	}

	//==========================================================================
	//## Block Manager Buffer Management
	//==========================================================================

	public Object psBlkReadLock(PsBase.Ul_Ps_Blk_Desc blk_desc) {
		Object result = null;


		// Both counters below are incremented inside the log argument.
		PS_LOG("BufferReadLockCount=" + BufferReadLockCount[blk_desc._type]++ + " ");

		short[] limit = { 0 };
		Ul_Block_Buffer _buffer = null;
		for (short start = bufferGetRange(blk_desc, limit); start < limit[0]; start++) {
			if ((_block_buffer[start]._blk_desc != null) &&
					(_block_buffer[start]._blk_desc._handle == blk_desc._handle)) {
				_buffer = _block_buffer[start];
				break;
			}
		}

		// A cache hit returns the existing object without touching the page.
		if (_buffer == null) {
			PS_LOG("BufferReadMissCount=" + BufferReadMissCount[blk_desc._type]++ + " ");

			// Without caching, mode 2 keeps the page read locked until the buffer is finished or
			// write locked.
			if (!BUF_CACHE_ALLOCATED_BUFFERS) {
				_buffer = bufferAttach(blk_desc, (short)2, -1);
			} else {
				_buffer = bufferAttach(blk_desc, (short)0, -1);
			}

			if (_buffer == null) {
				return result;
			}
		}

		// This sets bit 0 of the read lock mask, which keeps the buffer out of LRU reuse until
		// unlocked.
		_buffer._state |= 1;

		result = _buffer._data;
		return result;
	}

	//--------------------------------------------------------------------------
	public boolean psBlkReadUnlock(PsBase.Ul_Ps_Blk_Desc blk_desc) {

		short[] limit = new short[1];
		Ul_Block_Buffer _bufs = null;
		// The block must still be cached; if no slot matches, _bufs stays null and the next access
		// throws NullPointerException.
		for (short start = bufferGetRange(blk_desc, limit); start < limit[0]; start++) {
			if ((_block_buffer[start]._blk_desc != null) &&
					(_block_buffer[start]._blk_desc._handle == blk_desc._handle)) {
				_bufs = _block_buffer[start];
				break;
			}
		}

		_bufs.BUF_IS_READ_LOCKED();

		_bufs._state &= ~1;

		/* Alter the time stamp */
		_bufs._last_use_time = ++(_buffer_time);

		/* Reset all time stamps when the counter wraps */
		if (_buffer_time == 0) {
			for (int i = 0; i < 85; i++) {
				_block_buffer[i]._last_use_time = 0;
			}
			return true;
		}

		return true;
	}

	//--------------------------------------------------------------------------
	public Object psBlkWriteLock(PsBase.Ul_Ps_Blk_Desc blk_desc) {
		Object result = null;


		// Both counters are incremented inside the log argument.
		PS_LOG("BufferWriteLockCount=" + BufferWriteLockCount[blk_desc._type]++ + " ");

		short[] limit = new short[1];
		Ul_Block_Buffer _buffer = null;
		for (short start = bufferGetRange(blk_desc, limit); start < limit[0]; start++) {
			if ((_block_buffer[start]._blk_desc != null) &&
					(_block_buffer[start]._blk_desc._handle == blk_desc._handle)) {
				_buffer = _block_buffer[start];
				break;
			}
		}

		if (_buffer == null) {
			PS_LOG("BufferWriteMissCount=" + BufferWriteMissCount[blk_desc._type]++ + " ");

			// Mode 0 loads and decrypts the block into a reused slot.
			_buffer = bufferAttach(blk_desc, (short)0, -1);

			if (_buffer == null) {
				return result;
			}
		} else if (!BUF_CACHE_ALLOCATED_BUFFERS) {
			// Without caching, a buffer attached by a read lock has no data object of its own and
			// holds the page read lock. This creates the object and drops that lock.
			if (!_buffer.BUF_IS_ALLOCATED()) {
				/* Give the buffer its own data object and drop the page lock */
				short desc_type = blk_desc._type;
				boolean ok = false;

				_buffer._data = createObj(desc_type, _buffer._size);

				if (_buffer._data != null) {
					_buffer._state |= BUF_BIT_ALLOCATED;

					if (psPageReadUnlock(_buffer._blk_desc._handle >> _page_offset_bits)) {
						ok = true;
					}
				}

				if (!ok) {
					return result;
				}
			}
		} else {
			_buffer.BUF_IS_ALLOCATED();
		}

		// Nested write locks just count up; the write-locked bit is set only if the buffer is not
		// already locked.
		_buffer._num_write_locks++;

		if (_buffer.BUF_IS_LOCKED()) {
		} else {
			_buffer._state |= BUF_BIT_WRITE_LOCKED;
		}

		result = _buffer._data;

		return result;
	}

	//--------------------------------------------------------------------------
	public boolean psBlkWriteUnlock(PsBase.Ul_Ps_Blk_Desc blk_desc, Object p_buf) {
		boolean result = true;

		short[] limit = new short[1];
		Ul_Block_Buffer _buffer = null;
		for (short start = bufferGetRange(blk_desc, limit); start < limit[0]; start++) {
			if ((_block_buffer[start]._blk_desc != null) &&
					(_block_buffer[start]._blk_desc._handle == blk_desc._handle)) {
				_buffer = _block_buffer[start];
				break;
			}
		}

		_buffer.BUF_IS_WRITE_LOCKED();

		/* The last write lock marks the buffer dirty */
		if (_buffer._num_write_locks == 1) {
			_buffer._state &= ~BUF_BIT_WRITE_LOCKED;
			_buffer._state |= BUF_BIT_DIRTY;

			// In caching mode the dirty data waits for eviction or checkpoint. Otherwise it is
			// written at once and its object dropped via mode 2.
			if (BUF_CACHE_ALLOCATED_BUFFERS) {
				_buffer._last_use_time = ++(_buffer_time);

				/* Reset all time stamps when the counter wraps */
				if (_buffer_time == 0) {
					for (int i = 0; i < 85; i++) {
						_block_buffer[i]._last_use_time = 0;
					}
				}
			} else if (!bufferFinish(_buffer, (short)2)) {
				result = false;
			}
		}

		// The count drops after the check, so a buffer locked once ends at 0.
		_buffer._num_write_locks--;

		return result;
	}

	//==========================================================================
	//==========================================================================

	public void psBlkDbgDropLock(PsBase.Ul_Ps_Blk_Desc blk_desc, boolean read) {
		/* Check references to see if any hit */
		Ul_Block_Buffer _buffer = null;
		short[] limit = new short[1];
		for (short start = bufferGetRange(blk_desc, limit); start < limit[0]; start++) {
			if ((_block_buffer[start]._blk_desc != null) &&
					(_block_buffer[start]._blk_desc._handle == blk_desc._handle)) {
				_buffer = _block_buffer[start];
				break;
			}
		}


		// Clears the lock bit only; it leaves the write lock count, stamp and dirty bit as they
		// are.
		if (read){
			_buffer.BUF_IS_READ_LOCKED();
			_buffer._state &= ~1;
			return;
		}

		_buffer.BUF_IS_WRITE_LOCKED();
		_buffer._state &= ~BUF_BIT_WRITE_LOCKED;
	}

	//##########################################################################
	//## TEST
	//##########################################################################

	public void psBlkPageTest() {
		// Runs the page-level calls in sequence and prints each success flag.
		System.out.println("Page Level (v.4.0):");

		PsInit ca = new PsInit();
		ca._filename = "ulstor.udb";
		ca._cachesize = -1;
		ca._reservesize = -1;
		ca._pagesize = -1;
		ca._localfile = true;
		ca._db = PsFile.getUlDatabase();

		byte[]    _offset_bits = {0};
		_offset_bits[0] = 0;

		PsBase.Ul_Ps_Essential p_fc = new PsBase.Ul_Ps_Essential(0,0,0,0);
		int[] p_ticket = {0};

		// The test calls the PsPage methods on this instance directly, bypassing the block manager
		// state.
		boolean ok = psPageCreate(ca);

		System.out.println("  psPageCreate = "+ok);

		int p = psPageGetSize (_offset_bits);

		System.out.println("  psPageGetSize = "+(p != -1));

		int _page1 = 0;
		p_fc._blk_info[0] = -1;     /* alloc requires (Any) page */
		ok = psPageAlloc(p_fc._blk_info);

		System.out.println("  psPageAlloc = "+ok);

		ok = psPageFree(p_fc._blk_info[0]);

		System.out.println("  psPageFree = "+ok);

		p_fc._blk_info[0] = -1;
		ok = psPageAlloc(p_fc._blk_info);

		System.out.println("  psPageAlloc = "+ok);

		ok = psPageReadLock(_page1) != null;

		System.out.println("  psPageReadLock = "+ok);

		ok = psPageReadUnlock(_page1);

		System.out.println("  psPageReadUnlock = "+ok);

		StoredPage p_page = psPageWriteLock(_page1, p_ticket);
		boolean locked = p_page != null;

		System.out.println("  psPageWriteLock = "+locked);

		psPageWrite(0, p_page, 0, p_page.length() - 2);

		System.out.println("  psPageWrite = "+locked);

		ok = psPageWriteUnlock(_page1);

		System.out.println("  psPageWriteUnlock = "+ok);

		ok = psPageCheckpoint(p_fc, false);

		System.out.println("  psPageCheckPoint = "+ok);

		ok = psPageCheckpoint(p_fc, true);

		System.out.println("  psPageClCheckPoint = "+ok);

		ok = psPageClose();

		System.out.println("  psPageClose = "+ok);

		boolean ok_b = psPageOpen(ca, p_fc, null);

		if (ok_b)
			ok_b = psPageClose();

		System.out.println("  psPageOpen(Close) = "+ok_b);
	}

	//##########################################################################
	public void psBlkBtTest() {
		System.out.println("Boundary Tag Level:");
		PsBase.Ul_Ps_BlkMgr_Context ctx = Support._memmgr.allocUlPsBlkMgrCtx();

		ctx._write_fn  =  this;

		PsInit p_ca = new PsInit();
		p_ca._filename     = "ulstor.udb";
		p_ca._cachesize    = -1;
		p_ca._reservesize  = -1;
		p_ca._pagesize     = -1;
		p_ca._localfile    = true;
		p_ca._db = PsFile.getUlDatabase();

		boolean[] result = {false};
		byte[] s = {0};
		s[0] = 0;
		PsBase.Ul_Ps_Essential p_fc = new PsBase.Ul_Ps_Essential(0,0,0,0);
		int P = 0;
		int[] p_offset = {0};
		int alloc_size = 1000;
		int[] p_ticket = {0};

		// Prepares a page directly, then drives PsBT on it without going through psBlkAlloc.
		psPageOpen(p_ca, p_fc, null);
		psPageCreate(p_ca);
		psPageCheckpoint(p_fc, false);
		psPageAlloc(p_fc._blk_info);

		/* round up to 2-byte boundary including the 4 byte tags */
		int a = (alloc_size + 4 + 2 - 1) & ~1;
		if (a < 8) a = 8;
		int res_size = a - 4;

		System.out.println("  psMaxResAllocSize = "+(res_size == 1000));

		ctx._page = psPageWriteLock(P, p_ticket);
		PsBT.psBlkMgrInitPage(ctx, psPageGetSize(s));

		System.out.println("  psBlkMgrInitPage = "+true);

		int rl = p_ca._db.readIntAsShort1(ctx._page_ticket) & 0xFFFF;
		// Free room is derived the same way as in the allocation callbacks: the raw value minus 4
		// tag bytes, or 0.
		int a_rl = (rl == 0) ? 0 : rl - 4;

		System.out.println("  psMaxAllocSize = "+(a_rl == 4076));

		System.out.println("  psBlkMgrAlloc = "+PsBT.psBlkMgrAlloc(ctx, res_size, p_offset));

		StoredPage page = ctx._page;
		int O = p_offset[0];
		int k = page.readUnsignedShortAsInt(O);
		boolean valid_tag = (k & 1) != 0 && (k & 0xfffe) >= 8 && (k & 0xfffe) - 4 <= 4080
				&& page.readUnsignedShortAsInt(O + (k & 0xfffe) - 2) == k;

		k = page.readUnsignedShortAsInt(O);

		System.out.println("  psBlkMgrGAllocSize = "+(alloc_size <= (k & 0xfffe) - 4));

		page = ctx._page;
		O = p_offset[0];
		k = page.readUnsignedShortAsInt(O);
		valid_tag = (k & 1) != 0 && (k & 0xfffe) >= 8 && (k & 0xfffe) - 4 <= 4080
				&& page.readUnsignedShortAsInt(O + (k & 0xfffe) - 2) == k;

		System.out.println("  psBlkMgrGetData = "+(O + 2 == 3092));

		System.out.println("  psBlkMgrFree = "+PsBT.psBlkMgrFree(ctx, p_offset[0], result));

		psPageWriteUnlock(P);
		psPageCheckpoint(p_fc, true);
		psPageClose();
		Support._memmgr.freeUlPsBlkMgrCtx(ctx);
	}



	//##########################################################################
	/** Alternative Block Manager Test
	*	This interface functions at the persistent (application) level.
	*/
	public void psBlkTest() {
		PsInit p_ca = new PsInit();
		PsBase.Ul_Ps_Blk_Desc[]  p_blk = new PsBase.Ul_Ps_Blk_Desc[4];
		Object[]  p_blk_buffer = new Object[4];

		byte[] out  = new byte[] {'H','E','L','L','O',' ','T','H','E','R','E',
								 'H','E','L','L','O','_','T','H','E',
								 'R','E','H','E','L','L','O',' ',
								 'T','H','E','R','E',
								 'H','E','L','L','O',' ',
								 'T','H','E','R','E',
								 'H','E','L','L','O','_','T','H','E',
								 'R','E','H','E','L','L','O',' ',
								 'T','H','E','R','E','H','E','L','L',
								 'O',' ','T','H','E','R','E','H','E',
								 'L','L','O','_','T','H','E','R','E'
								};
		StoredPage s = dbgCreateStoredPage(out);
		StoredPage s2 = dbgCreateStoredPage(new byte[out.length]);
		int size = 0;

		// A separate PsBlk instance is used, so this test has its own buffer cache and counters.
		PsBlk p = new PsBlk();

		boolean ok  = true;

		p_ca._filename    = "ulstor2.udb";
		p_ca._cachesize   = 0;
		p_ca._reservesize = 0;
		p_ca._pagesize    = 0;
		p_ca._localfile   = true;
		p_ca._db = PsFile.getUlDatabase();

		for (int x = 0; x < p_blk.length; x++) {
			p_blk[x] = new PsBase.Ul_Ps_Blk_Desc();
		}

		// If no store exists, one is created with root 125, checkpointed with close, closed and
		// reopened, so the root check below sees the saved value.
		if (!p.psBlkOpen(p_ca, null)){
			p.psBlkCreate(p_ca);
			p.psBlkSetRootHandle(125);
			p.psBlkCheckpoint(true, false);
			p.psBlkClose();

			p.psBlkOpen(p_ca, null);
		}

		ok = (p.psBlkGetRootHandle() == 125);

		p_blk[0]._id   = 0;
		p_blk[1]._id   = 0;
		p_blk[2]._id   = 0;
		p_blk[3]._id   = 0;

		p_blk[0]._type =  PS_BT_TABLE_MAP;

		// Requests the largest block the size limit permits, less 4 bytes.
		p_blk_buffer[0] = p.psBlkAlloc(p.psBlkGetAllocSizeLimit() - 4, p_blk[0]);

		ok = (p_blk_buffer[0] != null);

		((Persistent)p_blk_buffer[0]).persistentRead(s, 0, s.length(), 1000);
		p.psBlkWriteUnlock(p_blk[0], p_blk_buffer[0]);

		p_blk_buffer[0] = p.psBlkReadLock(p_blk[0]);

		ok = (p_blk_buffer[0] != null);

		((Persistent)p_blk_buffer[0]).persistentWrite(s2, 0, s2.length(), 1000);

		for (int z = 0; z < s.length(); z++){
			boolean same = s.readByte(z) == s2.readByte(z);
			new StringBuffer("Block Test (8.").append(z).append(")").toString();
		}

		p.psBlkReadUnlock(p_blk[0]);

		// The checkpoint writes the dirty buffer back before the block is freed.
		p.psBlkCheckpoint(false, false);

		p.psBlkFree(p_blk[0]);

		p_blk[0]._type = PS_BT_ROW;
		p_blk_buffer[0] = p.psBlkAlloc(p.psBlkGetAllocSizeLimit() - 32 - 2 - 4, p_blk[0]);

		ok = (p_blk_buffer[0] != null);

		p.psBlkWriteUnlock(p_blk[0], p_blk_buffer[0]);

		p_blk[1]._type = PS_BT_ROW;

		p_blk_buffer[1] = p.psBlkAlloc(32, p_blk[1]);

		ok = (p_blk_buffer[1] != null);

		p.psBlkWriteUnlock(p_blk[1], p_blk_buffer[1]);

		p.psBlkFree(p_blk[0]);
		p.psBlkFree(p_blk[1]);

		p_blk[0]._type = PS_BT_STORE_ROOT;
		p_blk[1]._type = PS_BT_TABLE_MAP;
		p_blk[2]._type = PS_BT_TABLE_MAP_PAGE;
		p_blk[3]._type = PS_BT_ROW;

		for (int x = 0; x < 4; x++) {
			// Block 1 gets 1540 bytes, block 2 gets 1284 and the others 100, exercising the
			// different buffer slices.
			p_blk_buffer[x] = p.psBlkAlloc(x == 1 ? 1540 : x == 2 ? 1284 : 100, p_blk[x]);

			ok = (p_blk_buffer[x] != null);
		}

		for (int x = 0; x < 4; x++) {
			p.psBlkWriteUnlock(p_blk[x], p_blk_buffer[x]);
			p.psBlkFree(p_blk[x]);
		}

		for (int x = 0; x < 4; x++) {
			p_blk_buffer[x] = p.psBlkAlloc(x == 1 ? 1540 : x == 2 ? 1284 : 100, p_blk[x]);

			ok = (p_blk_buffer[x] != null);

			p.psBlkWriteUnlock(p_blk[x], p_blk_buffer[x]);

			p_blk_buffer[x] = p.psBlkReadLock(p_blk[x]);

			ok = (p_blk_buffer[x] != null);
		}

		for (int x = 0; x < 4; x++) {
			p.psBlkReadUnlock(p_blk[x]);
			p.psBlkFree(p_blk[x]);
		}

		p.psBlkCheckpoint(false, false);

		/* Defrag tests */
		p_blk[0]._type = PS_BT_ROW;
		p_blk[1]._type = PS_BT_ROW;
		p_blk[2]._type = PS_BT_ROW;
		p_blk[3]._type = PS_BT_ROW;

		// Four row blocks of growing size are allocated and each defragmented right after its
		// write unlock.
		for (int x = 0; x < 4; x++) {
			switch (x) {
			case 0: size = 32; break;
			case 1: size = 48; break;
			case 2: size = 84; break;
			case 3: size = 92; break;
			default: break;
			}

			p_blk_buffer[x] = p.psBlkAlloc(size, p_blk[x]);

			ok = (p_blk_buffer[x] != null);

			p.psBlkWriteUnlock(p_blk[x], p_blk_buffer[x]);

			int handle = p_blk[x]._handle;
			p.psBlkDefrag(p_blk[x]);
			new StringBuffer("Block Test - DF (23.").append(x).append(")").toString();

			if (x == 1) {
				// Block 0 is freed once block 1 exists, leaving free space for the later defrag
				// calls.
				p.psBlkFree(p_blk[0]);
			}
		}

		// Each block is defragmented again, its handle compared with the new one, and then freed.
		int handle = p_blk[1]._handle;
		p.psBlkDefrag(p_blk[1]);
		boolean moved_down = handle < p_blk[1]._handle;
		p.psBlkFree(p_blk[1]);

		handle = p_blk[2]._handle;
		p.psBlkDefrag(p_blk[2]);
		moved_down = handle < p_blk[2]._handle;
		p.psBlkFree(p_blk[2]);

		handle = p_blk[3]._handle;
		p.psBlkDefrag(p_blk[3]);
		moved_down = handle < p_blk[3]._handle;
		p.psBlkFree(p_blk[3]);

		p.psBlkCheckpoint(false, false);
		// The last checkpoint closes the store; psBlkClose then releases the buffers.
		p.psBlkCheckpoint(true, false);

		p.psBlkClose();

		ok = !p.psGetCriticalError();

	}

	//##########################################################################

	public String printTestDefragResults() {
		// Builds a two-line text of the defrag counters, which are per instance.
		String rc = "";

		rc += "  [DefragConsideredMoves:" + DefragConsideredMoves +
			"] [DefragOnPageMoves:" + DefragOnPageMoves + "]\n";

		rc += "  [DefragOffPageMoves:" + DefragOffPageMoves +
			"] [DefragOffPageRejects:" + DefragOffPageRejects +
			"] [DefragOffPageSearchFailures:" + DefragOffPageSearchFailures + "]";

		return rc;
	}

	/**
	 * Accepts every handle.
	 */
	public boolean isValidHandle(int adr) {
		return true;
	}


	/** Return a range for the Block Type
	 *
	 *	Returns the starting buffer index and stores the limit index in limit[0].
	**/
	private short bufferGetRange(PsBase.Ul_Ps_Blk_Desc blk_desc, short[] limit){
		short start = 0;


		// Slices: store root 0, table definition 1, table map 2 to 4, map page 5 to 8, index root
		// 9 to 14, index page 15 to 78 (8 groups of 8), row 79 to 81, GPD list 82, blob 83 to 84.
		// Together they cover all 85 slots.
		switch(blk_desc._type){
			case PS_BT_STORE_ROOT:
				start = 0;
				limit[0] = 1;
				break;
			case PS_BT_TABLE_DEFN:
				start = 1;
				limit[0] = 1;
				break;
			case PS_BT_TABLE_MAP:
				start = 2;
				limit[0] = 3;
				break;
			case PS_BT_TABLE_MAP_PAGE:
				start = 5;
				limit[0] = 4;
				break;
			case PS_BT_INDEX_ROOT:
				start = 9;
				limit[0] = 6;
				break;
			case PS_BT_INDEX_PAGE:
				{
					// Hash the handle into one of 8 groups of 8 index page buffers
					int H = blk_desc._handle;
					// Example: handle 0x12345 gives tmp 0x12344, then 0x12344 ^ 0x123 = 0x12267, &
					// 7 = 7, times 8 = 56. That is slots 71 to 78.
					int tmp_hash = H ^ (H >> 16);
					// & 0x7 keeps the group in 0 to 7 even for negative handles, so the slice
					// stays within 15 to 78.
					short start_pte = (short)(((tmp_hash ^ (tmp_hash >> 8)) & 0x7) << 3);
					PS_LOG("BufferGetRangeIndexGroup=" + BufferIdxPageGroupRefCount[start_pte/8]++ + " ");
					start = (short)(start_pte + 15);
					limit[0] = 8;
					break;
				}
			case PS_BT_ROW:
				start = 79;
				limit[0] = 3;
				break;
			case PS_BT_GPD_LIST:
				start = 82;
				limit[0] = 1;
				break;
			case PS_BT_BLOB:
				start = 83;
				limit[0] = 2;
				break;
			default:
				// An empty range (start 0, end 0) makes every slot loop skip at once.
				start = 0;
				limit[0] = 0;
				break;
		}

		// limit holds a count until here; it is turned into an exclusive end index.
		limit[0] += start;

		return start;
	}

	/** Create objects for new descriptor
	**/
	private Object createObj(short type, int size) {
		Object o = null;

		try {
			// A size of -1 means the size is not known yet, so the object is built with zero
			// capacity. Example: a store root of size 52 gets (52 - 12) / 4 = 10.
			switch(type){
			case PS_BT_STORE_ROOT:     o = new UlDbStoreRoot  ((size==-1)?0:((size - 12)/4)); break;
			case PS_BT_TABLE_DEFN:     o = new UlDbTableDefn  ((size==-1)?0:((size - 8)/4)-5); break;
			case PS_BT_TABLE_MAP:      o = new MapRoot     (); break;
			case PS_BT_TABLE_MAP_PAGE: o = new MapPage     (); break;
			case PS_BT_INDEX_ROOT:     o = new UlIndex.IndexRoot   (); break;
			case PS_BT_INDEX_PAGE:     o = new UlIndex.IndexPage   (); break;
			case PS_BT_ROW:            o = new StoredRow    (size==-1?0:size); break;
			case PS_BT_GPD_LIST:       o = new GpdList        (size==-1?0:size); break;
			case PS_BT_BLOB:           o = new UlBlob.Chunk(size==-1?0:(size - 12)); break;
			default: break;
			}
		} catch (OutOfMemoryError e) {
			// Running out of memory yields null, which callers treat as a failed buffer.
			o = null;
		}

		return o;
	}

	//==========================================================================
	//## Key Block Manager I/O
	//==========================================================================

	/**
	* Find a LRU buffer.  '0' size will return any LRU buffer.
	* pD[0] returns a buffer that has to be written back before reuse.
	**/
	private Ul_Block_Buffer bufferFindLRU(PsBase.Ul_Ps_Blk_Desc blk_desc, int size, Ul_Block_Buffer[] pD) {
		short[] limit = new short[1];
		short[] hit_limit = new short[1];
		int H = blk_desc._handle;

		/* Check for direct hits first */
		Ul_Block_Buffer _bufs = null;
		// Direct-hit check for this handle within the type's slice.
		for (short start = bufferGetRange(blk_desc, hit_limit); start < hit_limit[0]; start++) {
			Ul_Block_Buffer B = _block_buffer[start];

			if ((B._blk_desc != null) &&
			    (B._blk_desc._handle == H)) {
				_bufs = B;
				break;
			}
		}

		pD[0] = null;

		short start = bufferGetRange(blk_desc, limit);
		short end = limit[0];

		/* Oldest unlocked buffer of the type that has room */
		Ul_Block_Buffer _buf = null;
		// The candidate must be unlocked and, unless size is 0, allocated with at least size
		// bytes. The smallest stamp wins, and ties keep the earlier slot.
		for (short i = start; i < end; i++) {
			Ul_Block_Buffer B = _block_buffer[i];

			if ((!B.BUF_IS_LOCKED()) &&
			    ((size == 0) ||
				 (B.BUF_IS_ALLOCATED() && (B._size >= size))) &&
			    ((_buf == null) ||
				 (B._last_use_time < _buf._last_use_time))) {
				_buf = B;
			}
		}

		// No slot of the type has room, so the fallback below applies.
		if (_buf == null) {

			/* Oldest unlocked buffer of the type regardless of room */
			Ul_Block_Buffer _old = null;
			end = limit[0];
			// The oldest unlocked slot of the type, ignoring size; it may be reported through pD.
			for (short i = start; i < end; i++) {
				Ul_Block_Buffer B = _block_buffer[i];

				if ((!B.BUF_IS_LOCKED()) &&
				    ((_old == null) ||
					 (B._last_use_time < _old._last_use_time))) {
					_old = B;
				}
			}

			/* Index pages may also use the whole index page buffer area */
			int shared_start;
			int shared_count;
			// Only index pages may borrow from the whole index page area (slots 15 to 78); every
			// other type gets null here.
			switch(blk_desc._type){
			case PS_BT_INDEX_PAGE:
				shared_start = 15;
				shared_count = 64;
				break;

			default:
				shared_start = -1;
				shared_count = 0;
				break;
			}

			limit[0] = (short)(shared_start + shared_count);

			if (shared_start == -1)
				return null;

			end = limit[0];
			Ul_Block_Buffer _shared = null;
			for (short i = (short)shared_start; i < end; i++) {
				Ul_Block_Buffer B = _block_buffer[i];

				if ((!B.BUF_IS_LOCKED()) &&
				    ((size == 0) ||
					 (B.BUF_IS_ALLOCATED() && (B._size >= size))) &&
				    ((_shared == null) ||
					 (B._last_use_time < _shared._last_use_time))) {
					_shared = B;
				}
			}

			if (_shared == null) {
				return null;
			}

			_buf = _shared;

			// A borrowed slot is returned, and the group's oldest slot is reported in pD for
			// write-back if it still holds a block (nonzero handle).
			if (_old != null && _old._blk_desc._handle != 0) {
				pD[0] = _old;
			}

			return _buf;
		}

		return _buf;
	}

	/** Finish a buffer.  Writes a dirty buffer back to its page; mode 1
	*	detaches the buffer from its block, mode 2 also drops its data.
	**/
	private boolean bufferFinish(Ul_Block_Buffer p_D, short mode) {
		boolean result = false;

		// A null buffer counts as finished, so callers can pass pD[0] without a check.
		if (p_D == null) {
			result = true;
		} else {

			// Only allocated buffers own data that may need writing back.
			if (p_D.BUF_IS_ALLOCATED()) {
				if (p_D.BUF_IS_DIRTY()) {
					BufferWriteBacks[p_D._blk_desc._type]++;

					// Row and blob data are encrypted in place with the handle before the write,
					// so the page holds encrypted bytes.
					if (p_D._blk_desc._type == PS_BT_ROW) {
						if (_cipher != null) {
							byte[] out = ((StoredRow)p_D._data).getBytes();
							_cipher.encrypt(out, p_D._blk_desc._handle);
							((StoredRow)p_D._data).putBytes(out);
						}
					} else if (p_D._blk_desc._type == PS_BT_BLOB && _cipher != null) {
						byte[] out = ((UlBlob.Chunk)p_D._data).getBytes();
						_cipher.encrypt(out, p_D._blk_desc._handle);
						((UlBlob.Chunk)p_D._data).setBytes(out);
					}

					int H2 = p_D._blk_desc._handle;
					Persistent obj = (Persistent)p_D._data;
					boolean success = false;

					int P2 = H2 >> _page_offset_bits;
					int O2 = H2 & _page_offset_mask;
					StoredPage p_page = psPageWriteLock(P2, null);
					if (p_page != null) {
						/* Boundary tag sanity check */
						int tag = p_page.readUnsignedShortAsInt(O2);
						boolean valid_tag = (tag & 1) != 0 && (tag & 0xfffe) >= 8
								&& (tag & 0xfffe) - 4 <= 4080
								&& p_page.readUnsignedShortAsInt(O2 + (tag & 0xfffe) - 2) == tag;

						// The data goes 2 bytes past the offset, after the leading boundary tag.
						psPageWrite(O2 + 2, obj);
						if (psPageWriteUnlock(P2)) {
							success = true;
						}
					}

					// On a failed write the buffer stays dirty and attached, and false is
					// returned.
					if (!success) return result;

					// & 0x7f clears only the dirty bit.
					p_D._state &= 0x7f;

					// Mode 0 keeps the buffer in use, so the data is decrypted again for callers.
					// Modes 1 and 2 leave it encrypted because the buffer is detached.
					if (mode == 0) {
						/* The buffer stays in use - restore the plain data */
						BufferLoads[p_D._blk_desc._type]++;

						if (p_D._blk_desc._type == PS_BT_ROW) {
							if (_cipher != null) {
								byte[] out = ((StoredRow)p_D._data).getBytes();
								_cipher.decrypt(out, p_D._blk_desc._handle);
								((StoredRow)p_D._data).putBytes(out);
							}
						} else if (p_D._blk_desc._type == PS_BT_BLOB && _cipher != null) {
							byte[] out = ((UlBlob.Chunk)p_D._data).getBytes();
							_cipher.decrypt(out, p_D._blk_desc._handle);
							((UlBlob.Chunk)p_D._data).setBytes(out);
						}
					}
				}

				// Mode 1 zeroes the handle so lookups miss this slot. Mode 2 also drops the object
				// and clears the allocated bit.
				switch (mode) {
				case 1:
					p_D._blk_desc._handle = 0;
					break;
				case 2:
					p_D._data = null;
					p_D._state &= ~BUF_BIT_ALLOCATED;
					p_D._blk_desc._handle = 0;
					break;
				default:
					break;
				}
			} else if (!BUF_CACHE_ALLOCATED_BUFFERS &&
			           (p_D._blk_desc._handle != 0)) {
				if (!psPageReadUnlock(p_D._blk_desc._handle >> _page_offset_bits)) {
					return result;
				}

				p_D._blk_desc._handle = 0;
			}

			result = true;
		}

		return result;
	}

	/** Attach a block to a buffer.  The buffer's previous block is written back.
	*	mode 0 reads the block, mode 1 prepares a new block, mode 2 keeps the
	*	page read locked.
	**/
	private Ul_Block_Buffer bufferAttach(PsBase.Ul_Ps_Blk_Desc blk_desc, short mode, int size) {
		Ul_Block_Buffer[] _bufs = {null};

		int H = blk_desc._handle;

		// Size 0 accepts any unlocked slot of the type.
		Ul_Block_Buffer _buf = bufferFindLRU(blk_desc, 0, _bufs);

		// The slot's previous block is flushed and detached first; mode 2 also drops its object.
		if (_buf == null || !bufferFinish(_buf, mode == 2 ? (short)2 : (short)1)) {
			_buf = null;
		} else {
			int P = H >> _page_offset_bits;
			int O = H & _page_offset_mask;

			StoredPage p_page = psPageReadLock(P);
			if (p_page == null) {
				_buf = null;
			} else {
				/* Boundary tag sanity check */
				int tag = p_page.readUnsignedShortAsInt(O);
				boolean valid_tag = (tag & 1) != 0 && (tag & 0xfffe) >= 8
						&& (tag & 0xfffe) - 4 <= 4080
						&& p_page.readUnsignedShortAsInt(O + (tag & 0xfffe) - 2) == tag;

				/* Get the size of block data */
				int a = p_page.readUnsignedShortAsInt(O);
				// Payload size is the tag's size field less the 4 tag bytes. For example, tag
				// 0x03ED has size 0x3EC = 1004, giving 1000.
				int a_hs = (a & 0xfffe) - 4;

				switch(mode) {
				case 0:
				case 1:
					{
						Persistent obj = (Persistent)_buf._data;
						// size -1 reads existing content from the page. Any other size builds or
						// reinitialises an empty object for a new block.
						if (size == -1) {
							/* Read the block contents from the page */
							tag = p_page.readUnsignedShortAsInt(O);
							valid_tag = (tag & 1) != 0 && (tag & 0xfffe) >= 8
									&& (tag & 0xfffe) - 4 <= 4080
									&& p_page.readUnsignedShortAsInt(O + (tag & 0xfffe) - 2) == tag;

							if (obj == null) {
								obj = (Persistent)createObj(blk_desc._type, a_hs);
							}
							if (obj != null) {
								switch (blk_desc._type) {
								case PS_BT_STORE_ROOT:
								case PS_BT_TABLE_DEFN:
								case PS_BT_ROW:
								case PS_BT_GPD_LIST:
								case PS_BT_BLOB:
									obj.persistentInitialize(a_hs);
									break;
								default:
									break;
								}
								obj.persistentRead(p_page, O + 2, a_hs, 0);
							}
						} else {
							if (obj == null) {
								obj = (Persistent)createObj(blk_desc._type, size);
							} else {
								obj.persistentInitialize(size);
							}
						}
						_buf._data = obj;

						// The slot is not yet allocated or too small. If an object exists it is
						// kept and the slot's size updated. Otherwise the page lock is dropped, a
						// slot with room is found and flushed with the pD victim, the page
						// relocked and, except in mode 1, the object rebuilt.
						if (!_buf.BUF_IS_ALLOCATED() ||
						   (_buf._size < a_hs)) {
							if (_buf._data == null) {
								/* No data object - look for a buffer that has room */
								if (!psPageReadUnlock(P)) {
									return null;
								}

								_buf = bufferFindLRU(blk_desc, a_hs, _bufs);
								if (_buf == null) {
									return _buf;
								}

								if (!bufferFinish(_buf, (short)1)) {
									return null;
								}

								// _bufs is never null here. bufferFinish accepts a null _bufs[0],
								// so this succeeds when no victim was reported.
								if (_bufs != null && !bufferFinish(_bufs[0], (short)1)) {
									return null;
								}

								p_page = psPageReadLock(P);
								if (p_page == null) {
									return null;
								}

								if (mode != 1) {
									obj = (Persistent)_buf._data;
									if (size == -1) {
										tag = p_page.readUnsignedShortAsInt(O);
										valid_tag = (tag & 1) != 0 && (tag & 0xfffe) >= 8
												&& (tag & 0xfffe) - 4 <= 4080
												&& p_page.readUnsignedShortAsInt(O + (tag & 0xfffe) - 2) == tag;

										if (obj == null) {
											obj = (Persistent)createObj(blk_desc._type, a_hs);
										}
										if (obj != null) {
											switch (blk_desc._type) {
											case PS_BT_STORE_ROOT:
											case PS_BT_TABLE_DEFN:
											case PS_BT_ROW:
											case PS_BT_GPD_LIST:
											case PS_BT_BLOB:
												obj.persistentInitialize(a_hs);
												break;
											default:
												break;
											}
											obj.persistentRead(p_page, O + 2, a_hs, 0);
										}
									} else {
										if (obj == null) {
											obj = (Persistent)createObj(blk_desc._type, size);
										} else {
											obj.persistentInitialize(size);
										}
									}
									_buf._data = obj;
								}
							} else {
								_buf._size = a_hs;
								_buf._state |= BUF_BIT_ALLOCATED;
							}
						}

						// Modes 0 and 1 always release the page read lock before returning.
						if (!psPageReadUnlock(P)) {
							return null;
						}

						break;
					}
				case 2:
					/* The page stays read locked until the buffer is finished */
					if (!BUF_CACHE_ALLOCATED_BUFFERS) {

						Persistent obj = (Persistent)_buf._data;
						if (size == -1) {
							tag = p_page.readUnsignedShortAsInt(O);
							valid_tag = (tag & 1) != 0 && (tag & 0xfffe) >= 8
									&& (tag & 0xfffe) - 4 <= 4080
									&& p_page.readUnsignedShortAsInt(O + (tag & 0xfffe) - 2) == tag;

							if (obj == null) {
								obj = (Persistent)createObj(blk_desc._type, a_hs);
							}
							if (obj != null) {
								switch (blk_desc._type) {
								case PS_BT_STORE_ROOT:
								case PS_BT_TABLE_DEFN:
								case PS_BT_ROW:
								case PS_BT_GPD_LIST:
								case PS_BT_BLOB:
									obj.persistentInitialize(a_hs);
									break;
								default:
									break;
								}
								obj.persistentRead(p_page, O + 2, a_hs, 0);
							}
						} else {
							if (obj == null) {
								obj = (Persistent)createObj(blk_desc._type, size);
							} else {
								obj.persistentInitialize(size);
							}
						}
						_buf._data = obj;
						_buf._size = a_hs;
					}
					break;
				default:
					break;
				}

				// Copying the descriptor gives the slot this handle, so later lookups hit it.
				_buf._blk_desc.copy(blk_desc);

				// Loaded row and blob data is encrypted on the page, so mode 0 decrypts it for
				// readers.
				if (mode == 0) {	// Read Content
					BufferLoads[_buf._blk_desc._type]++;

					if (_buf._blk_desc._type == PS_BT_ROW) {
						if (_cipher != null) {
							byte[] out = ((StoredRow)_buf._data).getBytes();
							_cipher.decrypt(out, _buf._blk_desc._handle);
							((StoredRow)_buf._data).putBytes(out);
						}
					} else if (_buf._blk_desc._type == PS_BT_BLOB && _cipher != null) {
						byte[] out = ((UlBlob.Chunk)_buf._data).getBytes();
						_cipher.decrypt(out, _buf._blk_desc._handle);
						((UlBlob.Chunk)_buf._data).setBytes(out);
					}
				}
			}
		}

		return _buf;
	}


	//==========================================================================
	//## Block Buffer
	//==========================================================================

	public static class Ul_Block_Buffer {
		/** Block Descriptor
		**/
		PsBase.Ul_Ps_Blk_Desc _blk_desc = new PsBase.Ul_Ps_Blk_Desc();

		/**
		 * Decoded block object, created by createObj for the block type.
		 */
		Object _data = null;

		/**
		 * Payload capacity in bytes, compared against requested sizes in bufferFindLRU.
		 */
		int  _size;

		/** State flags: dirty, write locked, allocated, read locks
		**/
		byte _state;

		/** Use Time Stamp
		**/
		int   _last_use_time;

		/**
		 * Nested write lock depth; psBlkWriteUnlock marks the buffer dirty when the depth is 1.
		 */
		byte _num_write_locks;

		/** Check for dirty block */
		public boolean BUF_IS_DIRTY(){
			return ((_state & BUF_BIT_DIRTY) == 0)?false:true; }
		/** Check for write lock */
		public boolean BUF_IS_WRITE_LOCKED(){
			return ((_state & BUF_BIT_WRITE_LOCKED) == 0)?false:true; }
		/** Check for allocated flag */
		public boolean BUF_IS_ALLOCATED(){
			return ((_state & BUF_BIT_ALLOCATED) == 0)?false:true; }
		/** Check for read lock */
		public boolean BUF_IS_READ_LOCKED(){
			// Any of bits 0 to 2 counts as read locked.
			return ((_state & BUF_MASK_READ_LOCKS) <= 0)?false:true; }
		/** Check for any lock */
		public boolean BUF_IS_LOCKED(){
			// Either read lock bits or the write lock bit keep the slot from being reused.
			return ((_state & (BUF_MASK_READ_LOCKS |
			                   BUF_BIT_WRITE_LOCKED )) == 0)?false:true; }
	}

	//==========================================================================
	//# Callback Interface for Page Manager
	//==========================================================================
	private final class PageForAllocCallback implements PsPage.ScanCallback {
		private int _context;

		public int callback(Object ctx, int page, int p) {
			// The context is the requested size, boxed by findPageForAlloc.
			int alloc_rw = (Integer)ctx;
			int rc = 1;

			// Reads the page's free-room value at p through the database.
			int rl = PsBlk.this._db.readIntAsShort1(p) & 0xFFFF;

			int a_rl = (rl == 0) ? 0 : rl - 4;

			// Example: a value of 104 leaves 100 usable bytes after the tags, so a 100-byte
			// request fits and the page is recorded.
			if (alloc_rw <= a_rl) {
				/* Open slot found */
				_context = page;
			} else {
				/* keep searching */
				rc = 256;
			}

			return rc;
		}

		public int callback(Object ctx, PsPage.Ul_Cached_Pte b) {
			return 32769;
		}

		public int getContext(){
			return _context;
		}

		PageForAllocCallback() {}
	}

	/**
	 * Scan state shared with OffPageDefragCallback: the size and page limit go in, and the found
	 * page comes out.
	 */
	private static class Ul_Dfc {
		int _page_nbr = 0;
		int _limit_page_nbr = 0;
		int _alloc_size = 0;

		public Ul_Dfc() {}
	}

	private final class OffPageDefragCallback implements PsPage.ScanCallback {
		public int callback(Object obj, int page, int p) {
			Ul_Dfc dcf = (Ul_Dfc)obj;
			int alloc_rw = dcf._alloc_size;

			int rl = PsBlk.this._db.readIntAsShort1(p) & 0xFFFF;

			int a_rl = (rl == 0) ? 0 : rl - 4;

			// The room check comes first, so a page at or past the limit is still taken if it
			// fits.
			if (alloc_rw <= a_rl) {
				/* Open slot found */
				dcf._page_nbr = page;
				return 1;
			}
			// Beyond the lower half, 2 stops the scan; doOffPageDefrag counts that as a search
			// failure but still returns true.
			if (page > dcf._limit_page_nbr) {
				/* Beyond the lower half of the store */
				return 2;
			}

			/* keep searching */
			return 256;
		}

		public int callback(Object a, PsPage.Ul_Cached_Pte b) {
			return 32769;
		}

		/**
		 * doOffPageDefrag reads the found page from the Ul_Dfc context, not from this value.
		 */
		public int getContext(){
			return -1;
		}

		OffPageDefragCallback() {}
	}

}
