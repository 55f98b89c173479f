/*
 * Connects to a synchronization server over TCP/IP and exchanges bytes in length-framed packets.
 * create turns an option string into a SocketData holding the server, port, read timeout and
 * optional local port range, and that data then opens a socket and wraps it in a SocketConnection.
 * On the wire each packet is a two-byte big-endian length followed by that many bytes. A
 * zero-length packet ends a stream. writeBytes collects outgoing bytes in the SocketData buffer
 * and sends a packet once it is full, and end sends whatever is left plus the zero-length packet.
 * read and readByte take headers and packet bodies off the socket. The connection and its
 * SocketData share _size, which counts buffered output while writing and the bytes left in the
 * current incoming packet while reading. Failures set an error flag instead of throwing.
 */
package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

// The UlstreamDriver for TCP/IP streams.

public class UlSocketStream implements UlStream {

    public static class SocketData implements UlStreamData
    {
        /**
         * Largest packet body writeBytes will buffer. A packet is sent once the buffer holds this
         * many bytes and another byte arrives.
         */
        static final int PACKET_SIZE = 512;
        /**
         * Resolved once for the class. It stays null when the local host name cannot be resolved,
         * and open then fails unless a host option replaces it.
         */
        private static final InetAddress DEFAULT_SERVER;

        protected int _port_number;
        protected int _time_out;
        protected InetAddress _server_name;
        /**
         * Inclusive range of local ports to bind to. A high end of 0 means no local binding, and
         * the system picks the port.
         */
        protected int _client_port_lo;
        protected int _client_port_hi;

        /**
         * Set by diagnoseError and read back through errorOccurred. Nothing in this class clears
         * it.
         */
        protected boolean _error_occurred;

        /**
         * _buffer holds the outgoing packet body and _short is scratch space for the two-byte
         * length header. _size is shared by writing and reading, as the overview explains.
         */
        protected byte[] _buffer;
        protected byte[] _short;
        protected short _size;

        static {
            InetAddress server_name;
            try {
                server_name = InetAddress.getLocalHost();
            }catch(UnknownHostException ex){
                server_name = null;
            }
            DEFAULT_SERVER = server_name;
        }

        public SocketData()
        {
            // Defaults: port 2439, read timeout 60000 ms, local host as server, no client port
            // binding.
            _port_number = 2439;
            _time_out = 60 * 1000;
            _server_name = DEFAULT_SERVER;
            _client_port_lo = 0;
            _client_port_hi = 0;

            _error_occurred = false;
            _buffer = new byte[PACKET_SIZE];
            _short = new byte[2];
            _size = 0;
        }

        /**
         * Records only that an error happened. The exception itself is dropped, but subclasses may
         * override this to inspect it.
         */
        protected void diagnoseError(Exception ex){
            _error_occurred = true;
        }

        final boolean errorOccurred()
        {
            return _error_occurred;
        }

        /**
         * Returns a connection on success and null on any failure. Unresolved host, exhausted port
         * range, refused connection and failed socket options all end in null.
         */
        public UlStreamConnection open()
        {
            Socket   socket;

            if (_server_name == null) {
                socket = null;
            } else {
                try {
                    // With a port range, each local port from low to high is tried in turn. For
                    // example, lo 5000 and hi 5002 allows three tries, and null comes back after
                    // port 5002 fails.
                    if (_client_port_hi != 0) {
                        int client_port = _client_port_lo;
                        for (; ; ) {
                            try {
                                socket = new Socket(_server_name, _port_number,
                                                    InetAddress.getLocalHost(), client_port);
                            } catch (IOException ex) {
                                if (client_port == _client_port_hi) {
                                    socket = null;
                                    break;
                                }
                                client_port++;
                                continue;
                            }
                            break;
                        }
                    } else {
                        socket = new Socket(_server_name, _port_number);
                    }
                    if (socket != null) {
                        try {
                            // Nagle's algorithm stays enabled. The timeout makes a blocked read
                            // throw after _time_out ms, and read and readByte report that through
                            // diagnoseError.
                            socket.setTcpNoDelay(false);
                            socket.setSoTimeout(_time_out);
                        } catch (SocketException ex) {
                            socket = null;
                        }
                    }
                }catch(IOException ex){
                    socket = null;
                }
            }

            if (socket == null) {
                return null;
            }
            try {
                // Goes through createConnection so that a subclass can return its own connection
                // type over the same streams.
                return createConnection(socket, socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ex) {
                return null;
            }
        }

        /**
         * A null option string keeps every default and counts as success. Only an unresolvable
         * host name makes this return false.
         */
        protected boolean getOptions(String options)
        {
            if (options == null) {
                return true;
            }

            UlStreamAttributes attributes = new UlStreamAttributes();
            // When the string does not parse as a list of name=value pairs, the whole string is
            // taken as the server name further down.
            boolean valid = attributes.initialize(options);
            try {
                if (valid) {
                    String  s = attributes.getValue("host");
                    if (s != null) {
                        _server_name = InetAddress.getByName(s);
                    }

                    s = attributes.getValue("port");
                    if (s != null) {
                        _port_number = Integer.parseInt(s);
                    }

                    s = attributes.getValue("timeout");
                    if (s != null) {
                        _time_out = Integer.parseInt(s);
                    }

                    s = attributes.getValue("client_port");
                    if (s != null) {
                       // The result is not checked here. A bad range has already reset both ends
                       // to 0, which turns local port binding off.
                       parseClientPortRange(s);
                    }
                } else {
                    _server_name = InetAddress.getByName(options);
                }
            } catch (UnknownHostException ex) {
                diagnoseError(ex);
                return false;
            }

            return true;
        }

        /**
         * A single number gives a range of 101 ports starting there, so "5000" means 5000 to 5100.
         * "5000-5010" sets both ends directly.
         */
        protected boolean parseClientPortRange(String s)
        {
            int dash = s.indexOf('-', 0);

            try {
                if (dash == -1) {       // No range specified
                    _client_port_lo = Integer.parseInt(s);
                    _client_port_hi = _client_port_lo + 100;
                } else {
                    _client_port_lo = Integer.parseInt(s.substring(0, dash));
                    _client_port_hi = Integer.parseInt(s.substring(dash + 1));
                }
            } catch (NumberFormatException ex) {
                diagnoseError(ex);
                // Both ends go back to 0 so that open uses an unbound socket instead of a
                // half-parsed range.
                _client_port_lo = _client_port_hi = 0;
                return false;
            }
            return true;
        }

        protected SocketConnection createConnection(Socket socket, InputStream input, OutputStream output)
        {
            return new SocketConnection(socket, input, output, this);
        }

        /**
         * Hook for subclasses to perform any connection initialization
         * required to start a session.
         */
        protected boolean startUp()
        {
            return true;
        }
    }

    public static class SocketConnection extends UlStreamConnection
    {
        protected Socket         _socket;
        protected InputStream    _input;
        protected OutputStream   _output;
        /**
         * The SocketData is shared, not copied. Its buffer, packet size and error flag are the
         * connection's working state.
         */
        protected SocketData     _data;

        public SocketConnection(Socket socket, InputStream input, OutputStream output, SocketData data)
        {
            _socket = socket;
            _input = input;
            _output = output;
            _data = data;
        }

        /**
         * The streams are closed before the socket. If any close throws, the rest are skipped and
         * the error is recorded.
         */
        public boolean close()
        {
            try {
                _input.close();
                _output.close();
                _socket.close();
                return true;

            }catch(IOException ex){
                _data.diagnoseError(ex);
                return false;
            }
        }

        /**
         * Ends an output stream. It first sends any buffered bytes as a final data packet and then
         * sends a zero-length packet, which read treats as end of stream. It returns false if
         * either send fails.
         */
        public boolean end()
        {
            short  status;
            status = SS_SYNC_STATUS_OK;

            // Flush any pending packet first
            if (_data._size > 0) {
                SocketConnection    remote = this;

                try {
                    // The header is big-endian. A size of 300 (0x012C) goes out as the bytes 0x01
                    // and 0x2C.
                    remote._data._short[0] = (byte)(remote._data._size >> 8);
                    remote._data._short[1] = (byte)remote._data._size;

                    remote.send(remote._data._short, 0, 2);
                    remote._output.flush();
                    if (remote._data._size != 0) {
                        remote.send(remote._data._buffer, 0, remote._data._size);
                    }
                    remote._output.flush();
                    status = SS_SYNC_STATUS_OK;
                } catch (IOException ex) {
                    remote._data.diagnoseError(ex);
                    status = SS_SYNC_STATUS_UNKNOWN;
                }

                // _size is reset even after a failure, so no stale bytes stay buffered for a later
                // write.
                _data._size = 0;
                if (status < SS_SYNC_STATUS_OK) {
                    return false;
                }
            }

            // Send the terminating empty packet
            SocketConnection    remote1 = this;
            try {
                // _size is 0 here, so this sends the two zero header bytes and no body. That is
                // the terminating empty packet.
                remote1._data._short[0] = (byte)(remote1._data._size >> 8);
                remote1._data._short[1] = (byte)remote1._data._size;

                remote1.send(remote1._data._short, 0, 2);
                remote1._output.flush();
                if (remote1._data._size != 0) {
                    remote1.send(remote1._data._buffer, 0, remote1._data._size);
                }
                remote1._output.flush();
                status = SS_SYNC_STATUS_OK;
            } catch (IOException ex) {
                remote1._data.diagnoseError(ex);
                status = SS_SYNC_STATUS_UNKNOWN;
            }
            _data._size = 0;
            return (status >= SS_SYNC_STATUS_OK);
        }

        /**
         * Pushes buffered stream bytes to the socket without touching the packet buffer in _data.
         * Any partial packet stays there.
         */
        protected boolean flush()
        {
            try {
                _output.flush();
                return true;
            } catch (IOException ex) {
                _data.diagnoseError(ex);
                return false;
            }
        }

        /**
         * Follows the same connect steps as open but returns the bare socket. A failure while
         * setting socket options gives null.
         */
        protected static Socket openSocket(SocketData data)
        {
            Socket   socket;

            if (data._server_name == null) {
                return null;
            }

            try {
                if (data._client_port_hi != 0) {
                    int client_port = data._client_port_lo;

                    for (;;) {
                        try {
                            socket = new Socket(data._server_name, data._port_number,
                                                InetAddress.getLocalHost(), client_port);
                        } catch (IOException ex) {
                            if (client_port == data._client_port_hi) {
                                return null;
                            }
                            client_port++;
                            continue;
                        }
                        break;
                    }
                } else {
                    socket = new Socket(data._server_name, data._port_number);
                }
                try {
                    socket.setTcpNoDelay(false);
                    socket.setSoTimeout(data._time_out);
                } catch (SocketException ex) {
                    socket = null;
                }
                return socket;

            }catch(IOException ex){
                return null;
            }
        }

        /**
         * @param data contains the server and port to which the client connects
         * @return SocketConnection on success and null otherwise.
         */
        protected static SocketConnection open(SocketData data)
        {
            Socket   socket;

            if (data._server_name == null) {
                socket = null;
            } else {
                try {
                    if (data._client_port_hi != 0) {
                        int client_port = data._client_port_lo;
                        for (; ; ) {
                            try {
                                socket = new Socket(data._server_name, data._port_number,
                                                    InetAddress.getLocalHost(), client_port);
                            } catch (IOException ex) {
                                if (client_port == data._client_port_hi) {
                                    socket = null;
                                    break;
                                }
                                client_port++;
                                continue;
                            }
                            break;
                        }
                    } else {
                        socket = new Socket(data._server_name, data._port_number);
                    }
                    if (socket != null) {
                        try {
                            socket.setTcpNoDelay(false);
                            socket.setSoTimeout(data._time_out);
                        } catch (SocketException ex) {
                            socket = null;
                        }
                    }
                }catch(IOException ex){
                    socket = null;
                }
            }

            if (socket == null) {
                return null;
            }
            try {
                return data.createConnection(socket, socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ex) {
                return null;
            }
        }

        /**
         * Connects again with the settings in _data and puts the new socket and streams in place
         * of the current ones. The previous socket is not closed here. Packet state in _data is
         * kept.
         */
        protected boolean reopen()
        {
            Socket   socket;

            // DUMP_SOCKET is a compile-time false, so this trace only runs if the constant is
            // changed.
            if( DUMP_SOCKET && _data._server_name != null )
            {
                String s = "SocketConnection ReOpen server:port = " +
                _data._server_name.getHostName() + "("+ _data._server_name.getHostAddress() + "):" + _data._port_number;
                System.out.println(s);
            }

            if (_data._server_name == null) {
                socket = null;
            } else {
                try {
                    if (_data._client_port_hi != 0) {
                        int client_port = _data._client_port_lo;
                        for (; ; ) {
                            try {
                                socket = new Socket(_data._server_name, _data._port_number,
                                                    InetAddress.getLocalHost(), client_port);
                            } catch (IOException ex) {
                                if (client_port == _data._client_port_hi) {
                                    socket = null;
                                    break;
                                }
                                client_port++;
                                continue;
                            }
                            break;
                        }
                    } else {
                        socket = new Socket(_data._server_name, _data._port_number);
                    }
                    if (socket != null) {
                        try {
                            socket.setTcpNoDelay(false);
                            socket.setSoTimeout(_data._time_out);
                        } catch (SocketException ex) {
                            socket = null;
                        }
                    }
                }catch(IOException ex){
                    socket = null;
                }
            }

            if( socket != null ) {
                try {
                    _socket = socket;
                    _input = socket.getInputStream();
                    _output = socket.getOutputStream();
                } catch (IOException ex) {
                    return false;
                }
                return true;
            }

            return false;
        }

        public boolean errorOccurred()
        {
            return _data.errorOccurred();
        }

        /**
         * Fills buffer with up to count bytes, crossing packet boundaries as needed. It stops
         * early at a zero-length packet, at end of stream or on an error, and returns the number
         * of bytes actually stored.
         */
        public int read(byte[] buffer, int offset, int count)
        {
            int  totalsize = 0;
            int  leftover = count;

            do {
                try {
                    // A _size of 0 means the previous packet is used up, so a new two-byte header
                    // is read before any data.
                    if (_data._size == 0) {
                        // Read the two-byte packet length header
                        _data._size = 0;
                        short    hiByte = (short)receive();
                        if (hiByte == -1) {
                            break;
                        }

                        short    loByte = (short)receive();
                        if (loByte == -1) {
                            break;
                        }

                        // The bytes 0x01 and 0x00 give a packet size of 256. A stream end during
                        // the header leaves _size at 0 and stops the read.
                        _data._size = (short)((hiByte << 8) + loByte);
                    }

                    // A zero-length packet is the terminator written by end. Reading stops there
                    // with whatever was already collected.
                    if (_data._size == 0) {
                        break;
                    }

                    // The chunk is capped at the bytes still wanted, so a 512-byte packet read
                    // with count 100 leaves 412 in _size for the next call.
                    short    chunk = _data._size;
                    if (chunk > count) {
                        chunk = (short)count;
                    }

                    // receive keeps reading until the chunk is complete or the stream ends. Zero
                    // bytes means the peer closed the connection in the middle of a packet.
                    short    bytes_read = (short)receive(buffer, offset, chunk);
                    if (bytes_read == 0) {
                        throw new IOException("synchronization protocol failure: too few bytes");
                    }

                    _data._size -= bytes_read;
                    totalsize += bytes_read;
                    count -= bytes_read;
                    if (count <= 0) {
                        break;
                    }

                    offset += bytes_read;
                } catch (IOException ex) {
                    _data.diagnoseError(ex);
                    break;
                }
            }while(true);

            return totalsize;
        }

        /**
         * Returns the next data byte as 0 to 255. It returns -1 at a zero-length packet, at end of
         * stream or after an I/O error, reading a new header first when the current packet is used
         * up.
         */
        public int readByte()
        {
            int    val = -1;

            try {
                if (_data._size == 0) {
                    // Read the two-byte packet length header
                    _data._size = 0;
                    short    hiByte = (short)receive();
                    if (hiByte == -1) {
                        return val;
                    }

                    short    loByte = (short)receive();
                    if (loByte == -1) {
                        return val;
                    }

                    _data._size = (short)((hiByte << 8) + loByte);
                }

                if (_data._size == 0) {
                    return val;
                }

                val = receive();
                _data._size--;
            }catch(IOException ex){
                _data.diagnoseError(ex);
                return val;
            }

            return val;
        }

        /**
         * Appends count bytes from the start of bytes to the packet buffer. Whenever the buffer is
         * already full before a byte is stored, it is sent as one packet first. It returns true
         * only when every byte was taken, and false if a send failed or count was 0 or less.
         */
        public boolean writeBytes( byte[] bytes, int count )
        {
            boolean  success = false;
            int      bi = 0;
            short    remotesize = _data._size;

            for(;count > 0;) {
                // The full buffer is only sent when another byte is waiting. If _size is 500 and
                // 20 bytes arrive, 12 fill the buffer to 512, the packet is sent, and the other 8
                // start a new buffer.
                if (remotesize >= SocketData.PACKET_SIZE) {
                    // Buffer full: send it as one packet
                    _data._size = remotesize;
                    remotesize = 0;
                    boolean successb = false;

                    SocketConnection    remote = this;
                    try {
                        remote._data._short[0] = (byte)(remote._data._size >> 8);
                        remote._data._short[1] = (byte)remote._data._size;

                        remote.send(remote._data._short, 0, 2);
                        remote._output.flush();
                        if (remote._data._size != 0) {
                            remote.send(remote._data._buffer, 0, remote._data._size);
                        }
                        remote._output.flush();
                        successb = true;
                    } catch (IOException ex) {
                        remote._data.diagnoseError(ex);
                        successb = false;
                    }

                    // After a failed send the loop stops with the rest of the bytes dropped, and
                    // success stays false.
                    _data._size = 0;
                    if (!successb) {
                        break;
                    }
                 }

                // The byte is stored at the current fill position, and then both the fill position
                // and the source index move forward by one.
                short temp1 = (short)(remotesize);
                remotesize++;
                int temp2 = bi;
                bi++;
                _data._buffer[temp1] = bytes[ temp2 ];
                count-- ;
                if (count == 0) {
                    success = true;
                }
            }

            // The fill count goes back into _data so that the next writeBytes call or end
            // continues from it.
            _data._size = remotesize;

            return success;
        }

        /**
         * Lowest layer of the send path: send calls this, and it writes to the socket's output
         * stream. Subclasses can override either layer to change how bytes leave.
         */
        protected void socketSend(byte[]  buffer, int offset, int count) throws IOException
        {
            _output.write(buffer, offset, count);
        }

        protected void socketSend(byte[] buffer) throws IOException
        {
            _output.write(buffer);
        }

        protected void socketSend(int value) throws IOException
        {
            _output.write(value);
        }

        protected void send(byte[] buffer, int offset, int count) throws IOException
        {
            socketSend(buffer, offset, count);
        }

        protected void send(byte[]  buffer) throws IOException
        {
            send(buffer, 0, buffer.length);
        }

        /**
         * Loops because one stream read may return fewer bytes than asked. It returns the total
         * read, which is below count only if the stream ended or a read returned 0.
         */
        protected int socketReceive(byte[]  buffer, int offset, int count) throws IOException
        {
            int total_read = 0;
            // Read the requested bytes
            while(true) {
                int read = _input.read(buffer, offset, count);
                // Stop at end of stream
                if (read < 0) {
                    break;
                }
                total_read += read;
                // A zero-byte read also ends the loop, so the caller gets a short total instead of
                // waiting.
                if (read == 0) {
                    break;
                }
                // Change count to the remaining amount
                count -= read;

                // Break if no remaining bytes
                if (count <= 0) {
                    break;
                }

                // Increment offset for the next read
                offset += read;
            }
            return total_read;
        }

        protected int socketReceive(byte[] buffer) throws IOException
        {
            return socketReceive(buffer, 0, buffer.length);
        }

        /**
         * Returns one byte as 0 to 255, or -1 at end of stream. read and readByte use this to
         * detect a peer that closed before a full header arrived.
         */
        protected int socketReceive() throws IOException
        {
            return _input.read();
        }

        protected int receive(byte[] buffer, int offset, int count) throws IOException
        {
            return socketReceive(buffer, offset, count);
        }

        protected int receive(byte[] buffer) throws IOException
        {
            return receive(buffer, 0, buffer.length);
        }

        /**
         * receive is the layer the framing code calls, and by default it passes straight through
         * to the socket layer.
         */
        protected int receive() throws IOException
        {
            return socketReceive();
        }
    }

    /**
     * Compile-time switches for debug tracing. Both are off.
     */
    static final boolean DUMP_PROGRESS = false;
    static final boolean DUMP_SOCKET = false;

    // Creates a new UlstreamData instance from the given options, which are
    // either an attribute string or the server name to connect to.

    public UlStreamData create(String options, Object context)
    {
        // Returns null when the options name a host that cannot be resolved or when startUp
        // refuses.
        SocketData sockdata = new SocketData();
        if (!initialize(sockdata, options)) {
            sockdata = null;
        }
        return sockdata;
    }

    protected boolean  initialize(SocketData sockdata, String options)
    {
        // Options are applied before startUp runs, so a subclass hook sees the final server and
        // port.
        if (!sockdata.getOptions(options) || !sockdata.startUp()) {
            // Marks the new data as failed before it is dropped. create then returns null, so
            // nothing reads the flag.
            sockdata.diagnoseError(new IOException("synchronization protocol failure: during startup"));
            destroy(sockdata);
            return false;
        }
        return true;
    }

    // Destroys the stream component of stream handle created
    // previously by the driver

    public boolean destroy(UlStreamData stream){
        // Holds no resources, so there is nothing to release. Sockets belong to the connections
        // and are closed by close.
        return true;
    }

    /**
     * Returns false, which reports that the driver does not allow more than one open at a time.
     */
    public boolean isMultiOpenFunc(){
        return false;
    }

    //------------------- Debug utility  methods  --------------------
    static final String  XFER_READ = null;
    static final String   XFER_WRITE = null;

    /**
     * The body is empty, so calls to it do nothing.
     */
    static final void dumpTransfer(String func
                                  , byte[]  buffer
                                  , int offset
                                  , int count
                                )
    {
    }

}
