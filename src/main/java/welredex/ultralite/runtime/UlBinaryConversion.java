package welredex.ultralite.runtime;

/**
 * Conversions between binary domains and integer or character domains.
 */
class UlBinaryConversion implements DomainConverter

{
    /* Register indices into the static table of domain converters.
     */
    UlBinaryConversion()
    {
        // One list serves both binary domains: the check skips the diagonal entry, and each pair
        // is registered in both directions so either argument order finds this converter.
        int[] alist1 =  { 23, 20, 21, 30, 2, 7, 8, 9, 11, 28 };
	int i;
	UlBinaryConversion tmp = this;
	i=0;
	while (i < alist1.length) {
	    if (11 != alist1[i]){
		DomainConversion._table[11][alist1[i]] = tmp;
		DomainConversion._table[alist1[i]][11] = tmp;
	    } 
	    i++;
	}

	tmp = this;
	i=0;
	while (i < alist1.length) {
	    if (28 != alist1[i]){
		DomainConversion._table[28][alist1[i]] = tmp;
		DomainConversion._table[alist1[i]][28] = tmp;
	    } 
	    i++;
	}

    } // constructor

    /* Convert data from one domain to another.
     * @param dom1  domain of the destination value.
     * @param dom2  domain of the value to convert.
     * @param to    destination value.
     * @param from  value to convert.
     * @return      0 if successful, else an error code.
     */
    public int convert(UlSyncStmt stmt,
		       UlDomain dom1, UlDomain dom2,
		       UlValue to, UlValue from)
    {
	// Stays 103 unless a case below succeeds, so unlisted domain pairs report that code.
	int return_value = 103;

	byte d = dom1._domain_type;
	byte s = dom2._domain_type;

	// Any source other than the two binary domains means the destination is the binary side, so
	// `to` must be a UlBinary.
	if (s != 11 && s != 28) {
	    // destination is binary
	    UlBinary v = (UlBinary)to;
	    int capacity = v.capacity();
	    int size;
	    switch (s) {
	    case 2:
	    case 20:
	    case 21:
	    case 23:
	    case 30:
		{
		    // integer domains, most significant byte first
		    UlInteger i2 = (UlInteger)from;
		    size = dom2.size();
		    // When the binary capacity is smaller than the integer domain size, the high-order
		    // bytes are dropped.
		    if (size > capacity)
			size = capacity;
		    v.extend(size);
		    v.setLength(size);
		    byte[] a = v.getData();
		    long val = i2._value;
		    // Bytes are written most significant first: 0x0102 with size 4 gives 00 00 01 02.
		    int j = size - 1;
		    while (j >= 0) {
			a[j] = (byte)val;
			j--;
			val = val >> 8;
		    }
		}
		return_value = 0;
		break;
	    case 7:
	    case 8:
	    case 9:
		{
		    // character domains - 2 bytes per character
		    UlChar c = (UlChar)from;
		    size = c.length() * 2;
		    if (size > capacity)
			size = capacity;
		    v.extend(size);
		    v.setLength(size);
		    byte[] a = v.getData();
		    char[] c2 = c.getChars();
		    // Each character is stored low byte first, so 'A' (0x41) becomes 41 00; an odd
		    // capacity drops the last half-character.
		    for ( int j=0; j < size/2; j++) {
			a[j*2] = (byte)c2[j];
			a[j*2+1] = (byte)(c2[j] >> 8);
		    }
		    return_value = 0;
		}
		break;
	    default:    // others cannot be converted
		break;
	    }
	} else { // from is binary
	    UlBinary v = (UlBinary)from;
	    int lb = v.length();
	    byte[] a1 = v.getData();
	    switch (d) {
	    case 2:
	    case 20:
	    case 21:
	    case 23:
	    case 30:
		{
		    // integer domains, most significant byte first
		    long total=0;
		    int max = (int)dom1.size();
		    if (max > lb)
			max = lb;
		    int j=max-1;
		    int k=0;  // counter
		    while (k < max){
			// Read most significant first with no sign extension: four bytes FF FF FF FF give
			// 4294967295, not -1.
			total = total | ((long)(0xff & a1[k]) << (j*8));
			k++;
			j--;
		    }
		    ((UlInteger)to)._value = total;
		}
		return_value = 0;
		break;
	    case 7:
	    case 8:
	    case 9:
		{
		    // character domains - 2 bytes per character
		    UlChar c = (UlChar)to;
		    int max = c.capacity();
		    // Two bytes make one character, so an odd trailing byte is ignored.
		    if (max > (lb/2)) {
			max = lb/2;
		    }
		    c.extend(max);
		    char[] a2 = c.getChars();
		    c.setLength(max);
		    for (int j=0; j < max; j++) {
			a2[j] = (char)(a1[j*2]&0xff);
			char c1 = (char)(a1[j*2+1]&0xff);
			a2[j] += 256 * c1;
		    }
		    return_value = 0;
		}
		break;
	    case 11:
	    case 28:
		{
		    // binary to binary
		    UlBinary b = (UlBinary)to;
		    return_value = b.assign(v);
		}
		break;
	    default:    // any other domain value cannot be converted
		break;
	    }

	} 
 	return return_value;
    }
    
} // class UlBinaryConversion
