package welredex.ultralite.runtime;

import java.security.InvalidKeyException;

public class PsEncrypt {
    private Object _key;
    static int rows_changed_since_checkpoint;
    /**
     * Row processor for a key change. For each row it re-keys the blob data and then the stored
     * row, passing iter._data along as the key argument.
     */
    static MapRowProcessor _change_key = new MapRowProcessor() {

	final boolean process(MapIterator iter)
	{
	    PermMemMgr perm_mem_mgr = iter._stmt.persistentMemMgr();
	    UlBlob.ulBlobChangeKey(iter._stmt, 
				   iter._table, 
				   iter._row_handle, 
				   iter._data);
	    perm_mem_mgr.storedRowChangeKey(iter._stmt,
					    iter._data,
					    iter._row_handle);

	    rows_changed_since_checkpoint++;

	    // Force a checkpoint once enough rows have changed and storage is nearly full
	    if (rows_changed_since_checkpoint >= 64) {
		if (perm_mem_mgr.ulStorageGetUtilization(iter._stmt) >= 99) {
		    // Both map write locks are released before the checkpoint and taken again afterwards,
		    // root first and then page. iter._root and iter._page are replaced so the walk
		    // continues with fresh references.
		    perm_mem_mgr.mapPageWriteUnlock(iter._stmt, iter._page, 
				 iter._root._page[MapRoot.pageNo(iter._row_id)]);
		    perm_mem_mgr.mapRootWriteUnlock(iter._stmt, iter._root, iter._table._handle_map);
		    perm_mem_mgr.ulStorageCheckpoint(iter._stmt, true);
		    rows_changed_since_checkpoint = 0;
		    iter._root = perm_mem_mgr.mapRootWriteLock(iter._stmt, iter._table._handle_map);
		    iter._page = perm_mem_mgr.mapPageWriteLock(iter._stmt, iter._root._page[MapRoot.pageNo(iter._row_id)]);
		}
	    }
	    return true;
	}
    };

    public PsEncrypt()
    {
	_key = null;
    }

    public PsEncrypt(String password)
    {
	_key = makeKey(password);
    }

    /**
     * Folds the password into a 16-byte block, 16 bytes at a time. Each chunk is XORed into ekey,
     * and ekey is then encrypted under a key made from that chunk, zero-padded. For example, a
     * 20-byte password takes two rounds: bytes 0-15, then bytes 16-19 plus 12 zero bytes.
     * getBytes() uses the platform default charset, so non-ASCII passwords depend on it. Returns
     * null if key creation throws InvalidKeyException.
     */
    public static Object makeKey(String password)
    {
        byte[] pass = password.getBytes();

	Object key = null;
	byte[] ekey = new byte[16];
	byte[] pass_group = new byte[16];
	int i, group;
	
	try {
	    //Create first Rijandel key from the password
	    for (i = 0; i < 16; i++) ekey[i] = 0;
	    group = 0;
	    while (group != pass.length) {
		//Reset the pass_group for next encryption
		for (i = 0; i < 16; i++) pass_group[i] = 0;
		 
		//Fill in 16 bytes with next 16 bytes of pass
		i = 0;
		while (i < 16 && group != pass.length) {
		    ekey[i] ^= pass[group];
		    pass_group[i] = pass[group];
		    group++; 
		    i++;
		}
		 
		//Encrypt last contents of ekey with pass_group (which have been changed
		//in last loop)
		ekey=Rijndael.blockEncrypt(ekey,0,Rijndael.makeKey(pass_group, 16));
	    }
	     
	    //Create Rijandel key for database encryption
	    key = Rijndael.makeKey(ekey, 16);
    	} catch (InvalidKeyException ex) {
	}
	
	return key;
    }

    /**
     * Works in place and returns b.length. Each 16-byte keystream block is the encryption of the
     * previous block. The first block is the encryption of the page number, held big-endian in
     * bytes 0-3 of a zeroed block.
     */
    public int encrypt(byte[] b,
			  int startPage)
    {
	int i;
	
	// The data is XORed with a keystream made by repeatedly encrypting
	// a block seeded with the page number.
	 
	byte[] iv = new byte[16];

	if (_key == null) {
	    // A null key only prints a message; the loop still runs with _key as given.
	    System.out.println("Key is null!");
	}

	for (i = 0; i < 16; i++) iv[i] = 0;

	// For example, startPage 0x00000102 gives iv[2] = 0x01 and iv[3] = 0x02.
	iv[0] = (byte) (startPage >> 24);
	iv[1] = (byte) (startPage >> 16);
	iv[2] = (byte) (startPage >> 8);
	iv[3] = (byte) startPage;
	
	i = 0;
	while (i != b.length) {
	    // Next keystream block every 16 bytes
	    if (i % 16 == 0) {
		iv = Rijndael.blockEncrypt(iv, 0, _key);
	    }

	    b[i] ^= iv[i % 16];
	    
	    i++;
	}

	return i;
    }

    public int decrypt(byte[] b,
			  int startPage)
    {
	// XOR with the same keystream undoes itself, so decryption must use the same startPage that
	// encryption used.
	return encrypt(b, startPage);
    }

    public Object getKey()
    {
	return _key;
    }

    public void setKey(Object key)
    {
	_key = key;
    }

    /**
     * Derives the key exactly as makeKey does. Rows are re-keyed first, then the 0x01 page pass
     * runs, then _key is replaced, then a checkpoint is taken. Until the replacement, _key still
     * holds the old key. Returns false only when derivation yields null.
     */
    public boolean changeEncryptionKey(UlSqlStmt stmt,
					  String password)
    {
	// Set up value keys

	byte[] pass = password.getBytes();

	Object key = null;
	byte[] ekey = new byte[16];
	byte[] pass_group = new byte[16];
	int i, group;
	
	try {
	    //Create first Rijandel key from the password
	    for (i = 0; i < 16; i++) ekey[i] = 0;
	    group = 0;
	    while (group != pass.length) {
		//Reset the pass_group for next encryption
		for (i = 0; i < 16; i++) pass_group[i] = 0;
		 
		//Fill in 16 bytes with next 16 bytes of pass
		i = 0;
		while (i < 16 && group != pass.length) {
		    ekey[i] ^= pass[group];
		    pass_group[i] = pass[group];
		    group++; 
		    i++;
		}
		 
		//Encrypt last contents of ekey with pass_group (which have been changed
		//in last loop)
		ekey=Rijndael.blockEncrypt(ekey,0,Rijndael.makeKey(pass_group, 16));
	    }
	     
	    //Create Rijandel key for database encryption
	    key = Rijndael.makeKey(ekey, 16);
    	} catch (InvalidKeyException ex) {
	}
	// End of setting up value keys

	boolean retval = true;
	if (key == null) {
	    retval = false;
	} else {
	    rows_changed_since_checkpoint = 0;
	    stmt._connection._database.mapIterate(stmt, _change_key, false, key);
	    
	    PermMemMgr sm = stmt.persistentMemMgr();
	    
	    sm.iterateGpd(stmt, 0x01, key);
	    
	    _key = key;
	    
	    sm.ulStorageCheckpoint(stmt, false);
	}
	
	return retval;
    }
}
