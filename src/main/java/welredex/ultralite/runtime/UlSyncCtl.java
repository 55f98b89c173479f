/*
 * Declares what the synchronization code needs from the local database, split by the banners below
 * into a row-upload group and a row-download group. Upload members hand out row sizes, opcodes,
 * stored rows, sequence numbers and blob chunks as byte arrays. Download members take stored and
 * expanded rows and hand back rows, table schemas and byte buffers for blob chunks. Counts, schema
 * lookups and sync-state setters come last. Nothing here fixes a call order or holds shared state;
 * each implementing class decides both.
 */
package welredex.ultralite.runtime;

public interface UlSyncCtl {
	public void checkDownLoadOnly();

	// ---------------------------------------------------------------------------------------------
	// -- ROW UPLOAD ---------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public void uploadStart();

	public void resetUpload();

	public void resetDownload();

	public void uploadSucceeded();

	public void uploadFailedExplicit();

	public void uploadFailedImplicit();

	public void uploadTableStart();

	public void uploadTableComplete();

	// Return the size in bytes of the current row's upload buffer.
	public int uploadRowSize();

	/**
	 * The result is a single byte, so any opcode an implementation returns must fit the signed
	 * range -128 to 127.
	 */
	public byte uploadOpcode();

	public StoredRow uploadRow();

	public int uploadSequenceNumberGetNext();

	public void uploadSequenceNumberStoreNext();

	public void uploadBlobsStart();

	public boolean uploadBlobNext();

	public boolean uploadBlobChunkNext();

	public int uploadBlobChunkSize();

	public byte[] uploadBlobData();

	public void uploadBlobChunkComplete();

	public void uploadBlobCompleted();

	public void uploadBlobsComplete();

	// ---------------------------------------------------------------------------------------------
	// -- ROW DOWNLOAD -------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public StoredRow downloadInsert(StoredRow orow, int onscrollsize);

	/**
	 * Takes a statement and a table index and returns an ExpandedRow, which is the type that
	 * downloadRowStart, downloadInsertComplete and downloadTableComplete accept.
	 */
	public ExpandedRow downloadTableStart(UlSqlStmt pr_stmt, int pi_table);

	public void downloadDelete();

	public void downloadStart();

	public boolean downloadRowStart(ExpandedRow pr_orow);

	public void downloadBlobStart(int chunksize);

	public void downloadBlobChunkComplete();

	public void downloadInsertComplete(ExpandedRow prr_schema);

	public void downloadTableComplete(ExpandedRow prr_schema);

	public void downloadTablesComplete();

	public void  downloadComplete();

	public void downloadTruncate(UlSynchStatus pr_status);

	public void undoDownloadedRows();

	public void downloadInsertFailure();

	boolean getUpdateUnknown();
	void setUpdateUnknown(boolean value);

	void setLastDownloadTime(long value);

	void setSyncState(int value);

	boolean savePublications(int size);

	/**
	 * Both counts are returned as short, so these two members cannot report more than 32767
	 * tables.
	 */
	short getNoTables();

	short getNoSyncTables();

	/**
	 * The only blob member here that takes a row reader and an offset and returns a byte array;
	 * the other blob members return nothing, a flag, a size or a schema.
	 */
	public byte[] downloadBlobChunkStart(RowRetrieve row_retr, int extendedStorePositionOffset);

	TableSchema getTableSchema(int t_table);

	public TableSchema downloadBlobsStart(ExpandedRow pr_oRow);

	public UlDatabaseSchema getDatabaseSchema();

	int getMaxStoredRowSize();

	boolean hasAnyDirty(TableSchema pr_schema);
}
