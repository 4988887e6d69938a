/*
 * Tn3270Host: a small TN3270 host that stands in for a mainframe's TN3270 server. There is no
 * mainframe here; the tests, the README's runs and anyone trying the app or DiagnosticClient
 * connect to this instead. JDK only, one file, no use of the client library (it has its own CP037
 * table and its own 3270 address coding), and every answer is computed from what it receives.
 *
 *   java stubs/Tn3270Host.java [port] [--tls] [--data DIR]
 *
 * Port 0 takes a free port; the port it got is printed. Listens on 127.0.0.1 only, one thread per
 * connection, and logs each record it sends (>) or receives (<) in hex to stderr.
 *
 * Connecting: offers TN3270E (DO TN3270E). On WILL it asks for the device type, assigns the LU the
 * client asks for (else one of its own), agrees on the functions it implements (BIND-IMAGE,
 * RESPONSES: a counter-proposal when the client asks for more) and sends a BIND with the model's
 * screen sizes. On WONT it falls back to plain TN3270: TERMINAL-TYPE, EOR, BINARY, one step at a
 * time. Records then carry the 5-byte TN3270E header; a record that asks for a response gets one.
 * For an extended terminal type (-E) it sends Read Partition Query and keeps the reply.
 *
 * Screens (24x80, Erase/Write): the logon screen has "USER:" with an input field at cells 7-14 (the
 * cursor at 7) and "PASS:" with a non-display input field at cells 87-94. Each AID gets a screen with
 * the lines "AID: <name>", "CURSOR: <address>", one "FIELD <address>: <text>" per modified field it
 * received, then "COMMAND ===>" and an input field (cells 1774-1918) holding the cursor. CLEAR
 * repaints the logon screen; PF3 logs off and closes the connection.
 *
 * Commands typed into a field, run on ENTER:
 *  - IND$FILE GET|PUT name [options]  (TSO: name then options; CMS/CICS: "name... (options").
 *    The host side of the DFT transfer over the data folder (--data, else a new temporary folder).
 *    Data sets are kept there as a host keeps them: EBCDIC (CP037) records, each ended by NL X'15';
 *    a BINARY PUT stores the bytes as received. ASCII converts between those records and ASCII
 *    (CRLF: records delimited by CR LF, CR or LF; a trailing X'1A' is dropped). The transfer ends
 *    with the FT:MSG message stream (TRANS03 on success, an "Error" message otherwise) and the
 *    screen, whose Write unlocks the keyboard.
 *  - GRAPHICS: when the query reply has the Graphics reply (X'B0'), a GOCA picture by Write
 *    Structured Field (X'0F' subtype X'0F', one segment): a filled box in GOCA colour 4 from
 *    (-300,150) to (-100,20) and a line in colour 2 from (0,-150) to (300,100).
 *  - SYMBOLS: when the Character Sets reply lists a loadable single-plane set, Load PS of three
 *    symbols (code points C1-C3, the set's LCID and cell size) into it, then the screen writes those
 *    three cells in that character set (SA X'43').
 *
 * --tls: TLS with a self-signed certificate made at start by keytool (SAN ip:127.0.0.1 and
 * dns:localhost) in a temporary keystore.
 *
 * In-process use (tests): new Tn3270Host(port, tls, dataDir), getPort(), getQueryReply(), getAidCount(),
 * close().
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Tn3270Host {

    // Telnet commands and options
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
    static final int OPT_BINARY = 0, OPT_TTYPE = 24, OPT_EOR = 25, OPT_TN3270E = 40;
    // TN3270E subnegotiation keywords, data types and functions (RFC 2355)
    static final int E_ASSOCIATE = 0, E_CONNECT = 1, E_DEVICE_TYPE = 2, E_FUNCTIONS = 3, E_IS = 4,
            E_REQUEST = 7, E_SEND = 8;
    static final int DT_3270_DATA = 0, DT_RESPONSE = 2, DT_BIND_IMAGE = 3;
    static final int F_BIND_IMAGE = 0, F_RESPONSES = 2;
    /** The functions this host implements. */
    static final Set<Integer> HOST_FUNCTIONS = Set.of(F_BIND_IMAGE, F_RESPONSES);

    static final int ROWS = 24, COLS = 80;
    static final int AID_ENTER = 0x7D, AID_CLEAR = 0x6D, AID_PF3 = 0xF3, AID_SF = 0x88;
    static final int[] PF_AIDS = {0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
            0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C};
    // Field attributes and 3270 colours
    static final int FA_PROT = 0x60, FA_PROT_HIGH = 0x68, FA_UNPROT = 0x40, FA_UNPROT_HIDDEN = 0x4C;
    static final int BLUE = 0xF1, RED = 0xF2, GREEN = 0xF4, TURQUOISE = 0xF5, YELLOW = 0xF6, WHITE = 0xF7;
    // Screen cells of the echo screen's command line
    static final int COMMAND_ROW = 22, COMMAND_FIELD = COMMAND_ROW * COLS + 13, LAST_CELL = ROWS * COLS - 1;
    // The GRAPHICS picture, in GOCA units
    static final int BOX_COLOR = 4, LINE_COLOR = 2;
    static final int[] BOX = {-300, 150, -100, 20}, LINE = {0, -150, 300, 100};
    // Waits for the client's answers (query reply, BIND response, DFT replies)
    static final int REPLY_TIMEOUT_MS = 15000;
    static final int FT_CHUNK = 2000;
    static final String TRANS_COMPLETE = "TRANS03 File transfer complete";

    /** CP037: the character (U+0000..U+00FF) of each EBCDIC byte, two hex digits a byte. */
    static final String CP037_HEX =
        "000102039c09867f978d8e0b0c0d0e0f" +
        "101112139d8508871819928f1c1d1e1f" +
        "80818283840a171b88898a8b8c050607" +
        "909116939495960498999a9b14159e1a" +
        "20a0e2e4e0e1e3e5e7f1a22e3c282b7c" +
        "26e9eaebe8edeeefecdf21242a293bac" +
        "2d2fc2c4c0c1c3c5c7d1a62c255f3e3f" +
        "f8c9cacbc8cdcecfcc603a2340273d22" +
        "d8616263646566676869abbbf0fdfeb1" +
        "b06a6b6c6d6e6f707172aabae6b8c6a4" +
        "b57e737475767778797aa1bfd0dddeae" +
        "5ea3a5b7a9a7b6bcbdbe5b5dafa8b4d7" +
        "7b414243444546474849adf4f6f2f3f5" +
        "7d4a4b4c4d4e4f505152b9fbfcf9faff" +
        "5cf7535455565758595ab2d4d6d2d3d5" +
        "30313233343536373839b3dbdcd9da9f";
    /** EBCDIC byte to character. */
    static final char[] CP037 = new char[256];
    /** Character U+0000..U+00FF to its CP037 byte. */
    static final int[] TO_EBCDIC = new int[256];
    static {
        for (int e = 0; e < 256; e++) {
            CP037[e] = (char) Integer.parseInt(CP037_HEX.substring(2 * e, 2 * e + 2), 16);
            TO_EBCDIC[CP037[e]] = e;
        }
    }
    /** The 3270 code table of 12-bit buffer addresses: one byte for each 6 bits. */
    static final int[] ADDRESS_CODES = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};
    /** The SYMBOLS glyphs (diamond, box, check mark), drawn at 9x12 and scaled to the set's cell. */
    static final String[][] GLYPHS = {
        {".........", "....#....", "...###...", "..#####..", ".#######.", "#########",
         ".#######.", "..#####..", "...###...", "....#....", ".........", "........."},
        {"#########", "#.......#", "#.......#", "#.......#", "#.......#", "#.......#",
         "#.......#", "#.......#", "#.......#", "#.......#", "#.......#", "#########"},
        {".........", "........#", ".......##", "......##.", ".....##..", "#...##...",
         "##.##....", ".###.....", "..#......", ".........", ".........", "........."}};
    static final int FIRST_SYMBOL = 0xC1;

    private final ServerSocket server;
    private final File dataDir;
    private final Path keystoreDir;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connCount = new AtomicInteger();
    private volatile byte[] queryReply;
    private final AtomicInteger aidCount = new AtomicInteger();
    private volatile boolean closed;

    public Tn3270Host(int port, boolean tls, File dataDir) {
        Path ksDir = null;
        try {
            this.dataDir = dataDir != null ? dataDir : Files.createTempDirectory("tn3270host-data").toFile();
            this.dataDir.mkdirs();
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            if (tls) {
                ksDir = Files.createTempDirectory("tn3270host-tls");
                server = tlsContext(ksDir).getServerSocketFactory().createServerSocket(port, 50, loopback);
            } else {
                server = new ServerSocket(port, 50, loopback);
            }
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("TN3270 host cannot start: " + e, e);
        }
        keystoreDir = ksDir;
        Thread t = new Thread(this::acceptLoop, "tn3270host-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return server.getLocalPort(); }

    /** The last Read Partition Query reply received (AID X'88' and the query replies), or null. */
    public byte[] getQueryReply() {
        byte[] r = queryReply;
        return r == null ? null : r.clone();
    }

    /** How many AID records (other than structured fields) all connections have received. */
    public int getAidCount() { return aidCount.get(); }

    public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) { }
        for (Conn c : conns) c.closeSocket();
        if (keystoreDir != null) {
            try (Stream<Path> files = Files.walk(keystoreDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 3270;
        boolean tls = false;
        File data = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tls")) tls = true;
            else if (args[i].equals("--data") && i + 1 < args.length) data = new File(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        Tn3270Host host = new Tn3270Host(port, tls, data);
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        System.out.println("TN3270 host stand-in listening on 127.0.0.1:" + host.getPort()
                + (tls ? " (TLS)" : "") + ", data sets in " + host.dataDir.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    /** A self-signed certificate made by keytool into a new PKCS12 keystore in dir. */
    private static SSLContext tlsContext(Path dir) throws IOException, java.security.GeneralSecurityException {
        Path ks = dir.resolve("host.p12");
        String pass = Long.toHexString(new SecureRandom().nextLong() | 1L << 62);
        File keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool");
        Process p = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool", "-genkeypair",
                "-alias", "tn3270host", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=localhost, OU=TN3270 host stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass,
                "-noprompt").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException("interrupted while running keytool", e);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void acceptLoop() {
        while (!closed) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                if (!closed) System.err.println("[host] accept failed: " + e);
                return;
            }
            Conn c = new Conn(s, connCount.incrementAndGet());
            conns.add(c);
            Thread t = new Thread(c, "tn3270host-conn-" + c.id);
            t.setDaemon(true);
            t.start();
        }
    }

    // ---- codes shared by the connections ----

    static int decodeAddress(int b1, int b2) {
        // 14-bit addresses have the two top bits of the first byte clear; 12-bit ones use 6 bits a byte.
        if ((b1 & 0xC0) == 0) return ((b1 & 0x3F) << 8) | (b2 & 0xFF);
        return ((b1 & 0x3F) << 6) | (b2 & 0x3F);
    }

    static void writeAddress(ByteArrayOutputStream out, int addr, int cells) {
        if (cells > 4096) {
            out.write((addr >> 8) & 0x3F);
            out.write(addr & 0xFF);
        } else {
            out.write(ADDRESS_CODES[(addr >> 6) & 0x3F]);
            out.write(ADDRESS_CODES[addr & 0x3F]);
        }
    }

    static int ebcdic(char c) { return c < 256 ? TO_EBCDIC[c] : 0x6F; /* '?' */ }

    static byte[] ebcdic(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) ebcdic(s.charAt(i));
        return b;
    }

    /** Field data as text: nulls and controls read as blanks, DUP as '*', FM as ';'. */
    static String fieldText(byte[] d, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            int e = d[i] & 0xFF;
            sb.append(e == 0x1C ? '*' : e == 0x1E ? ';' : e < 0x40 || e == 0xFF ? ' ' : CP037[e]);
        }
        return sb.toString().stripTrailing();
    }

    static String aidName(int aid) {
        switch (aid) {
            case AID_ENTER: return "ENTER";
            case AID_CLEAR: return "CLEAR";
            case 0x6C: return "PA1";
            case 0x6E: return "PA2";
            case 0x6B: return "PA3";
            default:
                for (int i = 0; i < PF_AIDS.length; i++) if (PF_AIDS[i] == aid) return "PF" + (i + 1);
                return String.format("X'%02X'", aid);
        }
    }

    static String hex(byte[] b, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length && i < max; i++) sb.append(String.format("%02x ", b[i] & 0xFF));
        if (b.length > max) sb.append("... ");
        return sb.append('(').append(b.length).append(" bytes)").toString();
    }

    static String optName(int opt) {
        switch (opt) {
            case OPT_BINARY: return "BINARY";
            case OPT_TTYPE: return "TERMINAL-TYPE";
            case OPT_EOR: return "EOR";
            case OPT_TN3270E: return "TN3270E";
            default: return String.valueOf(opt);
        }
    }

    static String cmdName(int cmd) {
        return cmd == WILL ? "WILL" : cmd == WONT ? "WONT" : cmd == DO ? "DO" : "DONT";
    }

    /** EBCDIC records, each ended by NL, to the ASCII bytes a transfer sends. */
    static byte[] recordsToAscii(byte[] ebc, boolean crlf) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(ebc.length + ebc.length / 8);
        for (int i = 0; i < ebc.length; i++) {
            int e = ebc[i] & 0xFF;
            if (crlf && e == 0x15) {
                o.write('\r');
                o.write('\n');
            } else {
                o.write(CP037[e]);
            }
        }
        // A last record without its NL still ends with CR LF.
        if (crlf && ebc.length > 0 && (ebc[ebc.length - 1] & 0xFF) != 0x15) {
            o.write('\r');
            o.write('\n');
        }
        return o.toByteArray();
    }

    /** ASCII bytes a transfer received to EBCDIC records, each ended by NL. */
    static byte[] asciiToRecords(byte[] asc, boolean crlf) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(asc.length);
        int n = asc.length;
        if (!crlf) {
            for (int i = 0; i < n; i++) o.write(TO_EBCDIC[asc[i] & 0xFF]);
            return o.toByteArray();
        }
        while (n > 0 && asc[n - 1] == 0x1A) n--;
        boolean open = false;
        for (int i = 0; i < n; i++) {
            int c = asc[i] & 0xFF;
            if (c == '\r' || c == '\n') {
                o.write(0x15);
                open = false;
                if (c == '\r' && i + 1 < n && asc[i + 1] == '\n') i++;
            } else {
                o.write(TO_EBCDIC[c]);
                open = true;
            }
        }
        if (open) o.write(0x15);
        return o.toByteArray();
    }

    /** A telnet event: an option command, a subnegotiation, or a record ended by IAC EOR. */
    static final class Event {
        static final int CMD = 0, SUB = 1, REC = 2;
        final int kind, cmd, opt;
        final byte[] data;

        Event(int kind, int cmd, int opt, byte[] data) {
            this.kind = kind; this.cmd = cmd; this.opt = opt; this.data = data;
        }

        boolean isCmd(int c, int o) { return kind == CMD && cmd == c && opt == o; }

        /** A subnegotiation that starts with the given bytes. */
        boolean isSub(int... head) {
            if (kind != SUB || data.length < head.length) return false;
            for (int i = 0; i < head.length; i++) if ((data[i] & 0xFF) != head[i]) return false;
            return true;
        }

        @Override public String toString() {
            if (kind == CMD) return "IAC " + cmdName(cmd) + " " + optName(opt);
            return (kind == SUB ? "SB " : "record ") + hex(data, 24);
        }
    }

    /** An IND$FILE command as the host reads it. */
    static final class FtRequest {
        static final Set<String> TSO_OPTIONS =
                Set.of("ASCII", "CRLF", "NOCRLF", "BINARY", "APPEND", "TRACKS", "CYLINDERS");
        boolean get, ascii, crlf, append;
        String name;

        static FtRequest parse(String command) {
            String[] words = command.trim().split("\\s+", 3);
            if (words.length < 3) return null;
            FtRequest r = new FtRequest();
            String dir = words[1].toUpperCase();
            if (!dir.equals("GET") && !dir.equals("PUT")) return null;
            r.get = dir.equals("GET");
            // CMS and CICS put the options after " ("; TSO puts them after the name. Without either,
            // the name runs to the first option word (a CMS name has three words).
            String args = words[2], namePart, options;
            int paren = args.indexOf(" (");
            if (paren >= 0) {
                namePart = args.substring(0, paren);
                options = args.substring(paren + 2);
            } else {
                String[] t = args.split("\\s+");
                int n = 1;
                while (n < t.length && !t[n].contains("(")
                        && !TSO_OPTIONS.contains(t[n].toUpperCase())) n++;
                namePart = String.join(" ", Arrays.copyOfRange(t, 0, n));
                options = String.join(" ", Arrays.copyOfRange(t, n, t.length));
            }
            r.name = String.join(".", namePart.replace("'", "").trim().toUpperCase().split("\\s+"));
            if (r.name.isEmpty()) return null;
            for (String o : options.toUpperCase().split("[\\s)]+")) {
                if (o.equals("ASCII")) r.ascii = true;
                else if (o.equals("CRLF")) r.crlf = true;
                else if (o.equals("APPEND")) r.append = true;
            }
            return r;
        }
    }

    /** One client connection, served by its own thread. */
    final class Conn implements Runnable {
        final Socket socket;
        final int id;
        private InputStream in;
        private OutputStream out;
        // Telnet parser state, kept in fields so a read timeout never loses a half-read sequence.
        private int tstate, pendingCmd;
        private final ByteArrayOutputStream rec = new ByteArrayOutputStream();
        private final ByteArrayOutputStream sub = new ByteArrayOutputStream();
        // Negotiated
        private boolean tn3270e;
        private Set<Integer> functions = Set.of();
        private String termType = "", lu;
        private boolean extended;
        private int sendSeq;
        private final Map<Integer, byte[]> queryReplies = new HashMap<>();

        Conn(Socket socket, int id) {
            this.socket = socket;
            this.id = id;
        }

        void log(String s) { System.err.println("[host#" + id + "] " + s); }

        void closeSocket() {
            try { socket.close(); } catch (IOException ignored) { }
        }

        @Override public void run() {
            try {
                in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                log("connection from " + socket.getRemoteSocketAddress());
                if (!negotiate()) return;
                if (functions.contains(F_BIND_IMAGE)) sendBind();
                if (extended) query();
                sendLogonScreen();
                serve();
            } catch (EOFException | java.net.SocketException e) {
                log("connection ended: " + e.getMessage());
            } catch (IOException e) {
                if (!closed) log("connection failed: " + e);
            } finally {
                closeSocket();
                conns.remove(this);
            }
        }

        // ---- telnet ----

        /** The next telnet event; null at the end of the connection. */
        Event next() throws IOException {
            while (true) {
                int b = in.read();
                if (b < 0) return null;
                switch (tstate) {
                    case 0:
                        if (b == IAC) tstate = 1; else rec.write(b);
                        break;
                    case 1:
                        tstate = 0;
                        if (b == IAC) {
                            rec.write(b);
                        } else if (b == EOR) {
                            byte[] r = rec.toByteArray();
                            rec.reset();
                            return new Event(Event.REC, 0, 0, r);
                        } else if (b >= WILL && b <= DONT) {
                            pendingCmd = b;
                            tstate = 2;
                        } else if (b == SB) {
                            sub.reset();
                            tstate = 3;
                        } else {
                            log("< IAC " + b);
                        }
                        break;
                    case 2:
                        tstate = 0;
                        Event e = new Event(Event.CMD, pendingCmd, b, null);
                        log("< " + e);
                        return e;
                    case 3:
                        if (b == IAC) tstate = 4; else sub.write(b);
                        break;
                    default:
                        tstate = b == IAC ? 3 : 0;
                        if (b == IAC) sub.write(b);
                        if (b == SE) {
                            Event s = new Event(Event.SUB, 0, 0, sub.toByteArray());
                            log("< " + s);
                            return s;
                        }
                        break;
                }
            }
        }

        /** The next option command or subnegotiation; records before it are dropped. */
        Event nextNegotiation() throws IOException {
            while (true) {
                Event e = next();
                if (e == null || e.kind != Event.REC) return e;
                log("< record during negotiation, dropped: " + hex(e.data, 24));
            }
        }

        void sendCmd(int cmd, int opt) throws IOException {
            log("> IAC " + cmdName(cmd) + " " + optName(opt));
            write(new byte[] {(byte) IAC, (byte) cmd, (byte) opt});
        }

        void sendSub(byte[] body) throws IOException {
            log("> SB " + hex(body, 24));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(IAC);
            o.write(SB);
            escape(o, body);
            o.write(IAC);
            o.write(SE);
            write(o.toByteArray());
        }

        void write(byte[] b) throws IOException {
            synchronized (this) {
                out.write(b);
                out.flush();
            }
        }

        void escape(ByteArrayOutputStream o, byte[] b) {
            for (byte x : b) {
                o.write(x);
                if ((x & 0xFF) == IAC) o.write(IAC);
            }
        }

        boolean expectCmd(int cmd, int opt) throws IOException {
            Event e = nextNegotiation();
            if (e != null && e.isCmd(cmd, opt)) return true;
            log("negotiation failed: wanted IAC " + cmdName(cmd) + " " + optName(opt) + ", got " + e);
            return false;
        }

        boolean negotiate() throws IOException {
            sendCmd(DO, OPT_TN3270E);
            Event e = nextNegotiation();
            if (e == null) return false;
            boolean ok = e.isCmd(WILL, OPT_TN3270E) ? negotiateTn3270e() : negotiatePlain();
            if (ok) {
                extended = termType.toUpperCase().endsWith("-E") || termType.equalsIgnoreCase("IBM-DYNAMIC");
                log("negotiated " + (tn3270e ? "TN3270E" : "TN3270") + " type=" + termType
                        + (tn3270e ? " lu=" + lu + " functions=" + functions : ""));
            }
            return ok;
        }

        boolean negotiateTn3270e() throws IOException {
            sendSub(new byte[] {(byte) OPT_TN3270E, (byte) E_SEND, (byte) E_DEVICE_TYPE});
            Event e = nextNegotiation();
            if (e == null || !e.isSub(OPT_TN3270E, E_DEVICE_TYPE, E_REQUEST)) {
                log("negotiation failed: wanted DEVICE-TYPE REQUEST, got " + e);
                return false;
            }
            byte[] d = e.data;
            int i = 3;
            while (i < d.length && d[i] != E_CONNECT && d[i] != E_ASSOCIATE) i++;
            termType = new String(d, 3, i - 3, StandardCharsets.ISO_8859_1);
            if (i < d.length && d[i] == E_CONNECT && i + 1 < d.length)
                lu = new String(d, i + 1, d.length - i - 1, StandardCharsets.ISO_8859_1);
            else
                lu = String.format("LU%06d", id);
            ByteArrayOutputStream is = new ByteArrayOutputStream();
            is.write(OPT_TN3270E);
            is.write(E_DEVICE_TYPE);
            is.write(E_IS);
            is.writeBytes(termType.getBytes(StandardCharsets.ISO_8859_1));
            is.write(E_CONNECT);
            is.writeBytes(lu.getBytes(StandardCharsets.ISO_8859_1));
            sendSub(is.toByteArray());

            e = nextNegotiation();
            if (e == null || !e.isSub(OPT_TN3270E, E_FUNCTIONS, E_REQUEST)) {
                log("negotiation failed: wanted FUNCTIONS REQUEST, got " + e);
                return false;
            }
            Set<Integer> requested = functionList(e.data);
            Set<Integer> agreed = new TreeSet<>(requested);
            agreed.retainAll(HOST_FUNCTIONS);
            if (agreed.equals(requested)) {
                sendSub(functionsMessage(E_IS, agreed));
            } else {
                // Ask for the subset this host implements; the client answers IS.
                sendSub(functionsMessage(E_REQUEST, agreed));
                e = nextNegotiation();
                if (e == null || !e.isSub(OPT_TN3270E, E_FUNCTIONS, E_IS)) {
                    log("negotiation failed: wanted FUNCTIONS IS, got " + e);
                    return false;
                }
                agreed = functionList(e.data);
            }
            functions = agreed;
            tn3270e = true;
            return true;
        }

        Set<Integer> functionList(byte[] sb) {
            Set<Integer> s = new TreeSet<>();
            for (int i = 3; i < sb.length; i++) s.add(sb[i] & 0xFF);
            return s;
        }

        byte[] functionsMessage(int op, Set<Integer> list) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(OPT_TN3270E);
            o.write(E_FUNCTIONS);
            o.write(op);
            for (int f : list) o.write(f);
            return o.toByteArray();
        }

        boolean negotiatePlain() throws IOException {
            sendCmd(DO, OPT_TTYPE);
            if (!expectCmd(WILL, OPT_TTYPE)) return false;
            sendSub(new byte[] {(byte) OPT_TTYPE, 1 /* SEND */});
            Event e = nextNegotiation();
            if (e == null || !e.isSub(OPT_TTYPE, 0 /* IS */)) {
                log("negotiation failed: wanted TERMINAL-TYPE IS, got " + e);
                return false;
            }
            termType = new String(e.data, 2, e.data.length - 2, StandardCharsets.ISO_8859_1);
            sendCmd(DO, OPT_EOR);
            if (!expectCmd(WILL, OPT_EOR)) return false;
            sendCmd(WILL, OPT_EOR);
            if (!expectCmd(DO, OPT_EOR)) return false;
            sendCmd(DO, OPT_BINARY);
            if (!expectCmd(WILL, OPT_BINARY)) return false;
            sendCmd(WILL, OPT_BINARY);
            return expectCmd(DO, OPT_BINARY);
        }

        // ---- records ----

        void sendRecord(int dataType, int responseFlag, int seq, byte[] data) throws IOException {
            ByteArrayOutputStream r = new ByteArrayOutputStream(data.length + 8);
            if (tn3270e) {
                r.write(dataType);
                r.write(0);
                r.write(responseFlag);
                r.write(seq >> 8);
                r.write(seq & 0xFF);
            }
            r.writeBytes(data);
            byte[] rb = r.toByteArray();
            log("> " + hex(rb, 40));
            ByteArrayOutputStream w = new ByteArrayOutputStream(rb.length + 8);
            escape(w, rb);
            w.write(IAC);
            w.write(EOR);
            write(w.toByteArray());
        }

        /** Sends with the next sequence number; returns it. */
        int send(int dataType, boolean wantResponse, byte[] data) throws IOException {
            int seq = sendSeq;
            sendSeq = (sendSeq + 1) & 0xFFFF;
            sendRecord(dataType, wantResponse && functions.contains(F_RESPONSES) ? 2 : 0, seq, data);
            return seq;
        }

        /** The next record, its TN3270E header still on; null at the end of the connection. */
        byte[] readRecord() throws IOException {
            while (true) {
                Event e = next();
                if (e == null) return null;
                if (e.kind != Event.REC) {
                    log("ignored after negotiation: " + e);
                    continue;
                }
                log("< " + hex(e.data, 40));
                if (tn3270e && e.data.length >= 5 && (e.data[0] & 0xFF) == DT_3270_DATA
                        && ((e.data[2] & 0xFF) == 1 || (e.data[2] & 0xFF) == 2)) {
                    // ERROR-RESPONSE or ALWAYS-RESPONSE: a positive response (DEVICE-END) to its number.
                    sendRecord(DT_RESPONSE, 0, ((e.data[3] & 0xFF) << 8) | (e.data[4] & 0xFF), new byte[] {0});
                }
                return e.data;
            }
        }

        /** The next inbound 3270 data stream (header removed); null at the end of the connection. */
        byte[] readData() throws IOException {
            while (true) {
                byte[] r = readRecord();
                if (r == null || !tn3270e) return r;
                int type = r.length >= 5 ? r[0] & 0xFF : -1;
                if (type == DT_3270_DATA && r.length > 5) return Arrays.copyOfRange(r, 5, r.length);
                if (type == DT_RESPONSE)
                    log("response " + ((r[2] & 0xFF) == 0 ? "positive" : "negative") + " to "
                            + (((r[3] & 0xFF) << 8) | (r[4] & 0xFF)));
                else
                    log("record type " + type + " ignored");
            }
        }

        /** readData that gives up after timeoutMs with SocketTimeoutException. */
        byte[] readData(int timeoutMs) throws IOException {
            socket.setSoTimeout(timeoutMs);
            try {
                return readData();
            } finally {
                socket.setSoTimeout(0);
            }
        }

        void send3270(byte[] ds, boolean wantResponse) throws IOException {
            send(DT_3270_DATA, wantResponse, ds);
        }

        // ---- session start ----

        /** The model's alternate size from the terminal type, e.g. IBM-3278-5 gives 27x132. */
        int[] alternateSize() {
            String[] parts = termType.split("-");
            String model = parts.length >= 3 ? parts[2] : "";
            switch (model) {
                case "3": return new int[] {32, 80};
                case "4": return new int[] {43, 80};
                case "5": return new int[] {27, 132};
                default: return new int[] {ROWS, COLS};
            }
        }

        void sendBind() throws IOException {
            int[] alt = alternateSize();
            byte[] bind = {
                0x31, 0x01, 0x03, 0x03, (byte) 0xB1, (byte) 0x90, 0x30, (byte) 0x80, // BIND, profiles, protocols
                0x00, 0x00, (byte) 0x87, (byte) 0x87, 0x00, 0x00,                     // pacing, RU sizes
                0x02, (byte) 0x80, 0x00, 0x00, 0x00, 0x00,                            // LU type 2
                (byte) ROWS, (byte) COLS, (byte) alt[0], (byte) alt[1], 0x7F,         // screen sizes
                0x00, 0x00};
            int seq = send(DT_BIND_IMAGE, true, bind);
            if (!functions.contains(F_RESPONSES)) return;
            socket.setSoTimeout(REPLY_TIMEOUT_MS);
            try {
                byte[] r;
                while ((r = readRecord()) != null) {
                    if (r.length >= 5 && (r[0] & 0xFF) == DT_RESPONSE
                            && (((r[3] & 0xFF) << 8) | (r[4] & 0xFF)) == seq) {
                        log("BIND " + ((r[2] & 0xFF) == 0 ? "accepted" : "rejected"));
                        return;
                    }
                }
                throw new EOFException("no answer to the BIND");
            } catch (SocketTimeoutException e) {
                log("no response to the BIND");
            } finally {
                socket.setSoTimeout(0);
            }
        }

        void query() throws IOException {
            send3270(new byte[] {(byte) 0xF3, 0x00, 0x05, 0x01, (byte) 0xFF, 0x02}, false);
            try {
                while (true) {
                    byte[] d = readData(REPLY_TIMEOUT_MS);
                    if (d == null) throw new EOFException("no answer to the query");
                    if (keepQueryReply(d)) return;
                }
            } catch (SocketTimeoutException e) {
                log("no query reply");
            }
        }

        /** Keeps a query reply (AID X'88' with query-reply structured fields); false for others. */
        boolean keepQueryReply(byte[] d) {
            if ((d[0] & 0xFF) != AID_SF || d.length < 5 || (d[3] & 0xFF) != 0x81) return false;
            queryReplies.clear();
            for (int p = 1; p + 4 <= d.length; ) {
                int len = ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
                if (len < 4 || p + len > d.length) break;
                if ((d[p + 2] & 0xFF) == 0x81)
                    queryReplies.put(d[p + 3] & 0xFF, Arrays.copyOfRange(d, p + 4, p + len));
                p += len;
            }
            queryReply = d;
            List<String> codes = new ArrayList<>();
            for (int q : new TreeSet<>(queryReplies.keySet())) codes.add(String.format("%02X", q));
            log("query reply: " + codes);
            return true;
        }

        // ---- screens ----

        /** An outbound 3270 write being built. */
        final class Screen {
            final ByteArrayOutputStream b = new ByteArrayOutputStream();

            Screen(int command, int wcc) {
                b.write(command);
                b.write(wcc);
            }

            Screen at(int addr) {
                b.write(0x11);
                writeAddress(b, addr, ROWS * COLS);
                return this;
            }

            /** A field attribute; with the extended data stream as SFE with a colour. */
            Screen field(int fa, int color) {
                if (extended) b.writeBytes(new byte[] {0x29, 0x02, (byte) 0xC0, (byte) fa, 0x42, (byte) color});
                else b.writeBytes(new byte[] {0x1D, (byte) fa});
                return this;
            }

            Screen text(String s) {
                b.writeBytes(ebcdic(s));
                return this;
            }

            Screen cursor() {
                b.write(0x13);
                return this;
            }

            Screen attribute(int type, int value) {
                b.writeBytes(new byte[] {0x28, (byte) type, (byte) value});
                return this;
            }

            /** A protected line of text at the start of a row. */
            Screen line(int row, int color, String s) {
                return at(row * COLS).field(FA_PROT, color).text(s.length() > COLS - 1 ? s.substring(0, COLS - 1) : s);
            }

            byte[] bytes() { return b.toByteArray(); }
        }

        void sendLogonScreen() throws IOException {
            Screen s = new Screen(0xF5, 0xC3)
                .at(0).field(FA_PROT, TURQUOISE).text("USER:")
                .field(FA_UNPROT, GREEN).cursor().at(15).field(FA_PROT, TURQUOISE)
                .at(COLS).field(FA_PROT, TURQUOISE).text("PASS:")
                .field(FA_UNPROT_HIDDEN, GREEN).at(COLS + 15).field(FA_PROT, TURQUOISE)
                .line(3, YELLOW, "TN3270 host stand-in (not a mainframe)")
                .line(5, WHITE, "Terminal " + termType + (lu != null ? "  LU " + lu : "")
                        + (tn3270e ? "  TN3270E" : "  TN3270"))
                .line(7, BLUE, "Type any user and password, then press ENTER.  PF3 logs off.");
            send3270(s.bytes(), true);
        }

        void serve() throws IOException {
            while (true) {
                byte[] d = readData();
                if (d == null) return;
                int aid = d[0] & 0xFF;
                if (aid == AID_SF) {
                    if (!keepQueryReply(d)) log("structured field ignored");
                    continue;
                }
                aidCount.incrementAndGet();
                if (aid == AID_CLEAR) {
                    sendLogonScreen();
                    continue;
                }
                int cursor = d.length >= 3 ? decodeAddress(d[1], d[2]) : -1;
                List<Object[]> fields = new ArrayList<>(); // {address, text}
                int i = 3;
                if (i < d.length && d[i] != 0x11) {
                    // Unformatted: the text of the cursor's line.
                    fields.add(new Object[] {cursor - cursor % COLS, fieldText(d, i, d.length)});
                } else {
                    while (i + 2 < d.length) {
                        int addr = decodeAddress(d[i + 1], d[i + 2]);
                        int start = i + 3;
                        i = start;
                        while (i < d.length && d[i] != 0x11) i++;
                        fields.add(new Object[] {addr, fieldText(d, start, i)});
                    }
                }
                if (aid == AID_PF3) {
                    send3270(new Screen(0xF5, 0xC2).line(0, YELLOW, "LOGGED OFF - the host closes the connection")
                            .bytes(), false);
                    log("PF3: logged off");
                    return;
                }
                String command = null;
                if (aid == AID_ENTER) {
                    for (Object[] f : fields) {
                        String t = ((String) f[1]).trim(), u = t.toUpperCase();
                        if (u.startsWith("IND$FILE") || u.startsWith("GRAPHICS") || u.startsWith("SYMBOLS")) {
                            command = t;
                            break;
                        }
                    }
                }
                runCommand(command, aid, cursor, fields);
            }
        }

        void runCommand(String command, int aid, int cursor, List<Object[]> fields) throws IOException {
            String u = command == null ? "" : command.toUpperCase();
            if (u.startsWith("IND$FILE")) {
                sendEcho(aid, cursor, fields, fileTransfer(command), null);
            } else if (u.startsWith("GRAPHICS")) {
                if (!queryReplies.containsKey(0xB0)) {
                    sendEcho(aid, cursor, fields, "GRAPHICS: the terminal reported no graphics (no X'B0' query reply)", null);
                    return;
                }
                byte[] picture = gocaPicture();
                sendEcho(aid, cursor, fields, "GRAPHICS: GOCA box (colour " + BOX_COLOR + ") and line (colour "
                        + LINE_COLOR + "), " + picture.length + " bytes", null);
                // After the Erase/Write, which clears the terminal's graphics.
                send3270(picture, false);
            } else if (u.startsWith("SYMBOLS")) {
                int[] set = loadableSymbolSet();
                if (set == null) {
                    sendEcho(aid, cursor, fields, "SYMBOLS: the terminal reported no loadable character set", null);
                    return;
                }
                send3270(loadPs(set), false);
                sendEcho(aid, cursor, fields, String.format("SYMBOLS: set X'%02X' (RWS %d, %dx%d):",
                        set[1], set[0], set[2], set[3]), set);
            } else {
                sendEcho(aid, cursor, fields, null, null);
            }
        }

        /** The answer to an AID; symbolSet (RWS, LCID, ...) adds the cells written in that set. */
        void sendEcho(int aid, int cursor, List<Object[]> fields, String message, int[] symbolSet) throws IOException {
            Screen s = new Screen(0xF5, 0xC3)
                .line(0, TURQUOISE, "AID: " + aidName(aid))
                .line(1, TURQUOISE, "CURSOR: " + (cursor < 0 ? "-" : String.valueOf(cursor)));
            int row = 2, last = COMMAND_ROW - 2;
            for (int f = 0; f < fields.size() && row < last; f++, row++) {
                if (row == last - 1 && f < fields.size() - 1) {
                    s.line(row++, WHITE, "... " + (fields.size() - f) + " more fields");
                    break;
                }
                s.line(row, WHITE, "FIELD " + fields.get(f)[0] + ": " + fields.get(f)[1]);
            }
            if (message != null) {
                s.line(row, YELLOW, message);
                if (symbolSet != null && extended) {
                    s.text(" ").attribute(0x42, YELLOW).attribute(0x43, symbolSet[1]);
                    for (int g = 0; g < GLYPHS.length; g++) s.b.write(FIRST_SYMBOL + g);
                    s.attribute(0x43, 0x00);
                }
            }
            s.line(COMMAND_ROW - 1, BLUE, "PF3=LOGOFF  CLEAR=LOGON  COMMANDS: IND$FILE GET/PUT name, GRAPHICS, SYMBOLS")
                .at(COMMAND_ROW * COLS).field(FA_PROT, TURQUOISE).text("COMMAND ===>")
                .at(COMMAND_FIELD).field(FA_UNPROT, GREEN).cursor()
                .at(LAST_CELL).field(FA_PROT, TURQUOISE);
            send3270(s.bytes(), true);
        }

        // ---- graphics ----

        /** Write Structured Field with the GOCA picture: X'0F' subtype X'0F', a single segment. */
        byte[] gocaPicture() {
            ByteArrayOutputStream g = new ByteArrayOutputStream();
            g.writeBytes(new byte[] {0x0A, BOX_COLOR, 0x68, 0x00}); // SET COLOR, BEGIN AREA (no boundary)
            g.writeBytes(lineOrder(BOX[0], BOX[1], BOX[2], BOX[1], BOX[2], BOX[3], BOX[0], BOX[3], BOX[0], BOX[1]));
            g.writeBytes(new byte[] {0x60, 0x00, 0x0A, LINE_COLOR, 0x19, 0x02}); // END AREA, SET COLOR, LINE WIDTH 2
            g.writeBytes(lineOrder(LINE));
            byte[] orders = g.toByteArray();
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            w.write(0xF3);
            int len = orders.length + 7;
            w.writeBytes(new byte[] {(byte) (len >> 8), (byte) len, 0x0F, 0x0F, 0x00, (byte) 0xC0, 0x00});
            w.writeBytes(orders);
            return w.toByteArray();
        }

        /** LINE at given position (X'C1') through the points. */
        byte[] lineOrder(int... xy) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0xC1);
            o.write(xy.length * 2);
            for (int v : xy) {
                o.write(v >> 8);
                o.write(v);
            }
            return o.toByteArray();
        }

        /**
         * The first loadable single-plane set of the Character Sets query reply as {RWS, LCID, cell
         * width, cell height}; null when there is none.
         */
        int[] loadableSymbolSet() {
            byte[] cs = queryReplies.get(0x85);
            if (cs == null || cs.length < 9 || (cs[0] & 0x20) == 0) return null; // no loadable sets
            int sw = cs[2] & 0xFF, sh = cs[3] & 0xFF, dl = cs[8] & 0xFF;
            if (dl < 3) return null;
            for (int p = 9; p + dl <= cs.length; p += dl) {
                int flags = cs[p + 1] & 0xFF;
                if ((flags & 0x80) != 0 && (flags & 0x40) == 0)
                    return new int[] {cs[p] & 0xFF, cs[p + 2] & 0xFF, sw > 0 ? sw : 9, sh > 0 ? sh : 12};
            }
            return null;
        }

        /** Write Structured Field with Load PS of the glyphs, packed bitmaps of the set's cell size. */
        byte[] loadPs(int[] set) {
            int w = set[2], h = set[3];
            ByteArrayOutputStream ps = new ByteArrayOutputStream();
            // Flags (extension, replace all, format 3 = packed bitmap), LCID, first code point, RWS,
            // then the extension: its length, 0, cell width, cell height, 0.
            ps.writeBytes(new byte[] {(byte) 0xC3, (byte) set[1], (byte) FIRST_SYMBOL, (byte) set[0],
                    0x05, 0x00, (byte) w, (byte) h, 0x00});
            for (String[] glyph : GLYPHS) {
                byte[] bits = new byte[(w * h + 7) / 8];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        String row = glyph[y * glyph.length / h];
                        if (row.charAt(x * row.length() / w) == '#') {
                            int bit = y * w + x;
                            bits[bit / 8] |= 0x80 >> (bit % 8);
                        }
                    }
                }
                ps.writeBytes(bits);
            }
            byte[] body = ps.toByteArray();
            ByteArrayOutputStream wsf = new ByteArrayOutputStream();
            wsf.write(0xF3);
            int len = body.length + 3;
            wsf.writeBytes(new byte[] {(byte) (len >> 8), (byte) len, 0x06});
            wsf.writeBytes(body);
            return wsf.toByteArray();
        }

        // ---- IND$FILE ----

        File dataSetFile(String name) {
            return new File(dataDir, name.replaceAll("[^A-Z0-9.$#@()_-]", "_"));
        }

        /** Runs the transfer; returns the message sent in the message stream. */
        String fileTransfer(String command) throws IOException {
            FtRequest rq = FtRequest.parse(command);
            String msg;
            try {
                if (rq == null) msg = "TRANS99 Error: IND$FILE needs GET or PUT and a data set name";
                else msg = rq.get ? sendDataSet(rq) : receiveDataSet(rq);
                if (msg != null) messageStream(msg);
            } catch (SocketTimeoutException e) {
                msg = "TRANS99 Error: the workstation did not answer; file transfer canceled";
            }
            if (msg == null) msg = "TRANS99 Error: the workstation refused the transfer";
            log(msg);
            return msg;
        }

        /** GET: the data set to the workstation. Null when the workstation refused the open. */
        String sendDataSet(FtRequest rq) throws IOException {
            File f = dataSetFile(rq.name);
            if (!f.isFile()) return "TRANS14 Error: data set " + rq.name + " not found; file transfer canceled";
            byte[] stored = Files.readAllBytes(f.toPath());
            byte[] data = rq.ascii ? recordsToAscii(stored, rq.crlf) : stored;
            if (!open("FT:DATA", true)) return null;
            for (int p = 0; p < data.length; p += FT_CHUNK) {
                int n = Math.min(FT_CHUNK, data.length - p);
                sendDataRecord(Arrays.copyOfRange(data, p, p + n));
                if (dftCode(dftReply(0x4705)) != 0x4705) {
                    closeStream();
                    return "TRANS13 Error: file transfer canceled by the workstation";
                }
            }
            closeStream();
            return TRANS_COMPLETE;
        }

        /** PUT: the workstation's file into the data set. Null when the workstation refused the open. */
        String receiveDataSet(FtRequest rq) throws IOException {
            if (!open("FT:DATA", false)) return null;
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            while (true) {
                send3270(structuredField(0xD0, 0x46, 0x11), false); // Get
                byte[] r = dftReply(0x4605);
                if (dftCode(r) == 0x4605) {
                    got.writeBytes(getData(r));
                    continue;
                }
                boolean eof = r.length >= 10 && (r[6] & 0xFF) == 0x69 && (r[8] & 0xFF) == 0x22;
                closeStream();
                if (eof) break;
                return "TRANS13 Error: file transfer canceled by the workstation";
            }
            byte[] data = rq.ascii ? asciiToRecords(got.toByteArray(), rq.crlf) : got.toByteArray();
            try (FileOutputStream o = new FileOutputStream(dataSetFile(rq.name), rq.append)) {
                o.write(data);
            }
            log("stored " + rq.name + ": " + data.length + " bytes");
            return TRANS_COMPLETE;
        }

        /** The data of a Get reply: after the record number (X'63') and X'C080' headers and X'61' LL. */
        byte[] getData(byte[] r) {
            int end = Math.min(r.length, 1 + (((r[1] & 0xFF) << 8) | (r[2] & 0xFF)));
            int p = 6;
            while (p < end) {
                int b = r[p] & 0xFF;
                if (b == 0x61) return Arrays.copyOfRange(r, Math.min(p + 3, end), end);
                p += b == 0x63 ? Math.max(2, r[p + 1] & 0xFF) : 2;
            }
            return new byte[0];
        }

        void messageStream(String msg) throws IOException {
            if (!open("FT:MSG ", true)) return;
            sendDataRecord(ebcdic(msg));
            dftReply(0x4705);
            closeStream();
        }

        /** Open request for a stream, the name in EBCDIC after the header; true when acknowledged. */
        boolean open(String name, boolean toWorkstation) throws IOException {
            // Header fields the workstation does not need: a version, the direction and the buffer size.
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.writeBytes(new byte[] {(byte) 0xD0, 0x00, 0x12, 0x01, 0x06, 0x01, 0x01, 0x03, (byte) (toWorkstation ? 1 : 2),
                    0x0A, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x09, 0x00, (byte) (FT_CHUNK >> 8), (byte) FT_CHUNK});
            // The name ends the field: at byte 28 of a 35-byte open (to the workstation), at byte 34
            // of a 41-byte open (from it).
            int nameAt = toWorkstation ? 28 : 34;
            while (o.size() < nameAt - 2) o.write(0);
            o.writeBytes(ebcdic(name));
            byte[] body = o.toByteArray();
            send3270(wsf(body), false);
            return dftCode(dftReply(0x0009)) == 0x0009;
        }

        void closeStream() throws IOException {
            send3270(structuredField(0xD0, 0x41, 0x12), false);
            dftReply(0x4109);
        }

        void sendDataRecord(byte[] data) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream(data.length + 8);
            o.writeBytes(new byte[] {(byte) 0xD0, 0x47, 0x04, (byte) 0xC0, (byte) 0x80, 0x61,
                    (byte) ((data.length + 5) >> 8), (byte) (data.length + 5)});
            o.writeBytes(data);
            send3270(wsf(o.toByteArray()), false);
        }

        /** Write Structured Field command with one structured field (its length added). */
        byte[] wsf(byte[] body) {
            byte[] w = new byte[body.length + 3];
            w[0] = (byte) 0xF3;
            w[1] = (byte) ((body.length + 2) >> 8);
            w[2] = (byte) (body.length + 2);
            System.arraycopy(body, 0, w, 3, body.length);
            return w;
        }

        byte[] structuredField(int... body) {
            byte[] b = new byte[body.length];
            for (int i = 0; i < b.length; i++) b[i] = (byte) body[i];
            return wsf(b);
        }

        int dftCode(byte[] r) { return ((r[4] & 0xFF) << 8) | (r[5] & 0xFF); }

        /** The workstation's DFT reply: the one expected or an error reply (X'..08'). */
        byte[] dftReply(int expected) throws IOException {
            while (true) {
                byte[] d = readData(REPLY_TIMEOUT_MS);
                if (d == null) throw new EOFException("connection ended during the transfer");
                if (d.length >= 6 && (d[0] & 0xFF) == AID_SF && (d[3] & 0xFF) == 0xD0) {
                    int code = dftCode(d);
                    if (code == expected || (code & 0xFF) == 0x08) return d;
                }
                log("ignored during the transfer: " + hex(d, 16));
            }
        }
    }
}
