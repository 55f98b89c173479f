package welredex.ultralite.runtime;

// *************************************************************************
//                                MapRowProcessor
// *************************************************************************

/**
 This is a helper class for Table.

 It lets the full table operations share the same iteration code.

 The iterate() method walks through the rows of a table and calls the
 process() method for every row that qualifies. The specific operation
 on the row is done by a subclass, which implements process().
 */

public abstract class MapRowProcessor {

  // *****************************************************************
  //                             methods
  // *****************************************************************

  /**
   The process() method is overridden in a subclass.

   @param iterator [in]: An iterator positioned on the current row of the
   table.
   */
  abstract boolean process( MapIterator iterator );

  // ----------------------------------------------------------------------

  /**
   Same as the full iterate() method with a publication mask of zero.
   */
  Table iterate( UlSqlStmt stmt, Table table, ExpandedRow result_row, boolean build_index, Object partial_insert ) {
    // A publication mask of zero turns off publication filtering, so every row the iterator yields
    // is processed.
    return iterate( stmt, table, result_row, build_index, 0, partial_insert );
  }

  // ----------------------------------------------------------------------

  /**
   This performs the iteration over the rows of a table.

   @param stmt [in]: The statement whose error memory is reset before the
   iteration.

   @param table [in]: The table to iterate over.

   @param result_row [in]: The row handed to the iterator; the publication
   predicates are evaluated against it.

   @param build_index [in]: Passed on to the MapIterator.

   @param publication_mask [in]: When not 0 and the table's predicates
   cover the masked publications, only rows
   satisfying one of those predicates are
   processed.

   @param partial_insert [in]: Passed on to the MapIterator.

   @return The minimum modified table if the iterator tracks it,
   otherwise null.
   */
  Table iterate( UlSqlStmt stmt, Table table, ExpandedRow result_row, boolean build_index, int publication_mask,
      Object partial_insert ) {
    //----------------------------------------------------------------------
    stmt.resetErrorMemory();

    MapIterator iterator = new MapIterator( stmt, table, result_row, build_index, partial_insert );

    // The first next() opens the iterator; on an empty table it returns false, the loop never
    // runs, and the iterator is still closed below.
    boolean active = iterator.next(); // open up
    boolean pub_test = false;
    if( publication_mask != 0 ) {
      // Collect every publication bit of the predicates that touch the mask. Filtering is used
      // only when these bits are exactly the masked publications the table belongs to: mask 0b0110
      // with table publications 0b0011 targets 0b0010, and a predicate with bits 0b0011 makes the
      // total 0b0011, so every row is processed.
      int mask = 0;
      for( int ii = 0; ii < table._pub_predicates.length; ii++ ) {
        if( (table._pub_predicates[ii]._pub_mask & publication_mask) != 0 ) {
          mask |= table._pub_predicates[ii]._pub_mask;
        }
      }
      if( mask != 0 && mask == (publication_mask & table._publications) ) {
        pub_test = true;
      }
    }
    for( ; active; ) {
      if( pub_test ) {
        // The row is fetched into result_row first because the predicates are evaluated against
        // it.
        iterator.fetchRowFromSource();
        boolean qualify = false;
        for( int ii = 0; ii < table._pub_predicates.length; ii++ ) {
          if( (table._pub_predicates[ii]._pub_mask & publication_mask) != 0 ) {
            if( table._pub_predicates[ii].evaluate( stmt, result_row ) ) {
              qualify = true;
              break;
            }
          }
        }
        if( !qualify ) {
          // A row that matches no masked predicate is skipped without calling process().
          active = iterator.next();
          continue;
        }
      }
      process( iterator );
      // The page's row count is read after process() and before next(), because next() moves the
      // iterator off this row and possibly off its page.
      boolean fix_bitmap = (iterator._page._row_count == 0);
      int fix_it = 0;
      if( fix_bitmap ) {
        // 256 rows per map page
        fix_it = (iterator._row_id - 1) / 256;
      }
      // Example: row id 513 lies on map page (513 - 1) / 256 = 2. The emptied page is freed only
      // after next() has moved off it, and page index 0 is never freed here.
      active = iterator.next(); // next row
      // Free the map page once it no longer holds any rows.
      if( fix_it != 0 ) {
        MapRoot root = iterator._root;
        iterator._stmt.persistentMemMgr().freeMapPage( stmt, root._page[fix_it] );
        // The root entry is zeroed so the freed page number is no longer referenced.
        root._page[fix_it] = 0;
      }
    }
    Table min_modified_table = null;
    // Null is returned unless the iterator tracked the minimum modified table.
    if( iterator._check_min ) {
      min_modified_table = iterator._min_modified_table;
    }

    iterator.close();
    return min_modified_table;
  }

}
