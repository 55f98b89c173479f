package welredex.ultralite.runtime;

/**
 *  
 * Ultralite Persistent Storage (PS) B-Tree block manager.
 * 
 * Links between chunks within a page are stored as 16-bit page offsets.
 *
 * Page layout:
 *   0  - size of the largest free chunk
 *   2  - offset at which the free-chunk search starts
 *   4  - reserved
 *   6  - head of the circular free list (tag, next, previous, tag)
 *   14 - first chunk
 * Every chunk carries a 2-byte header tag and a 2-byte footer tag holding its size; bit 0 is set
 * when the chunk is allocated. A listed free chunk keeps its next free offset at +2 and its
 * previous free offset at +4.
 * 
 */

public class PsBT 
{
    static final short OFFSET_RESERVED             = 4; // offset of the reserved header field
    /**
     * The 14-byte header (ticket words, reserved field, 8-byte list head) plus the 2-byte end tag,
     * so a 4096-byte page leaves 4096 - 16 = 4080 bytes for the first chunk.
     */
    public static final short PS_BLKMGR_PAGE_OVERHEAD = 16;
    
    /* Allocator Structures */

    public static class Ul_Bt_Page_Header
    {
        /**
         * Holds the value read when the object is built; later writes to the page do not update
         * it.
         */
        int _reserved;
        
        public Ul_Bt_Page_Header( PsBase.Ul_Ps_BlkMgr_Context ps_bt_mgr_context )
        {
            _reserved = ps_bt_mgr_context._page.readUnsignedShortAsInt( OFFSET_RESERVED );
        }
    };

    /*********************************************************************************************************************
     * This function is used by a manager to initialize itself on a given page.  This function sets up the 'free space
     * ticket' for the manager, the free list head and a single free chunk covering the rest of the page.
     ********************************************************************************************************************/

    public static void psBlkMgrInitPage(PsBase.Ul_Ps_BlkMgr_Context _ps_blk_mgr_context, int page_size) {
        
        // The list head is a permanent node of the circular free list, so once no chunk is listed
        // its next and previous links point back to 6.
        int list_head_offset = 6;
        int list_head_size = 8;
        // Tag 1 is size 0 with the allocated bit set. The list head and the end tag are never
        // merged into a chunk, and psBlkMgrFree and psBlkMgrQueryDefrag recognise them by the
        // exact value 1.
        int allocated_tag = 1;

        /* The first chunk starts right after the free list head */

        int first_chunk_offset = list_head_offset + list_head_size;

        /* Calculate the size of the free space ticket (the page ends with a 2-byte end tag) */ 

        int free_space_ticket_size = page_size - first_chunk_offset - 2;

        /* Initialize the 'free space ticket' for this chain. */
        
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(0, (short) free_space_ticket_size);
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(2, (short) first_chunk_offset);

        // The ticket packs the largest free size in the upper 16 bits and the search start in the
        // lower 16; a 4096-byte page gives 4080 << 16 | 14 = 0x0FF0000E.
        int page_ticket_num = (free_space_ticket_size << 16) & 0xffff0000;
        page_ticket_num |=  (first_chunk_offset & 0x0000ffff);

        _ps_blk_mgr_context._page_ticket = page_ticket_num;

        /* Now clear the reserved field of the page header. */
        {
            Ul_Bt_Page_Header   bt_page_header = new Ul_Bt_Page_Header(_ps_blk_mgr_context);

            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(OFFSET_RESERVED, (short) 0);
            
            bt_page_header._reserved = _ps_blk_mgr_context._page.readUnsignedShortAsInt(OFFSET_RESERVED);
        }

        /* Write the header and footer of the free list head, marked as allocated so it is never merged */
        
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(list_head_offset, (short) allocated_tag);
        // The footer is the last two bytes of the 8-byte head, at offset 12, so the first chunk's
        // previous-footer read at 14 - 2 finds tag 1.
        int list_head_footer_offset = list_head_offset + (list_head_size - 2);
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(list_head_footer_offset, (short) allocated_tag);

        /* Write the free block header and footer */

        btSetTags(_ps_blk_mgr_context, first_chunk_offset, free_space_ticket_size);

        /* Write the end tag of the page */

        int end_tag_offset = list_head_footer_offset + (2 + free_space_ticket_size);
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(end_tag_offset, (short) allocated_tag);

        /* Link the free block and the list head to each other */

        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(first_chunk_offset + 2, (short) list_head_offset);
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(first_chunk_offset + 2 + 2, (short) list_head_offset);
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(list_head_offset + 2, (short) first_chunk_offset);
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(list_head_offset + 2 + 2, (short) first_chunk_offset);
    }

    /*************************************************************************************************
     * Sets the header and footer tags of a chunk in a B-Tree page.
     ***********************************************************************************************/

    public static void btSetTags(PsBase.Ul_Ps_BlkMgr_Context _ps_blk_mgr_context, int tag_offset, int tags) {
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(tag_offset, (short) tags);                              /* Write the header */
        ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(tag_offset + ((tags & 0xfffe) - 2), (short) tags);      /* Write the footer */
    }

    /*********************************************************************************************************************
     *       Function:  PsBT.psBlkMgrGetMaxResultantAllocSize()
     *    Description:  Returns the data size that an allocation of the given size actually receives.
     ********************************************************************************************************************/

    public static int psBlkMgrGetMaxResultantAllocSize(int max_allocation_size) {
        /* Add the tag overhead and round up to a half word boundary */

        int max_resultant_size = max_allocation_size + 4 + 2 - 1 & ~1;

        /* If the size is smaller than the minimum alloction, return the minimum allocation */

        if (max_resultant_size < 8)
            max_resultant_size = 8;

        /* Return the data size (minus the tag overhead) */

        return max_resultant_size - 4;
    }

    /*********************************************************************************************************************
     * Returns the largest data size that can be allocated according to the given page ticket.
     ********************************************************************************************************************/

    public static int psBlkMgrGetMaxAllocSize(int page_ticket, UlDatabase db) {
        /* The largest free chunk size is kept in the upper half of the ticket. */

        int max_free_size = db.readIntAsShort1(page_ticket) & 0xffff;

        /* No free chunk means nothing can be allocated; otherwise subtract the tag overhead */

        int max_alloc_size;
        // Without this check an empty ticket would yield -4.
        if (max_free_size == 0) {
            max_alloc_size = 0;
        } else {
            // A largest free chunk of 4080 bytes allows at most 4076 data bytes.
            max_alloc_size = max_free_size - 4;
        }

        return max_alloc_size;
    }

    /*************************************************************************************************
     * Allocates a block from a BT chain.  Given a BT block manager context and an allocation size,
     * this function looks for a chunk in the free chain that is equal to or greater than the
     * allocation size.  If it finds one, the requested allocation is cut off the end of the chunk,
     * the allocation tags are written and the offset of the allocation is returned to the caller.
     * The whole chain is walked so that the size of the largest remaining free chunk can be
     * recorded in the ticket.
     ***********************************************************************************************/

    public static boolean psBlkMgrAlloc(PsBase.Ul_Ps_BlkMgr_Context _ps_blk_mgr_context, int request_size, int [] out_alloc_offset) {
        int max_available_size;
        int max_available_offset_ticket;
        // Request plus 4 tag bytes, rounded up to even (+ binds tighter than &), and at least 8 so
        // a freed chunk can hold both tags and both links: 10 gives 14, 0 gives 8.
        int required_size;
        int found_chunk_offset;
        int found_chunk_header_value;
        int next_chunk_offset;

        max_available_offset_ticket =
            ((PsPage) _ps_blk_mgr_context._write_fn)._db.readIntAsShort2(_ps_blk_mgr_context._page_ticket) & 0xffff;
        // Rebuilt over the whole chain, so after a successful allocation the ticket holds the
        // exact largest free size.
        max_available_size = 0;
        found_chunk_offset = 0;
        found_chunk_header_value = 0;

        /* Add the tag overhead and round up to a half word boundary */

        required_size = request_size + 4 + 2 - 1 & ~1;

        /* If the size is smaller than the minimum allocation size, slam the allocation size to the minimum allocation */

        if (required_size < 8)
            required_size = 8;

        /* Start the iteration at the chunk recorded in the ticket */

        next_chunk_offset = max_available_offset_ticket;

        /* Walk the entire chain */

        do {
            // The walk may pass the list head at 6, whose tag 1 masks to size 0, so it is never
            // chosen and never counted.
            int current_chunk_header_value = _ps_blk_mgr_context._page.readUnsignedShortAsInt(next_chunk_offset);

            /* The first chunk that is large enough is the one we use */

            if (found_chunk_offset == 0 && ((current_chunk_header_value & 0xfffe) >= required_size)) {
                // First fit. The chosen chunk is kept out of max_available_size; only its
                // remainder is counted below.
                found_chunk_offset = next_chunk_offset;
                found_chunk_header_value = current_chunk_header_value;
            }

            /* Every other chunk counts towards the largest remaining free size */

            else if ((current_chunk_header_value & 0xfffe) > max_available_size) {
                max_available_size = (current_chunk_header_value & 0xfffe);
            }

            /* The next free chunk is stored at an offset of two from the start of a chunk */

            next_chunk_offset = _ps_blk_mgr_context._page.readUnsignedShortAsInt(next_chunk_offset + 2);

            /* Repeat the process until we get to the beginning. */

        } while (next_chunk_offset != max_available_offset_ticket);

        /* If we found a suitable chunk, then split it off.  Otherwise, just bail out */

        if (found_chunk_offset != 0) {
            // Always even and never negative, since both sizes are even and the chunk passed the
            // size test.
            int remaining_size = (found_chunk_header_value & 0xfffe) - required_size;

            /* If what is left over is large enough to stand alone, the free chunk stays in the chain */

            if (remaining_size >= 8) {
                if (remaining_size > max_available_size) {
                    max_available_size = remaining_size;
                }

                // The split chunk still has space, so the next search starts there.
                next_chunk_offset = found_chunk_offset;
            }

            /* Otherwise we have to unlink the chunk from the chain */
            else {
                // After unlinking, the next search starts at the chunk's successor, which may be
                // the list head.
                next_chunk_offset = _ps_blk_mgr_context._page.readUnsignedShortAsInt(found_chunk_offset + 2);

                // A remainder of 2, 4 or 6 bytes cannot hold the links, so the chunk leaves the
                // list and the remainder stays behind as an unlisted free fragment that
                // psBlkMgrFree can still merge.
                int next_block_offset = _ps_blk_mgr_context._page.readUnsignedShortAsInt(found_chunk_offset + 2);
                int prev_block_offset = _ps_blk_mgr_context._page.readUnsignedShortAsInt(found_chunk_offset + 2 + 2);

                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(prev_block_offset + 2, (short) next_block_offset);
                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(next_block_offset + 2 + 2, (short) prev_block_offset);
            }

            /* The leftover stays at the front of the chunk; the allocation is taken from its end */

            if (remaining_size > 0) {
                // Cutting from the end keeps the remainder's header offset and list links in
                // place. A 4080-byte chunk at 14 and a 14-byte requirement leave 4066 bytes at 14
                // and an allocation at 4080 that ends on the end tag at 4094.
                btSetTags(_ps_blk_mgr_context, found_chunk_offset, remaining_size);
                found_chunk_offset += remaining_size;
            }

            /* The tags have the allocation flag set to show that the block is in use. */

            required_size |= 1;
            // Tag 14 | 1 = 15; btSetTags masks the flag off when placing the footer, at 4080 + 12
            // = 4092.
            btSetTags(_ps_blk_mgr_context, found_chunk_offset, required_size);

            /* Now update the ticket */

            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(0, (short) max_available_size);
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(2, (short) next_chunk_offset);

            /* Update the page ticket */

            int page_ticket = (max_available_size << 16) & 0xffff0000;
            page_ticket |= (next_chunk_offset & 0x0000ffff);

            // Page words 0 and 2 and this cached ticket carry the same two values and must stay in
            // step.
            _ps_blk_mgr_context._page_ticket = page_ticket;

            /* Return the page offset of the allocation (which points at its header tag). */

            out_alloc_offset[0] = found_chunk_offset;
            return true;
        } else {
            // When no chunk is large enough nothing is written and the ticket is left unchanged.
            return false;
        }
    }

    /*************************************************************************************************
     * Frees an allocation.  It takes a BT block manager context, a block offset, and an out flag
     * that is set when the page has become entirely free.  The freed chunk is merged with free
     * neighbours on either side.
     ***********************************************************************************************/

    public static boolean psBlkMgrFree(PsBase.Ul_Ps_BlkMgr_Context _ps_blk_mgr_context, int alloc_offset, boolean [] out_page_empty) {
        // alloc_offset must be a header offset returned by psBlkMgrAlloc. The list head footer and
        // the end tag bound every chunk, so the tags just before and just after it always exist.
        int prev_free_size;
        int curr_free_size;
        int next_free_size;
        int next_header_offset;
        int max_available_size;
        int max_available_offset_ticket;

        // Freeing cannot shrink the largest chunk, so this size is only ever raised here.
        max_available_size = ((PsPage) _ps_blk_mgr_context._write_fn)._db.readIntAsShort1(_ps_blk_mgr_context._page_ticket) & 0xffff;
        max_available_offset_ticket =
            ((PsPage) _ps_blk_mgr_context._write_fn)._db.readIntAsShort2(_ps_blk_mgr_context._page_ticket) & 0xffff;

        /* Read the footer of the previous chunk */

        prev_free_size = _ps_blk_mgr_context._page.readUnsignedShortAsInt(alloc_offset - 2);

        /* Set up the curr_free_size to be the size of the current chunk */

        curr_free_size = _ps_blk_mgr_context._page.readUnsignedShortAsInt(alloc_offset) & 0xfffe;
        next_header_offset = alloc_offset + curr_free_size;

        /* Read the header of the next chunk */

        next_free_size = _ps_blk_mgr_context._page.readUnsignedShortAsInt(next_header_offset);

        /* If the previous block is free, add the new block size to it.  alloc_offset is moved to point to
         * the header of the merged block.
         */

        if ((prev_free_size & 0x1) == 0) {
            // The merge tests bit 0 alone, so unlisted fragments of 2 to 6 bytes are absorbed too;
            // the merged chunk then starts at the previous chunk's header.
            alloc_offset -= (prev_free_size & 0xfffe);
            curr_free_size += (prev_free_size & 0xfffe);
        }

        /* If the next chunk is free, eat it up. */

        if ((next_free_size & 0x1) == 0) {
            curr_free_size += (next_free_size & 0xfffe);

            /* If the ticket pointed at the absorbed chunk, point it at the merged one */

            if (max_available_offset_ticket == next_header_offset) {
                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(2, (short) alloc_offset);
                // Merging into the previous chunk needs no such fix, because the merged chunk
                // starts at that chunk's header.
                max_available_offset_ticket = alloc_offset;
            }
        }

        /* Write the header and footer; the chunk is unallocated so no flag is set. */

        btSetTags(_ps_blk_mgr_context, alloc_offset, curr_free_size);

        /* Only free chunks of at least the minimum size are part of the free list */

        short next_tags = (short) next_free_size;
        // The short cast makes tag values of 0x8000 and above negative, so the listing test holds
        // only for sizes below 32768.
        short prev_tags = (short) prev_free_size;
        // Listing is judged on the neighbours' tags read before the merge; free fragments under 8
        // bytes are never in the list.
        boolean is_next_listed = (next_tags & 1) == 0 && next_tags >= 8;
        boolean is_prev_listed = (prev_tags & 1) == 0 && prev_tags >= 8;

        // When only the previous neighbour is listed nothing is relinked, because the merged chunk
        // begins at its header, which is already in the list.
        if (is_next_listed) {
            // These links survive the btSetTags call above, because the merged footer lands at
            // least six bytes past next_header_offset.
            int next_link = _ps_blk_mgr_context._page.readUnsignedShortAsInt(next_header_offset + 2);
            int prev_link = _ps_blk_mgr_context._page.readUnsignedShortAsInt(next_header_offset + 2 + 2);

            if (is_prev_listed) {
                /* Both neighbours were listed: the previous one now covers the next, so unlink the next */

                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(prev_link + 2, (short) next_link);
                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(next_link + 2 + 2, (short) prev_link);
            } else {
                /* The merged chunk takes the place of the next chunk in the list */

                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(prev_link + 2, (short) alloc_offset);
                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(next_link + 2 + 2, (short) alloc_offset);
                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(alloc_offset + 2, (short) next_link);
                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(alloc_offset + 2 + 2, (short) prev_link);
            }
        } else if (!is_prev_listed) {
            /* Neither neighbour was listed: insert the chunk right after the list head */

            int head_next_free = _ps_blk_mgr_context._page.readUnsignedShortAsInt(6 + 2);

            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(6 + 2, (short) alloc_offset);
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(head_next_free + 2 + 2, (short) alloc_offset);
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(alloc_offset + 2, (short) head_next_free);
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(alloc_offset + 2 + 2, (short) 6);
        }

        /* If the free chunk is larger than the largest chunk, then update the max free size */

        out_page_empty[0] = false;
        // An emptied page is reported only here, when the merged chunk becomes the new largest.
        if (curr_free_size > max_available_size) {
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(0, (short) curr_free_size);

            max_available_size = curr_free_size;

            /* The page is entirely free when the chunk lies between the list head and the end tag */

            if (_ps_blk_mgr_context._page.readUnsignedShortAsInt(alloc_offset - 2) == 1
                    && _ps_blk_mgr_context._page.readUnsignedShortAsInt(alloc_offset + curr_free_size) == 1) {
                // Allocated tags are at least 9 (size 8 or more plus the flag), so the value 1 on
                // both sides can only be the list head footer and the end tag.
                out_page_empty[0] = true;
            }
        }

        /* Plug-in the new page ticket. */

        int page_ticket = (max_available_size << 16) & 0xffff0000;
        page_ticket |= (max_available_offset_ticket & 0x0000ffff);

        _ps_blk_mgr_context._page_ticket = page_ticket;

        // Always returns true.
        return (true);
    }

    /*********************************************************************************************************************
     *       Function:  PsBT.psBlkMgrQueryDefrag()
     *    Description:  Examines a particular chunk, and provides instructions on how b-tree defragmentation should
     *                  proceed.
     ********************************************************************************************************************/

    public static void psBlkMgrQueryDefrag(StoredPage pagePtr, int curr_pos, boolean [] next_free, boolean [] prev_free, int [] alloc_size) {
        int curr_header; /* The header of the chunk that we are on */
        int next_header; /* The header of the next chunk */
        int prev_header; /* The footer of the previous chunk */

        /* Lookup the tags of the current chunk, the previous chunk and the next chunk */

        curr_header = pagePtr.readUnsignedShortAsInt(curr_pos);
        // curr_pos must be a chunk header. For the first chunk this read finds the list head
        // footer 1; for the last chunk the next read finds the end tag 1.
        prev_header = pagePtr.readUnsignedShortAsInt(curr_pos - 2);
        next_header = pagePtr.readUnsignedShortAsInt(curr_pos + (curr_header & 0xfffe));

        // Both flags start false, so a chunk with no listed free neighbour gets neither.
        next_free[0] = false;
        prev_free[0] = false;

        /* Fill out the size information for the chunk that we're on */

        alloc_size[0] = (curr_header & 0xfffe) - 4;

        /* The list head's next and previous links differ when more than one chunk is listed */

        boolean several_free_chunks = pagePtr.readUnsignedShortAsInt(6 + 2) != pagePtr.readUnsignedShortAsInt(6 + 2 + 2);

        // A listed next chunk while other chunks are listed too gives next_free, which matches
        // psBlkMgrDefrag's need for a listed free chunk after the allocation.
        short next_tags = (short) next_header;
        if ((next_tags & 1) == 0 && next_tags >= 8) {
            if (several_free_chunks) {
                next_free[0] = true;
                return;
            }
            // With only one listed chunk, prev_free is set only for the first chunk on the page,
            // whose previous tag is the list head footer.
            if (prev_header == 1) {
                prev_free[0] = true;
            }
            return;
        }

        short prev_tags = (short) prev_header;
        // Requires a listed previous chunk, no other listed chunk, and this chunk being the last
        // before the end tag.
        if ((prev_tags & 1) == 0 && prev_tags >= 8 && !several_free_chunks && next_header == 1) {
            prev_free[0] = true;
        }
    }

    /*********************************************************************************************************************
     *       Function:  PsBT.psBlkMgrDefrag()
     *    Description:  Moves the allocated chunk at the given offset up over the free chunk that follows it, so that
     *                  the free space ends up in front of it.  Returns the new offset of the allocation.
     ********************************************************************************************************************/

    public static int psBlkMgrDefrag(PsBase.Ul_Ps_BlkMgr_Context _ps_blk_mgr_context, int copy_offset) {
        // copy_offset must be an allocated chunk followed by a listed free chunk, because that
        // chunk's links at +2 and +4 are read and reused.
        int max_available_size;
        int max_available_offset_ticket;

        max_available_size =
            ((PsPage) _ps_blk_mgr_context._write_fn)._db.readIntAsShort1(_ps_blk_mgr_context._page_ticket) & 0xffff;
        max_available_offset_ticket =
            ((PsPage) _ps_blk_mgr_context._write_fn)._db.readIntAsShort2(_ps_blk_mgr_context._page_ticket) & 0xffff;

        /* Get the sizes of the allocated chunk and of the free chunk after it */

        int chunk_size = _ps_blk_mgr_context._page.readUnsignedShortAsInt(copy_offset) & 0xfffe;
        int free_offset = copy_offset + chunk_size;
        int free_size = _ps_blk_mgr_context._page.readUnsignedShortAsInt(free_offset) & 0xfffe;

        /* We need to pre-compute the next and previous free offsets, before they're overwritten by the copy */

        int next_free_offset = _ps_blk_mgr_context._page.readUnsignedShortAsInt(free_offset + 2);
        int prev_free_offset = _ps_blk_mgr_context._page.readUnsignedShortAsInt(free_offset + 2 + 2);
        int prev_tags = _ps_blk_mgr_context._page.readUnsignedShortAsInt(copy_offset - 2);

        /* If the ticket points at the free chunk, move it on to the next one */

        if (max_available_offset_ticket == free_offset) {
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(2, (short) next_free_offset);
            // The free chunk is about to move, so a search start that points at it would go stale.
            max_available_offset_ticket = next_free_offset;
        }

        /* If the previous chunk is listed, the free chunk will merge into it, so unlink the free chunk */

        short prev_tag_value = (short) prev_tags;
        // Same signed-short listing test as psBlkMgrFree; the unlink uses links read before the
        // copy.
        boolean is_prev_listed = (prev_tag_value & 1) == 0 && prev_tag_value >= 8;
        if (is_prev_listed) {
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(prev_free_offset + 2, (short) next_free_offset);
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(next_free_offset + 2 + 2, (short) prev_free_offset);
        }

        /* Move the allocated chunk up by free_size, block by block from its end, so that no block overwrites
         * data that still has to be moved
         */

        int move_offset = free_offset;
        // Blocks no larger than free_size keep each destination inside bytes already copied or
        // inside the free chunk, never in unread source. A 20-byte chunk at 100 with 8 free bytes
        // moves 112-119 to 120-127, then 104-111 to 112-119, then the residue 100-103 to 108-111.
        int move_size = free_size >= chunk_size ? chunk_size : free_size;
        for (int nMoveCycles = chunk_size / move_size; nMoveCycles > 0; nMoveCycles--) {
            move_offset -= move_size;
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(move_offset + free_size, _ps_blk_mgr_context._page,
                    move_offset, move_offset + move_size - 1);
        }

        /* Move the residual block, if the sizes do not divide evenly */

        int remaining_adjustment = chunk_size % move_size;
        if (remaining_adjustment != 0) {
            move_offset -= remaining_adjustment;
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(move_offset + free_size, _ps_blk_mgr_context._page,
                    move_offset, move_offset + remaining_adjustment - 1);
        }

        /* The free space now starts where the allocation used to be */

        int write_free_chunk_offset = copy_offset;
        int write_free_chunk_size = free_size;
        // The allocation's header and footer travel with its bytes and need no rewrite; in the
        // example above it moves from 100 to 108.
        int new_alloc_offset = copy_offset + free_size;

        /* Merge with a free previous chunk */

        if ((prev_tags & 1) == 0) {
            // A 2 to 6 byte fragment is merged here too, and the result is relisted below at the
            // fragment's offset.
            write_free_chunk_offset -= prev_tags & 0xfffe;
            write_free_chunk_size += prev_tags & 0xfffe;
            // Without a merge the free chunk keeps its size, so the largest size cannot change.
            if (write_free_chunk_size > max_available_size) {
                ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(0, (short) write_free_chunk_size);
                max_available_size = write_free_chunk_size;
            }
        }

        // Written after the move, since these tags fall on bytes the move has just vacated.
        btSetTags(_ps_blk_mgr_context, write_free_chunk_offset, write_free_chunk_size);

        /* If the previous chunk wasn't listed, the moved free chunk takes the old one's place in the list */

        if (!is_prev_listed) {
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(prev_free_offset + 2, (short) write_free_chunk_offset);
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(next_free_offset + 2 + 2, (short) write_free_chunk_offset);
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(write_free_chunk_offset + 2, (short) next_free_offset);
            ((PsPage) _ps_blk_mgr_context._write_fn).psPageWrite(write_free_chunk_offset + 2 + 2, (short) prev_free_offset);
        }

        int page_ticket = (max_available_size << 16) & 0xffff0000;
        page_ticket |= (max_available_offset_ticket & 0x0000ffff);

        /* Reset the page ticket */

        _ps_blk_mgr_context._page_ticket = page_ticket;

        /* Return the new location of the allocation */

        return new_alloc_offset;
    }

    /*********************************************************************************************************************
     *       Function:  PsBT.psBlkMgrGetAllocSize()
     *    Description:  This function is used to get the allocation size of a given chunk
     ********************************************************************************************************************/

    public static int psBlkMgrGetAllocSize(StoredPage pagePtr, int alloc_offset) {
        // Tag 15 (a 14-byte chunk, allocated) gives 10 data bytes.
        int alloc_tags = pagePtr.readUnsignedShortAsInt(alloc_offset);

        /* Return the allocation size minus the tag overhead */

        return (alloc_tags & 0xfffe) - 4;
    }

    /*************************************************************************************************
     * This function is used to return the offset of the actual data for an allocation from the
     * allocation offset.
     ***********************************************************************************************/

    public static int psBlkMgrGetData(StoredPage pagePtr, int alloc_offset) {
        /* The data follows the 2-byte header tag. */

        return (alloc_offset + 2);
    }

}
