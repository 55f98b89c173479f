package welredex.ultralite.runtime;

/**
*	UlSynchOptions represents the set of options passed to 
*	a synchronization call.
*
*	<p>
*	These options include the stream over which the 
*	synchronization will take place, the user name used, and 
*	publications to be used during the synchronization. 
*
*/

public class UlSynchOptions {
	/** user name */
    private String		user_name;
    /** version */
    private String		version;
    /** stream over which synchronization will take place */
    private UlStream	stream;
    /** parameters for the stream */
    private String		stream_parms;
    /** password */
    private String		password;
    /** new password */
    private String		new_password;
    /**
     * Upload-only and download-only are independent flags; nothing here stops both being set at
     * once.
     */
    private boolean		upload_only;
    private boolean		download_only;
    private int			publications;
    private boolean		ping;
	private UlSynchObserver observer;
	private Object		user_data;
    /**
     * These four values and the publication mask are stored as given, with no checking.
     */
    private boolean		upload_ok;
    private short		auth_status;
    private boolean		ignored_rows;
    private long		auth_value;
    private byte 		num_auth_parms;
    private String[]	auth_parms;
    /**
     * Returns true only if the named trust manager class can be loaded. Any exception from the
     * lookup, not just a missing class, gives false.
     */
    public static boolean supportSecureSynch()
    {
      boolean secure = true;
      try
      {
	Class.forName("com.certicom.net.ssl.TrustManager");
      }
      catch (Exception e) 
      {
	secure = false;
      }


      return secure;
    }
    /**
     * The user name starts as an empty string and the script version as "unspecified". The other
     * strings start null, flags false and numbers zero.
     */
    public UlSynchOptions()
    {
	super();
	user_name  = "";
	version	   = "unspecified";
    }

    /**
     * Returns user name 
     */
    public String getUserName()
    {
	return user_name;
    }

    /**
     * Sets user name
     * @param user_name the user name
     * */    
    public void setUserName( String user_name )
    {
	// Null is stored as an empty string, so getUserName never returns null.
	this.user_name = user_name == null ? "" : user_name;
    }

    public String getPassword() { return password; }
    public void setPassword( String password ) 
    {
        this.password = password;
    }
    public String getNewPassword()
    {
	return new_password;
    } 
    public void setNewPassword( String new_password )
    {
        this.new_password = new_password;
    }
    public String getScriptVersion()
    {
	return version;
    }
    public void setScriptVersion( String version )
    {
	// Null or empty falls back to "unspecified", the same default the constructor sets; keep the
	// two in step.
	this.version = version == null || version.length() == 0 ?
	    "unspecified" : version;
    }    
    public UlStream	getStream() 
    { 
	return stream; 
    }
    public void setStream( UlStream stream )
    {
	this.stream = stream;
    }

    /**
     * Returns the parameters for UlStream
     */    
    public String getStreamParms()
    {
	return stream_parms;
    }

    /**
     * Parameters for the UlStream
     * */    
    public void setStreamParms( String stream_parms )
    {
	this.stream_parms = stream_parms;
    }    
    public boolean getUploadOnly() 
    { 
	return upload_only; 
    }
    public boolean getDownloadOnly() 
    { 
	return download_only; 
    }
    /**
    * @param upload_only If true then upload only.. no download
    **/

    public void  setUploadOnly( boolean upload_only ) 
    { 
	this.upload_only = upload_only; 
    }
    /**
    * @param download_only If true then download only... no upload
    **/ 
    public void  setDownloadOnly( boolean download_only ) 
    { 
	this.download_only = download_only; 
    }
    public boolean getPing()
    {
	return ping;
    }
    
    /**
     * @param ping ping the remote server 
     */
    public void setPing( boolean ping )
    {
	this.ping = ping;
    }
    public void setSynchPublication( int publications ) 
    {
	this.publications = publications;
    }
    public int getSynchPublication() { return publications; }
    public boolean getUploadOK() {
	return upload_ok;
    }
    public void setUploadOK( boolean ok )
    {
	this.upload_ok = ok;
    }
    
    /**
    * @return gets the authorization status.
    */
    public short getAuthStatus() {
	return auth_status;
    }
    
    /**
    * @param status  the authorization status
    */
    public void setAuthStatus( short status )
    {
	this.auth_status = status;
    }    
    public long getAuthValue()
    {
	return auth_value;
    }
    public void setAuthValue( long value )
    {
	this.auth_value = value;
    }
    public boolean getIgnoredRows()
    {
	return ignored_rows;
    }
    public void setIgnoredRows( boolean ignored_rows )
    {
	this.ignored_rows = ignored_rows;
    }
    public Object getUserData()
    {
	return user_data;
    }

    /**
     * Returns the authorization parms count
     * @return NUmber of authorization parms
     */    
    public byte getAuthParmsNumber()
    {
	return num_auth_parms;
    }
    
    /**
     * specify number of authorization parms required. 
     * 
     */    
    public void setAuthParmsNumber( byte num_auth_parms )
    {
	this.num_auth_parms = num_auth_parms;
    }
    
    /**
    * @param num_auth_parms number of authorization parms required. 
    */
    public void setAuthParmsNumber( int num_auth_parms )
    { 
	// The cast keeps only the low 8 bits, so values above 127 wrap: 200 becomes -56 and 256
	// becomes 0.
	this.num_auth_parms = (byte)num_auth_parms; 
    }
    
    /**
    * @return gets the authorization parms
    */
    public String[] getAuthParms( ){
        // Returns the stored array itself, so changes to it change these options.
        return auth_parms;
    }
    
    /**
    * @param parms authorization parms
    */
    public void setAuthParms( String[] parms ){
        // The array is kept by reference, not copied, so later changes by the caller show through
        // here.
        auth_parms = parms;
    }    
    
	/**
	*	Sets some user specific data.  This data 
	*	will be passed to any notification or communication
	*	progress monitoring methods.
	*/
	public void setUserData( Object user_data ) 
	{
		this.user_data = user_data;
	}
    /**
    * @return gets the observer
    */
    public UlSynchObserver getObserver() {
        return observer;
    } 
    
    /**
    * @param observer the observer
    */
    public void setObserver( UlSynchObserver observer ) {
        this.observer = observer;
    }    

}
