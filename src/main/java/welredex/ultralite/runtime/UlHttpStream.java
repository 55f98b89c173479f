/*
 * Carries a byte stream over HTTP on a plain socket, optionally through a proxy: outgoing data
 * goes out as POST bodies and incoming data is fetched with GET requests. HttpData turns the
 * option string into connection settings, opens the socket, builds request URLs and Host lines,
 * and hands the socket to the HttpConnection it creates. HttpConnection runs a state machine held
 * in _state. writeBytes buffers up to 512 bytes, and send frames them as packets with a two-byte
 * big-endian length under a POST header. Reads issue a GET, parse the reply header, then remove
 * chunk or Content-Length framing and the packet lengths. A packet length of zero marks the end of
 * a message; end, close and reads send that marker for a POST still open before moving on, and a
 * session cookie from a reply is kept per connection and sent on every request.
 */
package welredex.ultralite.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Stream factory: create returns HTTP-specific stream data, whose open method yields the
 * HttpConnection that does the protocol work.
 */
public class UlHttpStream extends UlSocketStream {
    static final boolean DUMP_CALLS = false;

    /**
     * Returns null rather than a half-configured object when initialize on the new data reports
     * failure; user_data is not used here.
     */
    public UlStreamData create(String store_params, Object user_data) {
        HttpData data = new HttpData();
        if (!initialize(data, store_params)) {
            data = null;
        }
        return data;
    }

    /**
     * Connection settings for the HTTP transport, taken from the defaults below and then from the
     * option string, plus the factory that opens a socket and wraps it in an HttpConnection.
     */
    protected static class HttpData extends SocketData {
        static String HTTP_1_0 = "1.0";
        static String HTTP_1_1 = "1.1";

        private static int DEFAULT_HTTP_PORT = 80;
        private static String DEFAULT_HTTP_VERSION = UlHttpStream.HttpData.HTTP_1_1;
        private static String DEFAULT_URL_SUFFIX = "Mobilink/";
        /**
         * Packet-type codes: 0 frames bodies as chunks, and 1 sends a Content-Length body with one
         * POST per send call; connections start from _default_packet_type, and receiveHeader may
         * switch the value from reply headers.
         */
        static int HTTP_CHUNKED = 0;
        static int HTTP_FIXED_LENGTH = HTTP_CHUNKED + 1;
        protected String _http_version;
        protected String _url_suffix;
        protected boolean _using_proxy;
        protected InetAddress _synch_host;
        protected int _synch_port;
        protected String _client_id;
        protected boolean _default_persistent_conn;
        protected int _default_packet_type;

        /**
         * Defaults are port 80, HTTP 1.1, the built-in URL suffix, no proxy, non-persistent
         * connections and fixed-length bodies; getOptions may override each of them.
         */
        HttpData() {
            _port_number = DEFAULT_HTTP_PORT;
            _http_version = DEFAULT_HTTP_VERSION;
            _url_suffix = DEFAULT_URL_SUFFIX;
            _using_proxy = false;
            // The synch pair (the server named in the URL and the Host line) starts equal to the
            // connect target; without a proxy, getOptions copies it again after the base options
            // have been applied.
            _synch_port = _port_number;
            _synch_host = _server_name;
            _client_id = null;
            _default_persistent_conn = false;
            _default_packet_type = HTTP_FIXED_LENGTH;
        }

        /**
         * Opens a TCP socket to _server_name:_port_number, which after getOptions is the proxy
         * when one is configured, and wraps it through createConnection. No server name, a connect
         * failure on every port of the local range, or a socket option error all yield null rather
         * than an exception.
         */
        public UlStreamConnection open() {
            Socket s = null;

            try { // catch IOException
                if (_server_name == null) { // if there is no server name
                    s = null;
                } else if (_client_port_hi != 0) { // then there is a port
                                                   // range
                    for (int current_port = _client_port_lo;; current_port++) {
                        try {
                            // Tries each local port from _client_port_lo upward, bound to the
                            // local host address, and keeps the first socket that connects; the
                            // loop gives up only when current_port equals _client_port_hi, so the
                            // range needs lo not above hi.
                            s = new Socket(_server_name, _port_number,
                                    InetAddress.getLocalHost(), current_port);
                            break;
                        } catch (IOException e) {
                            if (current_port == _client_port_hi) {
                                s = null;
                                break;
                            }
                        }
                    }
                } else {
                    s = new Socket(_server_name, _port_number);
                }

                try {
                    if (s != null) {
                        // Small writes such as length prefixes and CRLFs can be coalesced into
                        // fewer TCP segments while the delay is left on.
                        s.setTcpNoDelay(false); // enable Nagle's algorithm

                        // _time_out is the read timeout in milliseconds, with 0 meaning wait
                        // forever; an expired read throws SocketTimeoutException, an IOException
                        // that the read paths below catch.
                        s.setSoTimeout(_time_out);
                    }
                } catch (SocketException e) {
                    s = null;
                }
            } catch (IOException e) {
                s = null;
            }

            // A failure of getInputStream or getOutputStream also yields null; on success, both
            // streams of the connection come from this one socket.
            try {
                return s == null ? null : createConnection(s, s
                        .getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Uses the synch host's numeric address plus the synch port, so host address A with port
         * 2439 gives 'Host: A:2439'; behind a proxy the synch pair is the final server, so the
         * Host line names that server and not the proxy.
         */
        public String getHostLine() {
            StringBuffer buf = new StringBuffer("Host: ");

            buf.append(_synch_host.getHostAddress()).append(":").append(
                    _synch_port);

            return buf.toString();
        }

        /**
         * Applies the HTTP options after the base socket options. Returns false when the base
         * options fail, the attribute string does not parse, version is not exactly 1.0 or 1.1, or
         * a proxy host cannot be resolved. A non-numeric proxy_port makes Integer.parseInt throw
         * NumberFormatException, which is not caught here.
         */
        protected boolean getOptions(String store_params) {
            if (!super.getOptions(store_params)) {
                return false;
            }
            UlStreamAttributes stream_params = null;

            // With no option string, the constructor defaults stand, including the synch pair
            // copied at construction time.
            if (store_params == null) {
                return true;
            } else {
                stream_params = new UlStreamAttributes();
                boolean success = stream_params.initialize(store_params);
                if (!success) {
                    return false;
                }
                try {
                    // get the HTTP version
                    String version = stream_params.getValue("version");
                    if (version != null) {
                        // The version is matched exactly; any other value, such as '2', rejects
                        // the whole option set.
                        if (version.equals(HTTP_1_0)) {
                            _http_version = HTTP_1_0;
                        } else {
                            if (version.equals(HTTP_1_1)) {
                                _http_version = HTTP_1_1;
                            } else {
                                return false;
                            }
                        }
                    }

                    // get the HTTP proxy port
                    String proxy_port = stream_params.getValue("proxy_port");
                    if (proxy_port != null) {
                        // Either proxy option turns proxy mode on; until the swap below,
                        // _synch_port and _synch_host hold the proxy's port and host, so if only
                        // proxy_host is given, the proxy port is whatever _synch_port held before
                        // this call.
                        _using_proxy = true;
                        _synch_port = Integer.parseInt(proxy_port);
                    }

                    // get the HTTP proxy host name
                    String proxy_host = stream_params.getValue("proxy_host");
                    if (proxy_host != null) {
                        _using_proxy = true;
                        _synch_host = InetAddress.getByName(proxy_host);
                    }

                    // get the HTTP url_suffix
                    String url_suffix = stream_params.getValue("url_suffix");
                    if (url_suffix != null) {
                        _url_suffix = url_suffix;
                    }

                    // Swap the port and host for the proxy and final server
                    if (_using_proxy) {
                        int temp_port = _port_number;
                        _port_number = _synch_port;
                        _synch_port = temp_port;

                        InetAddress temp_host = _server_name;
                        _server_name = _synch_host;
                        _synch_host = temp_host;
                    } else {
                        // Without a proxy, the URL and the Host line name the same server that the
                        // socket connects to.
                        _synch_port = _port_number;
                        _synch_host = _server_name;
                    }

                    // get the _client_id name
                    String client_id = stream_params.getValue("_client_id_");
                    if (client_id != null) {
                        _client_id = client_id;
                    }

                    // Only the exact strings 'true' and 'false' change the persistence default;
                    // any other value is ignored, unlike an unknown version, which fails.
                    String conn_default = stream_params.getValue("persistent");
                    if (conn_default != null) {
                        if (conn_default.equals("true")) {
                            _default_persistent_conn = true;
                        } else if (conn_default.equals("false")) {
                            _default_persistent_conn = false;
                        }
                    }

                    // Only 'chunked' or 'fixed' change the body framing default; any other value
                    // keeps the default.
                    String type_default = stream_params.getValue("content_type");
                    if (type_default != null) {
                        if (type_default.equals("chunked")) {
                            _default_packet_type = UlHttpStream.HttpData.HTTP_CHUNKED;
                        } else if (type_default.equals("fixed")) {
                            _default_packet_type = UlHttpStream.HttpData.HTTP_FIXED_LENGTH;
                        }
                    }

                } catch (UnknownHostException uhE) {
                    // An unresolvable proxy host is reported through diagnoseError and fails the
                    // option parse.
                    diagnoseError(uhE);
                    return false;
                }

            }

            return true;
        }

        /**
         * Factory hook called from open; the returned connection applies the HTTP framing and
         * request handling below to the socket's streams.
         */
        protected SocketConnection createConnection(Socket s,
                InputStream http_input, OutputStream http_output) {
            return new HttpConnection(s, http_input, http_output, this);
        }

        /**
         * A request through a proxy needs the absolute form with the final server's address and
         * port; a direct request uses only the path, i.e. '/' plus the suffix.
         */
        protected String generateURL() {
            if (_using_proxy) {
                return "http://" + _synch_host.getHostAddress() + ":"
                        + _synch_port + "/" + _url_suffix;
            } else {
                return "/" + _url_suffix;
            }
        }
    }

    /**
     * State machine over one socket: _state records whether a POST is being sent, a reply is being
     * read, or neither, and each operation first completes whatever the other direction left open.
     * _data._size counts buffered outgoing bytes in writeBytes and end, but the bytes left in the
     * current incoming packet in read, so buffered writes have to be flushed by end before
     * reading.
     */
    protected static class HttpConnection extends SocketConnection {
        // State Machine Variables
        private int _state;
        /**
         * Kind of the last parsed header (HTTP_GET, HTTP_POST or HTTP_REPLY); a request succeeds
         * only when its answer parses as HTTP_REPLY.
         */
        private int _header_type;
        /**
         * Bytes left in the current body unit: one chunk in chunked mode, or the whole
         * Content-Length body in fixed mode.
         */
        private int _chunk_length;
        private boolean _chunk_len_received;
        private int _max_chunk_length;
        private int _max_request_length;
        /**
         * When true, a zero-size chunk must be followed by a CRLF, which is read and checked; it
         * is set only in the constructor.
         */
        private boolean _last_chunk_crlf;
        /**
         * When false and a cookie is held, each new request closes and reopens the socket first;
         * parsed request lines and Connection headers update it.
         */
        private boolean _persistent_conn;
        /**
         * HttpData.HTTP_CHUNKED or HTTP_FIXED_LENGTH, used for both sending and receiving; reply
         * headers can switch it.
         */
        private int _http_packet_type;
        /**
         * Reset for each header, so a Content-Length that follows Transfer-encoding: chunked in
         * the same header is ignored.
         */
        private boolean _header_has_chunked;
        /**
         * Set when read meets the zero-length end packet and cleared when a new POST starts; when
         * send begins from a receive state, endReceive fails unless it is set.
         */
        private boolean _reads_complete;

        // To remember the Cookie
        protected HttpCookie _conn_cookie;

        /**
         * READY means no request is open, the RECEIVE states track progress through a GET reply,
         * and the SEND states track progress through a POST; once ERROR is set, read returns 0,
         * writeBytes and end return false, and send and receive throw.
         */
        public static final int HTTP_READY = 0;
        public static final int HTTP_RECEIVE_HEADER = 1;
        public static final int HTTP_RECEIVE_CHUNK_LENGTH = 2;
        public static final int HTTP_RECEIVE_DATA = 3;
        public static final int HTTP_SEND_HEADER = 4;
        public static final int HTTP_SEND_CHUNK_LENGTH = 5;
        public static final int HTTP_SEND_DATA = 6;

        public static final int HTTP_ERROR = -1;

        // Type of incoming server message
        public static final int HTTP_GET = 1;
        public static final int HTTP_POST = 2;
        public static final int HTTP_REPLY = 3;

        /**
         * Both bytes are below 0x80, so comparing them with the unsigned int octets from
         * socketReceive needs no masking.
         */
        public static final byte[] CRLFBytes = { 0x0d, 0x0a };

        // Constants for parsing
        public static final String HTTP_DELIMITERS = " \t\r:,(){}";
        public static final String HTTP_CRLF = new String(CRLFBytes, 0, 2);
        public static final String HTTP_SCODE_OK = "200";
        public static final String HTTP_SCODE_NO_CONTENT = "204";

        public static final String HTTP_KEYWORD_OK = "OK";
        public static final String HTTP_KEYWORD_NO_CONTENT = "No Content";

        // Keywords for outoing messages
        public static final String HTTP_KEYWORD_GET = "GET";
        public static final String HTTP_KEYWORD_POST = "POST";
        public static final String HTTP_KEYWORD_CONTENT_TYPE = "Content-Type";
        public static final String HTTP_KEYWORD_CONTENT_LENGTH = "Content-Length";
        public static final String HTTP_KEYWORD_TRANSFER_ENCODING = "Transfer-encoding";
        public static final String HTTP_KEYWORD_CHUNKED = "chunked";
        public static final String HTTP_KEYWORD_USER_AGENT = "User-Agent";
        public static final String HTTP_KEYWORD_SET_COOKIE = "Set-Cookie";
        public static final String HTTP_KEYWORD_SERVER = "Server";
        public static final String HTTP_KEYWORD_EXPIRES = "Expires";
        public static final String HTTP_KEYWORD_DATE = "Date";
        public static final String HTTP_KEYWORD_CONNECTION = "Connection";
        public static final String HTTP_KEYWORD_PROXY_CONNECTION = "Proxy-Connection";
        public static final String HTTP_KEYWORD_KEEP_ALIVE = "Keep-Alive";
        public static final String HTTP_KEYWORD_CLOSE = "close";
        public static final String HTTP_KEYWORD_PRAGMA = "Pragma";
        public static final String HTTP_KEYWORD_CACHE_CONTROL = "Cache-Control";
        public static final String HTTP_KEYWORD_NO_CACHE = "no-cache";
        public static final String HTTP_KEYWORD_HOST = "Host";
        public static final String HTTP_KEYWORD_ML_CLIENT_ID = "ml-client-id";
        public static final String HTTP_KEYWORD_COOKIE = "Cookie";

        // Constants regarding header size and syncinfo packet size
        public static final int HEADER_SIZE = 1024;
        /**
         * Outgoing bytes are buffered up to this many before sending, and send splits data into
         * packets of at most this many payload bytes, each with a two-byte length prefix.
         */
        public static final int HTTP_MAX_SPACKET_SIZE = 512;


        /**
         * Copies the per-connection defaults from the stream data; the cookie object is created
         * empty here, so _conn_cookie starts non-null.
         */
        protected HttpConnection(Socket socket, InputStream http_input,
                OutputStream http_output, SocketData data) {
            super(socket, http_input, http_output, data);
            HttpData hData = (HttpData) data;

            _state = HTTP_READY;
            _chunk_length = 0;
            _last_chunk_crlf = true;
            _reads_complete = false;
            // depending on the HTTP version, the max request length is different
            if (hData._http_version.equals(HttpData.HTTP_1_0)) {
                _max_request_length = 0;
                _max_chunk_length = Integer.MAX_VALUE;
            } else {
                _max_request_length = Integer.MAX_VALUE;
                _max_chunk_length = Integer.MAX_VALUE;
            }

            // initializing the HTTP cookie information
            _conn_cookie = new HttpCookie();

            _persistent_conn = hData._default_persistent_conn;

            _http_packet_type = hData._default_packet_type;
        }

        /**
         * Finishes whatever the connection was doing, then closes the socket through super.close,
         * which runs even after an HTTP failure because it is evaluated first in the final AND.
         * READY gives true. A partly read reply is drained up to the next chunk size and succeeds
         * only if read had seen the end packet. An open POST gets an end packet and its reply
         * header is read. RECEIVE_DATA, SEND_DATA and ERROR report false.
         */
        public boolean close() {
            boolean result = false;

            switch (this._state) {
            case HTTP_READY:
                result = true;
                break;
            case HTTP_RECEIVE_HEADER:
            case HTTP_RECEIVE_CHUNK_LENGTH:
                try {
                    boolean done_reading = (_state == HTTP_READY);
                    if (_state == HTTP_RECEIVE_CHUNK_LENGTH
                            || _state == HTTP_RECEIVE_HEADER) {
                        done_reading = true;
                        if (_state == HTTP_RECEIVE_CHUNK_LENGTH) { // left off at the chunk length
                                                                   // calculate chunk length
                            int octet;
                            boolean valid_character = true;
                            int chunk_length = 0;

                            while (true) {
                                // Parses a hex chunk-size line: hex digits accumulate, any other
                                // byte (CR, chunk extensions) is skipped, and LF ends the line, so
                                // '1A\r\n' gives 1*16+10 = 26; end of stream gives -1.
                                octet = socketReceive();

                                if (octet == -1) {
                                    valid_character = false;
                                    chunk_length = -1;
                                    break;
                                }
                                if (octet >= 0x30 && octet <= 0x39) {
                                    valid_character = true;
                                    chunk_length = chunk_length * 16 + octet - 0x30;
                                } else if (octet >= 0x61 && octet <= 0x66) {
                                    valid_character = true;
                                    chunk_length = chunk_length * 16 + 10 + octet - 0x61;
                                } else if (octet >= 0x41 && octet <= 0x46) {
                                    valid_character = true;
                                    chunk_length = chunk_length * 16 + 10 + octet - 0x41;
                                } else if (octet == (int) '\n') {
                                    break;
                                }
                            }
                            _chunk_length = chunk_length;

                            // A nonzero size means reply data is still unread, so close reports
                            // false; a zero-size last chunk must be followed by an exact CRLF.
                            if (_chunk_length != 0) { // full response cont. remaining
                                done_reading = false;
                            } else if (_last_chunk_crlf) { // if there are extra CRLF bytes
                                                           // Read CRLF at the end of the chunk
                                boolean valid_delimiter = true;

                                if ((socketReceive() != CRLFBytes[0])
                                        || (socketReceive() != CRLFBytes[1])) {
                                    valid_delimiter = false;
                                }

                                if (!valid_delimiter) {
                                    done_reading = false;
                                }
                            }
                        }
                        _state = HTTP_READY;
                        // The state returns to READY whether or not the drain succeeded; success
                        // also needs _reads_complete, meaning read consumed the zero-length end
                        // packet.
                        if (done_reading && _reads_complete) {
                            result = true;
                        } else
                            result = false;
                    }
                } catch (IOException e) {
                    result = false;
                }
                break;
            // An open POST is ended with two zero bytes, the zero packet length that read treats
            // as the end of a message.
            case HTTP_SEND_HEADER:
            case HTTP_SEND_CHUNK_LENGTH:
                try {
                    boolean done_reading = false;

                    HttpData http_data = (HttpData) _data;

                    switch (_state) {
                    case HTTP_READY:
                        done_reading = true;
                        break;
                    case HTTP_SEND_HEADER:
                        // Fixed-length mode: a new POST with Content-Length 2 whose body is just
                        // the two zero bytes.
                        done_reading = sendPOSTHeader(2);
                        if (done_reading) {
                            byte buffer[] = new byte[2];

                            socketSend(buffer);
                        }
                        break;
                    case HTTP_SEND_CHUNK_LENGTH:
                        // Chunked mode: a last chunk of size 2 holding the end packet, then the
                        // terminating zero chunk and blank line, i.e. '2\r\n', 0x00 0x00, '\r\n',
                        // '0\r\n\r\n'.
                        socketSend(Integer.toHexString(2).getBytes());
                        socketSend(CRLFBytes);

                        byte buffer[] = new byte[2];

                        socketSend(buffer);
                        socketSend(CRLFBytes);

                        socketSend(Integer.toHexString(0).getBytes());
                        socketSend(CRLFBytes);
                        socketSend(CRLFBytes);
                        done_reading = true;
                        break;
                    default:
                        break;
                    }

                    // The reply header must parse as an HTTP reply before the state returns to
                    // READY; a failed reply leaves the state unchanged but does not change result,
                    // which reflects only the sending step.
                    if (done_reading && receiveHeader(http_data)
                            && _header_type == HTTP_REPLY) {
                        _state = HTTP_READY;
                    }
                    result = done_reading;
                } catch (IOException e) {
                    result = false;
                }
                break;
            }
            result = super.close() && result;
            return result;
        }

        /**
         * Ends an outgoing message: sends the buffered bytes as framed packets and flushes, then
         * sends the end packet as the state requires and reads the reply header. done_flushing is
         * set only when buffered bytes were sent, so with _data._size at 0 no end packet goes out
         * and end returns false. In fixed mode, send leaves SEND_HEADER after its own POST, so end
         * issues a second POST carrying only the end packet.
         */
        public boolean end() {
            boolean result = false;

            if (_state != HTTP_ERROR) {
                try {
                    boolean done_flushing = false;

                    if (_state != HTTP_ERROR && _data._size > 0) {
                        byte[] temp_buffer = _data._buffer;
                        int temp_size = _data._size;

                        try {
                            send(temp_buffer, 0, temp_size);
                            _data._size = 0;
                            done_flushing = true;
                        } catch (IOException e) {
                            _data.diagnoseError(e);
                            _state = HTTP_ERROR;
                        }
                    }

                    boolean done_reading = false;

                    // The end packet goes out only after both the buffered data and the socket
                    // flush succeeded.
                    if (done_flushing && flush()) {
                        HttpData http_data = (HttpData) _data;

                        switch (_state) {
                        case HTTP_READY:
                            done_reading = true;
                            break;
                        case HTTP_SEND_HEADER:
                            // Same framing as in close: a two-byte POST in fixed mode, or a last
                            // two-byte chunk plus the terminating chunk in chunked mode.
                            done_reading = sendPOSTHeader(2);
                            if (done_reading) {
                                byte buffer[] = new byte[2];

                                socketSend(buffer);
                            }
                            break;
                        case HTTP_SEND_CHUNK_LENGTH:
                            socketSend(Integer.toHexString(2).getBytes());
                            socketSend(CRLFBytes);

                            byte buffer[] = new byte[2];

                            socketSend(buffer);
                            socketSend(CRLFBytes);

                            socketSend(Integer.toHexString(0).getBytes());
                            socketSend(CRLFBytes);
                            socketSend(CRLFBytes);
                            done_reading = true;
                            break;
                        default:
                            break;
                        }

                        // end returns true only when the reply header is an HTTP reply; the state
                        // then returns to READY, so the next read issues a GET.
                        if (done_reading && receiveHeader(http_data)
                                && _header_type == HTTP_REPLY) {
                            result = true;
                            _state = HTTP_READY;
                        } else
                            result = false;
                    }

                    // States the switch does not handle, such as SEND_DATA or the receive states,
                    // leave done_reading false, and end reports false.
                    if (!done_reading) {
                        result = false;
                    }

                } catch (IOException e) {
                    _data.diagnoseError(e);
                    _state = HTTP_ERROR;
                }
            }

            return result;
        }

        /**
         * Reads one message's payload, removing the two-byte big-endian length that send put in
         * front of each packet, and _data._size carries the bytes left in the current packet
         * across calls. Returns the count copied, which is below requested_size only at the
         * zero-length end packet or on an error. After the end packet every call returns 0 until a
         * new POST clears _reads_complete. IOExceptions go to diagnoseError and are not thrown.
         */
        public int read(byte[] buffer, int start_offset, int requested_size) {
            int retrieved_bytes = 0;

            try {
                // ERROR throws at once, so the failure is reported through diagnoseError and 0 is
                // returned.
                if (_state == HTTP_ERROR) {
                    throw new IOException("synchronization protocol failure: http read error");
                }
                if (_reads_complete) {
                    return retrieved_bytes;
                }
                int offset = start_offset;
                int remaining_size = requested_size;
                int bytes_read = 0;
                int actual_read = 0;
                boolean done_reading = true;

                while (true) { // not yet read in a full message
                    if (_data._size == 0) {
                        // each packet starts with a two byte length
                        int octet;
                        int chunk_length = 0;
                        short short_length = 0;

                        // A new packet starts here: two octets give the length, high byte first,
                        // so 0x01 0x00 gives 256.
                        octet = receive();
                        if (octet != -1) {
                            chunk_length = (octet << 8);
                        } else {
                            throw new IOException("premature end of socket stream");
                        }
                        octet = receive();
                        if (octet != -1) {
                            chunk_length += octet;
                        } else {
                            throw new IOException("premature end of socket stream");
                        }

                        // The length is stored through a short cast to match _data._size; send
                        // never frames more than 512 bytes per packet.
                        short_length = (short) chunk_length;
                        _data._size = short_length;

                        // A zero length is the end-of-message marker: it sets _reads_complete and
                        // stops, returning what was copied so far.
                        if (_data._size == 0) {
                            _reads_complete = true;
                            break;
                        }
                    }
                    // Copies no more than the packet still holds or the caller still wants, so one
                    // request can span several packets and one packet several calls.
                    actual_read = (_data._size > remaining_size) ? remaining_size
                            : _data._size;

                    bytes_read = receive(buffer, offset, actual_read);

                    if (bytes_read == 0) {
                        throw new IOException("synchronization protocol failure: too few bytes");
                    }

                    _data._size -= bytes_read;
                    offset += bytes_read;
                    retrieved_bytes += bytes_read;
                    remaining_size -= bytes_read;

                    // Stops once the caller's request is filled; otherwise the loop continues in
                    // the current or the next packet.
                    done_reading = remaining_size > 0 ? false : true;

                    if (done_reading)
                        break;

                }
            } catch (IOException e) {
                _data.diagnoseError(e);
            }

            return retrieved_bytes;
        }

        /**
         * Buffers outgoing bytes in _data._buffer; when 512 are buffered and another byte waits,
         * the 512 go out through send and the output is flushed. With 500 buffered, writing 20
         * copies 12, sends 512, then copies 8, leaving _size at 8. Returns true only when all size
         * bytes were copied, so size 0 or an error gives false; _data._buffer needs room for 512
         * bytes.
         */
        public boolean writeBytes(byte[] data, int size) {
            boolean is_finished = false;
            int i = 0;
            int count = size;
            short temp_buffer_size = _data._size;

            if (_state == HTTP_ERROR) {
                return is_finished;
            }

            while (count > 0) {
                // The check comes before the copy, so a buffer that has just become full stays
                // unsent until the next byte or until end.
                if (temp_buffer_size >= HTTP_MAX_SPACKET_SIZE) {
                    _data._size = temp_buffer_size;
                    temp_buffer_size = 0;
                    try {
                        if (_data._size != 0) {
                            send(_data._buffer, 0, _data._size);
                        }
                        _output.flush();
                    } catch (IOException e) {
                        _data.diagnoseError(e);
                        // After the break, _size is set from temp_buffer_size, already 0 here, so
                        // the bytes that were being sent are dropped.
                        _state = HTTP_ERROR;
                        break;
                    }
                    _data._size = 0;
                }
                _data._buffer[temp_buffer_size++] = data[i++];
                count--;
                if (count == 0) {
                    is_finished = true;
                }
            }

            _data._size = temp_buffer_size;

            return is_finished;
        }

        /**
         * Sends requested_size bytes as one HTTP body split into packets of at most 512 payload
         * bytes, each preceded by its two-byte big-endian length. It first closes out a partly
         * read reply through endReceive, then writes the POST header and, in chunked mode, the
         * chunk size line. In fixed mode each call is a whole POST whose reply header is read
         * before returning; in chunked mode each call adds one chunk and leaves the POST open.
         */
        protected void send(byte[] s, int start_offset, int requested_size) throws IOException {
            int length_length = 2;

            byte[] buffer = new byte[length_length];
            String error_string = "Error sending HTTP stream";

            // data size plus a two byte length in front of every packet
            int structure_size = requested_size + length_length
                    * ((requested_size - 1 - (requested_size - 1)
                            % HTTP_MAX_SPACKET_SIZE)
                            / HTTP_MAX_SPACKET_SIZE + 1);

            // structure_size adds two length bytes per packet, i.e. requested +
            // 2*ceil(requested/512): 1000 bytes need 2 packets and give 1004, 512 give 514, and
            // 513 give 517.
            int chunk_length = 0;
            HttpData http_data = (HttpData) _data;

            while (requested_size > 0) {

                // Each pass runs the state machine up to where payload may be written; setting
                // ERROR and continuing reaches the default case on the next pass and throws, or,
                // once all bytes are sent, the check after the loop throws.
                switch (_state) {
                case HTTP_RECEIVE_HEADER:
                case HTTP_RECEIVE_CHUNK_LENGTH:
                    // A new POST may follow a reply only after that reply was read to its end
                    // packet; endReceive returns false otherwise.
                    boolean done_reading = endReceive();
                    if (!done_reading) {
                        _state = HTTP_ERROR;
                        continue;
                    }
                    // fall through

                case HTTP_READY:
                    // Starting a request clears _reads_complete, so the next read waits for the
                    // new reply's end packet.
                    _reads_complete = false;
                    _state = HTTP_SEND_HEADER;
                    // fall through

                case HTTP_SEND_HEADER:
                    done_reading = sendPOSTHeader(structure_size);
                    if (!done_reading) {
                        _state = HTTP_ERROR;
                        continue;
                    } else if (_http_packet_type == HttpData.HTTP_FIXED_LENGTH) {
                        _state = HTTP_SEND_DATA;
                        continue;
                    } else
                        _state = HTTP_SEND_CHUNK_LENGTH;
                    // fall through

                case HTTP_SEND_CHUNK_LENGTH:
                    // The chunk size line carries structure_size in hex, so 1004 is sent as '3ec'.
                    socketSend(Integer.toHexString(structure_size).getBytes());
                    socketSend(CRLFBytes);
                    _state = HTTP_SEND_DATA;
                    break;

                case HTTP_SEND_DATA:
                    break;
                default:

                    throw new IOException(error_string);

                }

                while (requested_size > 0) {
                    chunk_length = Math.min(requested_size,
                            HTTP_MAX_SPACKET_SIZE);
                    // Big-endian length prefix: 512 becomes 0x02 0x00, and 300 becomes 0x01 0x2C.
                    buffer[0] = (byte) (chunk_length >> 8);
                    buffer[1] = (byte) chunk_length;
                    socketSend(buffer, 0, buffer.length);
                    flush();

                    socketSend(s, start_offset, chunk_length);
                    requested_size -= chunk_length; // size remaining
                    start_offset += chunk_length;
                }

                // In chunked mode, the CRLF closes this chunk and the next send adds another chunk
                // to the same POST. In fixed mode the POST is complete, so its reply header must
                // be an HTTP reply, and the next send opens a new POST.
                if (_http_packet_type == HttpData.HTTP_CHUNKED) {
                    socketSend(CRLFBytes);
                    _state = HTTP_SEND_CHUNK_LENGTH;
                } else {
                    receiveHeader(http_data);
                    if (_header_type != HTTP_REPLY) {
                        _state = HTTP_ERROR;
                        continue;
                    }
                    _state = HTTP_SEND_HEADER;
                }
            }

            if (_state == HTTP_ERROR)
                throw new IOException(error_string);
        }

        /**
         * Returns one octet as 0..255 with the sign bit masked off, or otherwise the count that
         * receive(buffer) gave; read treats -1 as a premature end of the stream.
         */
        protected int receive() throws IOException {
            byte[] buffer = new byte[1];

            int size = receive(buffer);
            if (size == 1) {
                return buffer[0] & 0xff;
            }
            return size;
        }

        /**
         * Fills exactly size bytes of body data, making whatever requests the state needs: an open
         * POST is ended with the end packet, a GET is sent when no reply is pending, and chunk or
         * Content-Length framing is removed. _chunk_length holds what is left of each body unit,
         * so one call can cross chunks and GET replies. Returns size on success and throws
         * IOException once the state reaches ERROR.
         */
        protected int receive(byte[] buffer, int start_offset, int size)
                throws IOException {
            String error_string = "Error receiving HTTP stream";
            int octet;
            boolean valid_character = true;
            HttpData hData = (HttpData) _data;

            int remaining_bytes = size;
            int offset = start_offset;
            int chunk_bytes_received = 0;

            while (remaining_bytes > 0 && _state != HTTP_ERROR) {
                int current_read = 0;
                switch (_state) {
                case HTTP_SEND_HEADER:
                case HTTP_SEND_CHUNK_LENGTH:
                    // finish the pending request before reading the reply
                    boolean done_sending = false;

                    switch (_state) {
                    case HTTP_SEND_HEADER:
                        // Same end-packet framing as in end and close, so the POST is complete
                        // before the GET for the reply data is sent.
                        done_sending = sendPOSTHeader(2);
                        if (done_sending) {
                            byte end_marker[] = new byte[2];

                            socketSend(end_marker);
                        }
                        break;
                    case HTTP_SEND_CHUNK_LENGTH:
                        socketSend(Integer.toHexString(2).getBytes());
                        socketSend(CRLFBytes);

                        byte end_marker[] = new byte[2];

                        socketSend(end_marker);
                        socketSend(CRLFBytes);

                        socketSend(Integer.toHexString(0).getBytes());
                        socketSend(CRLFBytes);
                        socketSend(CRLFBytes);
                        done_sending = true;
                        break;
                    default:
                        break;
                    }

                    // Whatever the answer to that POST, the fall-through below moves on to
                    // RECEIVE_HEADER.
                    if (done_sending && receiveHeader(hData)
                            && _header_type == HTTP_REPLY) {
                        _state = HTTP_READY;
                    }
                    // fall through

                case HTTP_READY:
                    _state = HTTP_RECEIVE_HEADER;
                    // fall through

                case HTTP_RECEIVE_HEADER:
                    // beginReceive sends a GET and reads its header; in fixed mode _chunk_length
                    // then holds the Content-Length, or 0 after a 204 reply.
                    if (!beginReceive()) {
                        _state = HTTP_ERROR;
                        continue;
                    } else if (_http_packet_type == HttpData.HTTP_FIXED_LENGTH) {
                        _state = HTTP_RECEIVE_DATA;
                        continue;
                    } else
                        _state = HTTP_RECEIVE_CHUNK_LENGTH;
                    // fall through

                case HTTP_RECEIVE_CHUNK_LENGTH:
                    valid_character = true;
                    int chunk_length = 0;
                    // Same hex chunk-size parse as in endReceive, so 'ff\r\n' gives 255; end of
                    // stream gives -1.
                    while (true) {
                        octet = socketReceive();

                        if (octet == -1) {
                            valid_character = false;
                            chunk_length = -1;
                            break;
                        }

                        if (octet >= 0x30 && octet <= 0x39) {
                            valid_character = true;
                            chunk_length = chunk_length * 16 + octet - 0x30;
                        } else if (octet >= 0x61 && octet <= 0x66) {
                            valid_character = true;
                            chunk_length = chunk_length * 16 + 10 + octet - 0x61;
                        } else if (octet >= 0x41 && octet <= 0x46) {
                            valid_character = true;
                            chunk_length = chunk_length * 16 + 10 + octet - 0x41;
                        } else if (octet == (int) '\n') {
                            break;
                        }
                    }

                    _chunk_length = chunk_length;

                    // A zero-size chunk ends this reply; after its CRLF the state returns to
                    // RECEIVE_HEADER, so the next bytes come from a new GET.
                    if (_chunk_length == 0) { // end of chunk data
                        if (_last_chunk_crlf) {
                            // Then read CRLF at the end of the chunk

                            valid_character = true;

                            if ((socketReceive() != CRLFBytes[0])
                                    || (socketReceive() != CRLFBytes[1])) {
                                valid_character = false;
                            }

                            if (!valid_character) {
                                _state = HTTP_ERROR;
                                error_string = "Error reading end of chunk data in HTTP response";
                                continue;
                            }
                        }
                        _state = HTTP_RECEIVE_HEADER;
                    } else {
                        _state = HTTP_RECEIVE_DATA;
                    }
                    break;

                case HTTP_RECEIVE_DATA:
                    break;
                default:

                    throw new IOException(error_string);

                } // end switch

                // Reads what is left of the chunk or body, capped by what the caller still needs;
                // a short read is an error.
                current_read = Math.min(_chunk_length, remaining_bytes);
                chunk_bytes_received = socketReceive(buffer, offset, current_read);

                if (chunk_bytes_received != current_read) {
                    _state = HTTP_ERROR;
                    continue;
                }

                remaining_bytes -= chunk_bytes_received;
                offset += chunk_bytes_received;
                _chunk_length -= chunk_bytes_received;

                // In chunked mode an emptied unit is followed by a CRLF and then the next size
                // line; in fixed mode the body is done and a new GET follows.
                if (_chunk_length == 0) {
                    if (_http_packet_type == HttpData.HTTP_CHUNKED) {
                        valid_character = true;
                        if ((socketReceive() != CRLFBytes[0])
                                || (socketReceive() != CRLFBytes[1])) {
                            valid_character = false;
                        }

                        if (!valid_character) {
                            _state = HTTP_ERROR;
                            error_string = "Error reading end of chunk data in HTTP response";
                            continue;
                        }
                        _state = HTTP_RECEIVE_CHUNK_LENGTH;
                    } else
                        _state = HTTP_RECEIVE_HEADER;
                }
            } // end while

            // Errors are raised here, after the loop, so error_string can carry the more specific
            // chunk-end message set above.
            if (_state == HTTP_ERROR)
                throw new IOException(error_string);

            return size;
        }

        /**
         * Issues a GET for the next reply. For a non-persistent connection holding a cookie, the
         * socket is closed and reopened first. The request is the GET line, the shared headers and
         * a blank line, such as 'GET /suffix HTTP/1.1' followed by the Host line; success needs
         * the reply header to parse as an HTTP reply.
         */
        private boolean beginReceive() throws IOException {
            String message = null;
            boolean result = false;

            HttpData hData = (HttpData) _data;
            boolean reopen_ok = true;
            HttpData http_data = (HttpData) _data;
            String http_version = http_data._http_version;

            if ((!_persistent_conn) && (_conn_cookie != null)
                    && (_conn_cookie._isCookieSet)) {
                if (reopen_ok) {
                    if (!super.close() || !super.reopen())
                        reopen_ok = false;
                }
            }

            message = HTTP_KEYWORD_GET + " " + http_data.generateURL() + " "
                    + "HTTP/" + http_version + HTTP_CRLF;

            message += SendCommReqHeader(http_data); // send general request header

            message += HTTP_CRLF;

            if (reopen_ok) {
                socketSend(message.getBytes());
                flush();
            }

            if (reopen_ok && receiveHeader(hData)
                    && _header_type == HTTP_REPLY) {
                result = true;
            } else
                result = false;

            return result;
        }

        /**
         * Finishes reading a reply before a new request starts; READY returns true at once. From
         * RECEIVE_HEADER or RECEIVE_CHUNK_LENGTH the state goes to READY, and the result is true
         * only if no chunk data remains and read has seen the end packet. Any other state, such as
         * RECEIVE_DATA, returns false and keeps the state.
         */
        private boolean endReceive() throws IOException {
            boolean valid_character = true;
            boolean done_reading = false;
            if (_state == HTTP_READY) {
                return true;
            }
            if ((_state == HTTP_RECEIVE_CHUNK_LENGTH)
                    || (_state == HTTP_RECEIVE_HEADER)) {
                done_reading = true;
                if (_state == HTTP_RECEIVE_CHUNK_LENGTH) { // left off at the chunk length
                    // calculate chunk length
                    int octet;
                    int chunk_length = 0;

                    while (true) {
                        octet = socketReceive();

                        if (octet == -1) {
                            valid_character = false;
                            chunk_length = -1;
                            break;
                        }
                        if (octet >= 0x30 && octet <= 0x39) {
                            valid_character = true;
                            chunk_length = chunk_length * 16 + octet - 0x30;
                        } else if (octet >= 0x61 && octet <= 0x66) {
                            valid_character = true;
                            chunk_length = chunk_length * 16 + 10 + octet - 0x61;
                        } else if (octet >= 0x41 && octet <= 0x46) {
                            valid_character = true;
                            chunk_length = chunk_length * 16 + 10 + octet - 0x41;
                        } else if (octet == (int) '\n') {
                            break;
                        }
                    }
                    _chunk_length = chunk_length;

                    // A nonzero size means chunk data remains, so the reply was not read to its
                    // end.
                    if (_chunk_length != 0) {
                        // calculate full chunk rspse cont. remaining
                        done_reading = false;
                    } else if (_last_chunk_crlf) {
                        // if there are extra CRLF bytes
                        valid_character = true;

                        // Read CRLF at the end of the chunk
                        if ((socketReceive() != CRLFBytes[0])
                                || (socketReceive() != CRLFBytes[1])) {
                            valid_character = false;
                        }

                        if (!valid_character) {
                            done_reading = false;
                        }
                    }
                }
                _state = HTTP_READY;
            } else
                done_reading = false;

            if (done_reading && _reads_complete)
                return true;
            return false;

        }

        // Reads the next word of the header; a line end is returned as "\r".
        private String receiveHttpWord() throws IOException {
            String word = null;
            // Words are split at the characters in HTTP_DELIMITERS, which include the colon, so
            // 'Content-Length: 42' yields 'Content-Length' and then '42'. The delimiter that ends
            // a word is consumed. LF is not a delimiter: after a CR ends a word, the next call
            // meets the LF and returns the line-end marker. Returns null only when the first byte
            // read is end of stream.
            int octet = _input.read();
            if (octet != -1) {
                // skip leading delimiters
                while (HTTP_DELIMITERS.indexOf((char) octet, 0) != -1) {
                    octet = _input.read();
                }
                if (octet == (int) '\n') {
                    word = "\r";
                } else {
                    StringBuffer buf = new StringBuffer(16);
                    // '=' and ';' are not delimiters, so 'Set-Cookie: NAME=abc; Path=/' yields the
                    // single word 'NAME=abc;' for the cookie parser.
                    do {
                        buf.append((char) octet);
                        octet = _input.read();
                    } while (octet != -1
                            && HTTP_DELIMITERS.indexOf((char) octet, 0) == -1);
                    word = buf.toString();
                }
            }
            return word;
        }

        /**
         * Parses one header word by word, looking at the first word of each line and at the one or
         * two words after it, and returns at the blank line that ends the header. Returns
         * valid_header there, or false on end of stream or a bad Set-Cookie value. Sets
         * _header_type, _chunk_length, _http_packet_type, _persistent_conn and the cookie as it
         * goes.
         */
        private boolean receiveHeader(HttpData http_data) throws IOException {
            String http_version = http_data._http_version;
            boolean valid_header = true;
            // True while the next word starts a line; set false after that word and true again at
            // each line end.
            boolean parsing_first_line = true; // at the start of a header line
            // Stays true unless a 1xx status or a Server header without the expected identifier is
            // seen; then the blank line does not end parsing, and the header that follows is read
            // too.
            boolean is_mobilink = true;

            String token = null;
            _chunk_len_received = false;
            _header_has_chunked = false;

            while (true) {
                token = receiveHttpWord();

                // End of stream before the blank line fails the header. The '\r' test below
                // compares references, which matches because receiveHttpWord returns that same
                // string literal.
                if (token == null) {
                    return false;
                } else if (token == "\r") {
                    // an empty line ends the header, unless another header follows
                    // an informational or non-MobiLink reply
                    if (parsing_first_line) {
                        // At an empty line the header ends, or, after an informational or
                        // non-matching reply, is_mobilink is reset and the following header is
                        // parsed; an empty line before any words also ends it.
                        if (is_mobilink) {
                            return valid_header;
                        }
                        is_mobilink = true;
                    }

                    parsing_first_line = true;
                } else if (parsing_first_line) {
                    // only the first word of each line is examined
                    if (token.equals(HTTP_KEYWORD_GET)) {
                        // A request line sets persistence from the configured version alone:
                        // persistent for 1.1, not for 1.0.
                        _header_type = HTTP_GET;
                        if (http_version.equals(HttpData.HTTP_1_1)) {
                            _persistent_conn = true;
                        } else if (http_version.equals(HttpData.HTTP_1_0)) {
                            _persistent_conn = false;
                        } else {
                            valid_header = false;
                        }
                    } else if (token.equals(HTTP_KEYWORD_POST)) {
                        _header_type = HTTP_POST;
                        if (http_version.equals(HttpData.HTTP_1_1)) {
                            _persistent_conn = true;
                        } else if (http_version.equals(HttpData.HTTP_1_0)) {
                            _persistent_conn = false;
                        } else {
                            valid_header = false;
                        }
                    } else if (token.equals("HTTP/1.1")
                            || token.equals("HTTP/1.0")) { // if response

                        // A status line marks a reply, and the first digit of the code decides:
                        // 1xx is informational, 2xx is accepted, anything else makes the header
                        // invalid.
                        _header_type = HTTP_REPLY;

                        // check that the response was okay
                        token = receiveHttpWord();

                        if (token != null) {
                            if (token.charAt(0) == '1') {
                                is_mobilink = false; // informational reply
                            } else if (token.charAt(0) != '2') {
                                valid_header = false;
                            }
                            // A 204 reply has no body to read, so _chunk_length becomes 0.
                            if (token.equals(HTTP_SCODE_NO_CONTENT)) {
                                // no content
                                _chunk_length = 0;
                            }
                        }
                    } else if (token.toLowerCase().equals(HTTP_KEYWORD_CONTENT_LENGTH.toLowerCase())) {
                        // Content-Length is matched ignoring case and skipped when this header
                        // already declared chunked encoding. The value is read as decimal digit by
                        // digit, so '1024' gives ((1*10+0)*10+2)*10+4 = 1024. Fixed-length
                        // receiving is selected even when the value does not start with a digit.
                        if (!_header_has_chunked) {
                            token = receiveHttpWord();
                            if (token != null) {
                                if (Character.isDigit(token.charAt(0))) {
                                    int last = token.length();

                                    int chunk_length = 0;

                                    for (int i = 0; i < last; i++) {
                                        chunk_length *= 10;
                                        Character
                                                .isDigit(token.charAt(i));
                                        chunk_length += (token.charAt(i) - 0x30);
                                    }

                                    _chunk_length = chunk_length;

                                }
                                _http_packet_type = HttpData.HTTP_FIXED_LENGTH;
                            }
                        }

                    } else if (token.toLowerCase().equals(HTTP_KEYWORD_TRANSFER_ENCODING.toLowerCase())) {

                        token = receiveHttpWord();
                        if (token != null) {
                            // The header name is matched ignoring case, but the value must be
                            // exactly 'chunked'; any other encoding makes the header invalid.
                            if (token.equals(HTTP_KEYWORD_CHUNKED)) {
                                _http_packet_type = HttpData.HTTP_CHUNKED;
                                _header_has_chunked = true;
                            } else
                                valid_header = false;
                        }

                    } else if (_conn_cookie != null
                            && !token.equals(HTTP_KEYWORD_CONNECTION)) {
                        // Only the first accepted Set-Cookie is kept for the connection, and later
                        // ones are skipped once _isCookieSet; a value the parser rejects fails the
                        // whole header.
                        if ((!_conn_cookie._isCookieSet)
                                && token.equals(HTTP_KEYWORD_SET_COOKIE)) {
                            String cookie_str = receiveHttpWord();
                            if (cookie_str == null
                                    || !_conn_cookie.ParseCookie(cookie_str)) {
                                return false;
                            }
                        } else if (token.equals(HTTP_KEYWORD_SERVER)) {
                            // A Server value lacking the expected identifier marks this header as
                            // non-matching, so parsing continues past its blank line into the next
                            // header.
                            String server_identifier = receiveHttpWord();
                            if ((server_identifier != null)
                                    && (server_identifier.indexOf("Mobilink", 0) == -1)) {
                                is_mobilink = false;
                            }
                        }
                    } else if (token.equals(HTTP_KEYWORD_CONNECTION)) {
                        String connection_value = receiveHttpWord();
                        if (connection_value != null) {
                            // Connection values are compared ignoring case: close turns
                            // persistence off and keep-alive turns it on for later requests.
                            if (connection_value.equalsIgnoreCase(HTTP_KEYWORD_CLOSE)) {
                                _persistent_conn = false;
                            } else if (connection_value.equalsIgnoreCase(HTTP_KEYWORD_KEEP_ALIVE)) {
                                _persistent_conn = true;
                            }
                        }
                    }

                    // The remaining words of the line are read and skipped until the line-end
                    // marker.
                    parsing_first_line = false;
                }
            }
        }

        /**
         * Builds the header lines shared by GET and POST, each ending in CRLF: Host for 1.1, the
         * client id when set, the cookie once held, a fixed User-Agent, and connection control.
         * Persistence is stated only where it differs from the version's default: keep-alive for a
         * persistent 1.0 connection and close for a non-persistent 1.1 one, each with proxy lines
         * when a proxy is used.
         */
        private String SendCommReqHeader(HttpData http_data) throws IOException {
            String message;
            String http_version = http_data._http_version;
            // send the Host: field --> required in HTTP/1.1 but not in HTTP/1.0
            message = "";

            // Send HTTP Host header
            if (http_version.equals(HttpData.HTTP_1_1)) {
                message += http_data.getHostLine() + HTTP_CRLF;
            }

            // Send ml_client_id header
            if (http_data._client_id != null) {
                message += HTTP_KEYWORD_ML_CLIENT_ID + ": " +
                        http_data._client_id + HTTP_CRLF;
            }

            // Send Cookie header
            if (_conn_cookie != null && _conn_cookie._isCookieSet) {
                // The cookie is sent back as name=value, for example 'Cookie: NAME=abc'.
                message += HTTP_KEYWORD_COOKIE + ": " +
                        _conn_cookie._cookie_name + "=" +
                        _conn_cookie._cookie_value + HTTP_CRLF;

            }

            // Send User Agent
            message += HTTP_KEYWORD_USER_AGENT + ": UltraLite/3.0" + HTTP_CRLF;

            // Send connection keep-alive
            if (_persistent_conn) {
                if (http_version.equals(HttpData.HTTP_1_0)) {
                    message += HTTP_KEYWORD_CONNECTION + ": " +
                            HTTP_KEYWORD_KEEP_ALIVE + HTTP_CRLF;
                    if (http_data._using_proxy) {
                        message += HTTP_KEYWORD_PROXY_CONNECTION + ": " +
                                HTTP_KEYWORD_KEEP_ALIVE + HTTP_CRLF;
                        message += "ml-connection: close" + HTTP_CRLF;
                    }
                }
            } else if (http_version.equals(HttpData.HTTP_1_1)) {
                    message += HTTP_KEYWORD_CONNECTION + ": " +
                            HTTP_KEYWORD_CLOSE + HTTP_CRLF;
                if (http_data._using_proxy) {
                    message += HTTP_KEYWORD_PROXY_CONNECTION + ": " +
                            HTTP_KEYWORD_CLOSE + HTTP_CRLF;
                    message += "ml-connection: close" + HTTP_CRLF;
                }
            }
            return message;

        }

        /**
         * Writes and flushes the POST request line and headers for a body of structure_size bytes.
         * A non-persistent connection holding a cookie is closed and reopened first; if that
         * fails, nothing is sent and false is returned. Fixed mode sends Content-Length equal to
         * structure_size, such as 1004 for 1000 payload bytes, while chunked mode sends a
         * Transfer-Encoding line and send writes the chunk sizes later.
         */
        private boolean sendPOSTHeader(int structure_size) throws IOException {
            String message = null;
            boolean result = true;

            HttpData http_data = (HttpData) _data;

            String http_version = http_data._http_version;

            if (!_persistent_conn) {
                if (_conn_cookie != null && _conn_cookie._isCookieSet &&
                            result) {
                    if (!super.close() || !super.reopen())
                        result = false;
                }
            }

            // send type of POST request and the page
            message = HTTP_KEYWORD_POST + " " + http_data.generateURL() +
                    " " + "HTTP/" + http_version + HTTP_CRLF;

            // Send content type field
            message += HTTP_KEYWORD_CONTENT_TYPE + ": " +
                    "application/octet-stream" + HTTP_CRLF;

            message += SendCommReqHeader(http_data);  // send general request header

            // send the length of the message
            if (_http_packet_type == HttpData.HTTP_CHUNKED) {
                message += "Transfer-Encoding: " +
                        HTTP_KEYWORD_CHUNKED + HTTP_CRLF;
            } else if (_http_packet_type == HttpData.HTTP_FIXED_LENGTH) {
                message += HTTP_KEYWORD_CONTENT_LENGTH + ": " +
                        structure_size + HTTP_CRLF;
            } else
                result = false;

            message += HTTP_CRLF;

            if (result) {
                // finished writing the headers so send
                socketSend(message.getBytes());
                flush();
            }
            return result;
        }

        /**
         * Holds the single session cookie a connection keeps; name and value start empty, and
         * _isCookieSet guards their use in headers and reconnects.
         */
        protected static class HttpCookie {
            protected boolean _isCookieSet;
            protected String _cookie_name;
            protected String _cookie_value;

            HttpCookie() {
                _isCookieSet = false;
                _cookie_name = new String("");
                _cookie_value = new String("");

            }

            /**
             * Accepts a word whose part before '=' matches the fixed cookie name, taking the value
             * up to the first ';' or to the end. Example: 'JSESSIONID=abc;' has '=' at 10 and ';'
             * at 14, giving value 'abc' and name 'JSESSIONID'. A missing '=', an empty value, a
             * non-matching name or a ';' before '=' returns false with nothing set.
             */
            protected boolean ParseCookie(String cookie_str) {
                boolean success = false;
                int index_name = cookie_str.indexOf("=", 0);
                int index_value = cookie_str.indexOf(";", 0);
                if (index_name == -1) {
                    return success;
                } else {
                    // regionMatches compares only index_name characters, so a name that is a
                    // prefix of the fixed name also matches, while a longer name does not.
                    if (cookie_str.regionMatches(0, "JSESSIONID", 0, index_name)) {
                        if (index_value == -1) {
                            if (cookie_str.length() - index_name > 1) {
                                _cookie_value = cookie_str.substring(index_name + 1);
                            } else {
                                return success;
                            }
                        } else {
                            if (index_value - index_name > 1) {
                                _cookie_value = cookie_str.substring(index_name + 1, index_value);
                            } else {
                                return success;
                            }
                        }
                        _cookie_name = cookie_str.substring(0, index_name);
                        _isCookieSet = true;
                        success = true;
                    }
                }
                return success;
            }
        }
    }
}
