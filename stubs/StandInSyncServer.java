/*
 * A stand-in for the MobiLink-style synchronization server, an outside program that cannot be had here.
 * It speaks the protocol that welredex.ultralite.runtime.UlSyncStmt writes and reads, over TCP and HTTP on
 * 127.0.0.1, one connection at a time: it checks users and passwords, keeps the consolidated rows of each table
 * in memory by primary key, applies each upload and sends each client the rows changed since its last download.
 * No BLOB columns, no obfuscated databases. JDK only.
 *
 * Usage: java -cp target/classes StandInSyncServer [tcpPort [httpPort]] user:password...   (ports 2439, 8080)
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInSyncServer implements Closeable
{
    /** The fixed key of the client's password transform (welredex.util.MlEncrypt), an XOR that undoes itself. */
    private static final byte[] KEY = { 0x4D, 0x6C, 0x2E, 0x75, 0x4C, 0x3A, 0x17, (byte) 0xA5 };

    /** A consolidated row: its image, the image of its primary key, when it last changed, deleted or not. */
    private static final class Row
    {
	byte[] _image, _key;
	long _changed;
	boolean _deleted;
    }

    /** A table as a client's header describes it: per column the type, nullable and primary key flags. */
    private static final class Table
    {
	String _name;
	int[] _types;
	boolean[] _nullable, _pk;
	int _prefix;
    }

    private final Map<String, String> _users;
    private final Map<String, Map<String, Row>> _tables = new HashMap<>();
    private final Map<String, Long> _seqs = new HashMap<>();
    private final ServerSocket _tcp, _http;
    private long _clock;
    public PrintStream _log;

    /** Listens on 127.0.0.1 at the given ports (0 for free ones) for the given users (name to password). */
    public StandInSyncServer(int tcp_port, int http_port, Map<String, String> users) throws IOException {
	_users = new HashMap<>(users);
	InetAddress lo = InetAddress.getByName("127.0.0.1");
	_tcp = new ServerSocket(tcp_port, 50, lo);
	_http = new ServerSocket(http_port, 50, lo);
	listen(_tcp, false);
	listen(_http, true);
    }

    public int tcpPort() {
	return _tcp.getLocalPort();
    }

    public int httpPort() {
	return _http.getLocalPort();
    }

    public void close() throws IOException {
	_tcp.close();
	_http.close();
    }

    public static void main(String[] args) throws Exception {
	int[] ports = { 2439, 8080 };
	int n = 0;
	Map<String, String> users = new HashMap<>();
	for (String a : args) {
	    int colon = a.indexOf(':');
	    if (colon > 0) {
		users.put(a.substring(0, colon), a.substring(colon + 1));
	    } else if (n < 2) {
		ports[n++] = Integer.parseInt(a);
	    }
	}
	StandInSyncServer server = new StandInSyncServer(ports[0], ports[1], users);
	server._log = System.out;
	server.log("stand-in sync server on 127.0.0.1: tcp " + server.tcpPort() + ", http " + server.httpPort() + ", users " + users.keySet());
	Thread.currentThread().join();
    }

    private void log(String line) {
	if (_log != null) {
	    _log.println(line);
	}
    }

    private void listen(ServerSocket server, boolean http) {
	Thread t = new Thread(() -> {
	    while (!server.isClosed()) {
		try (Socket s = server.accept()) {
		    s.setSoTimeout(60000);
		    Conn c = new Conn(s, http);
		    synchronized (this) {
			try {
			    session(c);
			} catch (IOException | RuntimeException e) {
			    log("  session failed: " + e);
			}
			while (c.read() != null) {
			    // serve what the client still asks for, until it closes
			}
		    }
		} catch (IOException e) {
		    if (!server.isClosed()) {
			log("connection failed: " + e);
		    }
		}
	    }
	}, http ? "sync-http" : "sync-tcp");
	t.setDaemon(true);
	t.start();
    }

    /** One synchronization: header [, upload status], upload, reply with the download, acknowledgement. */
    private void session(Conn c) throws IOException {
	byte[] first = c.read();
	if (first == null) {
	    return;
	}
	In m = new In(first);
	m.u16();
	int flags = m.u16(), flags2 = m.u16();
	m.u16();
	int max_row = m.u16(), unknown = m.u16();
	m.u32();
	String user = m.name();
	String password = (flags & 0x400) != 0 ? m.password() : null;
	String new_password = (flags & 0x100) != 0 ? m.password() : null;
	m.name();
	long seq = m.u32();
	m.u16();
	for (int n = m.u8(); n > 0; n--) {
	    m.password();
	}
	String prefix = (c._http ? "http " : "tcp ") + "user " + user + ", upload " + seq + ": ";
	int packet = Math.min(Math.max(max_row, 1024), 32766);
	if (!_users.containsKey(user) || !_users.get(user).equals(password)) {
	    log(prefix + "refused (user or password)");
	    c.write(reply(0, 0, 2));
	    return;
	}
	if ((flags2 & 0x0008) != 0) {
	    log(prefix + "ping");
	    c.write(reply(packet, 0));
	    return;
	}
	if (unknown == 1) {
	    int status = Long.valueOf(seq).equals(_seqs.get(user)) ? 2 : 1;
	    log(prefix + "previous upload " + (status == 2 ? "committed" : "failed"));
	    c.write(reply(status, 0));
	    m = new In(c.read());
	    if (m.u16() != (status ^ 0x0201)) {
		throw new IOException("bad upload status acknowledgement");
	    }
	}
	int pubs = (flags & 0x4000) != 0 ? m.u8() : -1;
	long last = pubs < 0 ? m.ts() : Long.MAX_VALUE;
	for (int k = 0; k < pubs; k++) {
	    m.name();
	    m.u8();
	    last = Math.min(last, m.ts());
	}
	Table[] tables = new Table[m.u16()];
	boolean supported = (flags & 0x2800) == 0;
	for (int i = 0; i < tables.length; i++) {
	    Table t = tables[i] = new Table();
	    t._name = m.name();
	    if (pubs >= 0 && pubs != 1) {
		m.u32();
	    }
	    int n = m.u16(), bits = 0;
	    t._types = new int[n];
	    t._nullable = new boolean[n];
	    t._pk = new boolean[n];
	    for (int k = 0; k < n; k++) {
		int b = m.u8(), type = t._types[k] = b & 0x1F;
		t._nullable[k] = (b & 0x80) != 0;
		t._pk[k] = (b & 0x40) != 0;
		bits += (t._nullable[k] ? 1 : 0) + (type == 1 || type == 2 || type == 20 || type == 24 ? 1 : 0);
		if (type == 3 || type == 27 || type == 7 || type == 8 || type == 9 || type == 11) {
		    m.u16();
		}
		supported &= " 1 2 3 4 5 6 7 8 9 11 13 14 19 20 21 22 23 24 27 30 ".contains(" " + type + " ");
	    }
	    t._prefix = (bits + 7) / 8;
	}
	if (!supported) {
	    log(prefix + "refused: BLOB, unknown column type or obfuscation");
	    c.write(reply(0, 0, 0));
	    return;
	}

	// decode the whole upload, then apply it only if the client ends it without error
	List<Object[]> ops = new ArrayList<>();
	StringBuilder counts = new StringBuilder();
	for (Table t : tables) {
	    int rows = 0;
	    for (int op; (op = m.u8()) != 0; rows++) {
		if (op != 1 && op != 2 && op != 3 && op != 6) {
		    throw new IOException("bad upload opcode " + op + " in " + t._name);
		}
		ops.add(new Object[] { t, op, image(t, m) });
	    }
	    counts.append(" ").append(t._name).append(" ").append(rows);
	}
	int sqlcode = (int) m.u32();
	if (sqlcode != 0) {
	    log(prefix + "client ended its upload with SQLCODE " + sqlcode + "; nothing applied");
	    return;
	}
	long now = tick();
	Set<String> uploaded = new HashSet<>();
	byte[] old_key = null;
	for (Object[] op : ops) {
	    Table t = (Table) op[0];
	    byte[][] image = (byte[][]) op[2];
	    int code = (Integer) op[1];
	    if (code == 3) {
		old_key = image[1];
		continue;
	    }
	    Map<String, Row> rows = _tables.computeIfAbsent(t._name, k -> new LinkedHashMap<>());
	    if (old_key != null && !Arrays.equals(old_key, image[1])) {
		uploaded.add(t._name + '\0' + store(rows, old_key, null, now));
	    }
	    old_key = null;
	    uploaded.add(t._name + '\0' + store(rows, image[1], code == 2 ? null : image[0], now));
	}
	_seqs.put(user, seq);
	if (new_password != null) {
	    _users.put(user, new_password);
	}

	// reply: the rows changed since the client's last download, less those it just sent, and the new time
	Out r = new Out().u16(packet).u32(0);
	StringBuilder sent = new StringBuilder();
	if ((flags & 0x200) == 0) {
	    for (Table t : tables) {
		int rows = 0;
		for (Map.Entry<String, Row> e : _tables.getOrDefault(t._name, Map.of()).entrySet()) {
		    Row row = e.getValue();
		    if (row._changed > last && !uploaded.contains(t._name + '\0' + e.getKey())) {
			r.u8(row._deleted ? 2 : 1).writeBytes(row._deleted ? row._key : row._image);
			rows++;
		    }
		}
		r.u8(0);
		sent.append(" ").append(t._name).append(" ").append(rows);
	    }
	    r.u8(8).ts(now).u8(0);
	}
	c.write(r.toByteArray());
	byte[] ack = c.read();
	boolean committed = ack != null && ack.length >= 2 && ack[1] == 1;
	log(prefix + "applied" + counts + ((flags & 0x200) != 0 ? "; upload only" : "; sent" + sent) + "; client " + (committed ? "committed" : "did not commit"));
    }

    /** Stores a row, or a deleted one (image null); returns its key. */
    private static String store(Map<String, Row> rows, byte[] key_image, byte[] image, long now) {
	String key = new String(key_image, StandardCharsets.ISO_8859_1);
	Row row = rows.computeIfAbsent(key, k -> new Row());
	row._image = image;
	row._key = key_image;
	row._deleted = image == null;
	row._changed = now;
	return key;
    }

    /** Reads a row image: returns it and the image of its leading primary key columns, as the client reads a
     *  downloaded delete (the prefix with the bits after the key cleared, then the key values). */
    private static byte[][] image(Table t, In m) {
	int start = m._pos, bit = 0, key_bits = -1, key_end = -1;
	m._pos += t._prefix;
	for (int k = 0; k < t._types.length; k++) {
	    if (key_end < 0 && !t._pk[k]) {
		key_bits = bit;
		key_end = m._pos;
	    }
	    if (t._nullable[k] && (m._buf[start + bit / 8] & (1 << (bit++ % 8))) != 0) {
		continue;
	    }
	    switch (t._types[k]) {
	    case 1: case 2: case 20:
		bit++;
		m.varint();
		break;
	    case 24:
		bit++;
		break;
	    case 4: case 5:
		m._pos += t._types[k] == 4 ? 4 : 8;
		break;
	    case 3: case 27:
		m._pos += 1 + m.u8();
		break;
	    case 7: case 8: case 9:
		while (m.u8() != 0) {
		}
		break;
	    case 11:
		m._pos += (int) m.varint();
		break;
	    case 13: case 14:
		m.varint();
		m.varint();
		break;
	    default:
		m.varint();
	    }
	}
	if (key_end < 0) {
	    key_bits = bit;
	    key_end = m._pos;
	}
	byte[] key = Arrays.copyOfRange(m._buf, start, key_end);
	for (int b = key_bits; b < t._prefix * 8; b++) {
	    key[b / 8] &= ~(1 << (b % 8));
	}
	return new byte[][] { Arrays.copyOfRange(m._buf, start, m._pos), key };
    }

    /** A short reply: u16 status, u32 auth value [, u16 error type]. */
    private static byte[] reply(int... v) {
	Out r = new Out().u16(v[0]).u32(v[1]);
	return (v.length > 2 ? r.u16(v[2]) : r).toByteArray();
    }

    /** The server clock as the client stores times: minutes since its day zero, high; microseconds, low. */
    private long tick() {
	LocalDateTime t = LocalDateTime.now();
	long minutes = (t.toLocalDate().toEpochDay() + 719469) * 1440 + t.getHour() * 60 + t.getMinute();
	return _clock = Math.max(minutes << 32 | (t.getSecond() * 1000000L + t.getNano() / 1000), _clock + 1);
    }

    /** A message being read: big-endian integers, names in modified UTF-8, password blocks. */
    private static final class In
    {
	final byte[] _buf;
	int _pos;

	In(byte[] buf) throws IOException {
	    if (buf == null) {
		throw new EOFException("connection closed");
	    }
	    _buf = buf;
	}

	int u8() {
	    return _buf[_pos++] & 0xFF;
	}

	int u16() {
	    return u8() << 8 | u8();
	}

	long u32() {
	    return (long) u16() << 16 | u16();
	}

	long ts() {
	    return u32() << 32 | u32();
	}

	long varint() {
	    long v = 0;
	    for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
		b = u8();
		v |= (long) (b & 0x7F) << shift;
	    }
	    return v;
	}

	String name() throws IOException {
	    int n = u16();
	    _pos += n;
	    return utf(_buf, _pos - n, n);
	}

	String password() throws IOException {
	    int len = u8();
	    byte[] b = Arrays.copyOfRange(_buf, _pos, _pos += len);
	    for (int i = 0; i < len; i++) {
		b[i] ^= KEY[i & 7];
	    }
	    return utf(b, 1, b[0] & 0xFF);
	}

	static String utf(byte[] b, int off, int n) throws IOException {
	    byte[] t = new byte[n + 2];
	    t[0] = (byte) (n >> 8);
	    t[1] = (byte) n;
	    System.arraycopy(b, off, t, 2, n);
	    return new DataInputStream(new ByteArrayInputStream(t)).readUTF();
	}
    }

    /** A message being written. */
    private static final class Out extends ByteArrayOutputStream
    {
	Out u8(int v) {
	    write(v);
	    return this;
	}

	Out u16(int v) {
	    return u8(v >> 8).u8(v);
	}

	Out u32(long v) {
	    return u16((int) (v >>> 16)).u16((int) v);
	}

	Out ts(long v) {
	    return u32(v >>> 32).u32(v);
	}
    }

    /** A client connection. A message travels as packets [u16 n][n bytes] closed by an empty one: over TCP as
     *  they are; over HTTP each POST carries packets (answered by an empty 200) and a GET fetches the reply. */
    private static final class Conn
    {
	final InputStream _in;
	final OutputStream _out;
	final boolean _http;
	byte[] _pending;

	Conn(Socket s, boolean http) throws IOException {
	    _in = s.getInputStream();
	    _out = s.getOutputStream();
	    _http = http;
	}

	/** The next message, or null when the client has closed. */
	byte[] read() throws IOException {
	    ByteArrayOutputStream msg = new ByteArrayOutputStream();
	    if (!_http) {
		return packets(_in, msg) ? msg.toByteArray() : null;
	    }
	    for (String request; (request = line()) != null; ) {
		int length = 0;
		for (String h; (h = line()) != null && !h.isEmpty(); ) {
		    if (h.toLowerCase().startsWith("content-length:")) {
			length = Integer.parseInt(h.substring(15).trim());
		    }
		}
		if (request.startsWith("GET")) {
		    send(frame(_pending == null ? new byte[0] : _pending));
		    _pending = null;
		    continue;
		}
		byte[] body = _in.readNBytes(length);
		send(new byte[0]);
		if (packets(new ByteArrayInputStream(body), msg)) {
		    return msg.toByteArray();
		}
	    }
	    return null;
	}

	void write(byte[] msg) throws IOException {
	    if (_http) {
		_pending = msg;
	    } else {
		_out.write(frame(msg));
		_out.flush();
	    }
	}

	/** Appends the packets of in to msg; true at the empty packet, false when in ends before it. */
	private static boolean packets(InputStream in, ByteArrayOutputStream msg) throws IOException {
	    DataInputStream d = new DataInputStream(in);
	    try {
		for (int n; (n = d.readUnsignedShort()) != 0; ) {
		    msg.write(d.readNBytes(n));
		}
		return true;
	    } catch (EOFException e) {
		return false;
	    }
	}

	private static byte[] frame(byte[] msg) {
	    Out o = new Out();
	    for (int off = 0, n; off < msg.length; off += n) {
		n = Math.min(msg.length - off, 32767);
		o.u16(n).write(msg, off, n);
	    }
	    return o.u16(0).toByteArray();
	}

	private void send(byte[] body) throws IOException {
	    _out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
	    _out.write(body);
	    _out.flush();
	}

	private String line() throws IOException {
	    StringBuilder s = new StringBuilder();
	    for (int b; (b = _in.read()) != '\n'; ) {
		if (b < 0) {
		    return null;
		}
		if (b != '\r') {
		    s.append((char) b);
		}
	    }
	    return s.toString();
	}
    }
}
