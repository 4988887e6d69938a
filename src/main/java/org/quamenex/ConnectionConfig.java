package org.quamenex;

import org.quamenex.graphics.GraphicsMode;
import org.quamenex.tls.TlsCertificateVerifier;

/**
 * Connection configuration for a 3270 session.
 */
public class ConnectionConfig {

    /**
     * Null until set; the no-argument constructor and the setters are the only paths that leave it
     * unset.
     */
    private String host;
    private int port = 23;
    /**
     * The constructors that take no model keep this default, and parseHostString falls back to it
     * when given a null model.
     */
    private TerminalModel model = TerminalModel.IBM_3279_4;
    private String luName = null;
    private boolean extendedDataStream = true;

    // TLS/SSL settings
    private boolean useTls = false;
    /**
     * Only the useTls flag is ever set by parseHostString; this flag, the verifier and the
     * protocol keep their defaults there.
     */
    private boolean tlsVerifyCert = true;
    private TlsCertificateVerifier certificateVerifier = null;
    private String sslProtocol = "TLS";

    // Timeouts
    private int connectTimeoutMs = 15000;

    // NOP keepalive interval in seconds (0 = disabled)
    private int nopIntervalSeconds = 0;

    // Terminal overrides (null = auto from model + extendedDataStream)
    private String terminalName = null;

    // TN3270E support, enabled by default
    private boolean tn3270eEnabled = true;

    // Graphics support
    private GraphicsMode graphicsMode = GraphicsMode.BOTH;

    public ConnectionConfig() {}

    /**
     * Model stays IBM_3279_4 and TLS stays off; the port is stored as given and is not
     * range-checked.
     */
    public ConnectionConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public ConnectionConfig(String host, int port, TerminalModel model) {
        this.host = host;
        this.port = port;
        this.model = model;
    }

    public ConnectionConfig(String host, int port, TerminalModel model, boolean useTls) {
        this.host = host;
        this.port = port;
        this.model = model;
        this.useTls = useTls;
    }

    public ConnectionConfig(String host, int port, boolean useTls) {
        this.host = host;
        this.port = port;
        this.useTls = useTls;
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public TerminalModel getModel() { return model; }
    public void setModel(TerminalModel model) { this.model = model; }

    public String getLuName() { return luName; }
    public void setLuName(String luName) { this.luName = luName; }

    public boolean isExtendedDataStream() { return extendedDataStream; }
    public void setExtendedDataStream(boolean ext) { this.extendedDataStream = ext; }

    public boolean isUseTls() { return useTls; }
    public void setUseTls(boolean useTls) { this.useTls = useTls; }

    public boolean isTlsVerifyCert() { return tlsVerifyCert; }
    public void setTlsVerifyCert(boolean verify) { this.tlsVerifyCert = verify; }

    public boolean isTn3270eEnabled() { return tn3270eEnabled; }
    public void setTn3270eEnabled(boolean enabled) { this.tn3270eEnabled = enabled; }

    public TlsCertificateVerifier getCertificateVerifier() { return certificateVerifier; }
    public void setCertificateVerifier(TlsCertificateVerifier verifier) {
        this.certificateVerifier = verifier;
    }

    public String getSslProtocol() { return sslProtocol; }
    public void setSslProtocol(String protocol) { this.sslProtocol = protocol; }

    public int getConnectTimeoutMs() { return connectTimeoutMs; }
    public void setConnectTimeoutMs(int ms) { this.connectTimeoutMs = ms; }

    /** NOP keepalive interval in seconds. 0 = disabled. */
    public int getNopIntervalSeconds() { return nopIntervalSeconds; }
    public void setNopIntervalSeconds(int s) { this.nopIntervalSeconds = s; }

    /** Graphics mode (default BOTH). A null mode is stored as NONE. */
    public GraphicsMode getGraphicsMode() { return graphicsMode; }
    public void setGraphicsMode(GraphicsMode mode) {
        this.graphicsMode = mode != null ? mode : GraphicsMode.NONE;
    }

    /** Terminal name override for TERMINAL-TYPE negotiation. null = auto from model. */
    public String getTerminalName() { return terminalName; }
    public void setTerminalName(String name) { this.terminalName = name; }

    /**
     * Parses a host string with optional prefixes and port override.
     *
     * Formats:
     *   host                  → plaintext, default port, TN3270E (default)
     *   host:port             → plaintext, specified port, TN3270E
     *   [::1]:port            → IPv6 host with port
     *   L:host / Y:host       → TLS enabled (default port 992)
     *   TLS:host[:port]       → TLS enabled (default port 992)
     *   SSL:host[:port]       → TLS enabled (default port 992)
     *   N:host[:port]         → plaintext, explicit
     *   NOTLS:/NOSSL:host     → plaintext, explicit
     *   P:host[:port]         → no TN3270E negotiation
     *   PLAIN:/NON-E:host     → no TN3270E negotiation
     *
     * Prefixes can be combined: TLS:P:host:port
     *
     * @param hostStr  the host string
     * @param defaultPort  default port if none specified (0 = use prefix default)
     * @param model  terminal model
     * @return ConnectionConfig with parsed settings
     */
    public static ConnectionConfig parseHostString(String hostStr, int defaultPort, TerminalModel model) {
        // A blank host string gives localhost on the caller's defaultPort, or 23 when that is 0.
        if (hostStr == null || hostStr.trim().isEmpty()) {
            return new ConnectionConfig("localhost", defaultPort > 0 ? defaultPort : 23,
                    model != null ? model : TerminalModel.IBM_3279_4);
        }

        String s = hostStr.trim();
        boolean tls = false;
        boolean tn3270e = true;
        int port;

        // Parse prefixes (can be chained: TLS:P:host)
        boolean changed = true;
        while (changed) {
            changed = false;

            // L:/Y: prefix = TLS
            if (s.startsWith("L:") || s.startsWith("l:") ||
                s.startsWith("Y:") || s.startsWith("y:")) {
                tls = true;
                s = s.substring(2);
                changed = true;
            }
            // TLS: or SSL: prefix = TLS
            else if (s.toLowerCase().startsWith("ssl:") || s.toLowerCase().startsWith("tls:")) {
                tls = true;
                // Cuts at the first colon, which ends the prefix: "ssl:host:992" leaves
                // "host:992".
                s = s.substring(s.indexOf(':') + 1);
                changed = true;
            }
            // N:/NOTLS:/NOSSL: prefix = plaintext (already default)
            else if (s.startsWith("N:") || s.startsWith("n:") ||
                     s.toLowerCase().startsWith("notls:") || s.toLowerCase().startsWith("nossl:")) {
                tls = false;
                s = s.substring(s.indexOf(':') + 1);
                changed = true;
            }
            // P: prefix = no TN3270E
            else if (s.startsWith("P:") || s.startsWith("p:")) {
                tn3270e = false;
                s = s.substring(2);
                changed = true;
            }
            // PLAIN:/NON-E: prefix = no TN3270E
            else if (s.toLowerCase().startsWith("plain:") || s.toLowerCase().startsWith("non-e:")) {
                tn3270e = false;
                s = s.substring(s.indexOf(':') + 1);
                changed = true;
            }
        }

        // Determine default port for the protocol
        port = defaultPort > 0 ? defaultPort : (tls ? 992 : 23);

        // Parse host:port (handle IPv6 [::1]:port format)
        String host = s;
        // Everything inside the brackets is the host. A port is read only when ':' directly
        // follows ']'. An unparsable port keeps the default.
        if (s.startsWith("[") && s.contains("]")) {
            int closeBracket = s.indexOf(']');
            host = s.substring(1, closeBracket);
            if (s.length() > closeBracket + 1 && s.charAt(closeBracket + 1) == ':') {
                try {
                    port = Integer.parseInt(s.substring(closeBracket + 2));
                } catch (NumberFormatException ignored) {}
            }
        } else {
            // The last colon is taken as the separator. A leading colon (index 0) or a trailing
            // colon is never treated as a port separator.
            int colon = s.lastIndexOf(':');
            if (colon > 0 && colon < s.length() - 1) {
                // Host is trimmed only when the port parses. "host:abc" keeps the whole string as
                // the host and uses the default port.
                try {
                    port = Integer.parseInt(s.substring(colon + 1));
                    host = s.substring(0, colon);
                } catch (NumberFormatException ignored) {}
            }
        }

        // Example: "TLS:P:host:1023" yields host "host", port 1023, TLS on and TN3270E off.
        ConnectionConfig config = new ConnectionConfig(host, port,
                model != null ? model : TerminalModel.IBM_3279_4);
        config.setUseTls(tls);
        config.setTn3270eEnabled(tn3270e);
        return config;
    }

    /** Returns the effective terminal type for TERMINAL-TYPE negotiation. */
    public String getEffectiveTerminalType() {
        // An explicit terminalName wins over both the model and the extendedDataStream flag.
        if (terminalName != null) return terminalName;
        // Example: IBM_3279_4 gives "IBM-3279-4-E" with the extended data stream on, and
        // "IBM-3279-4" with it off.
        return extendedDataStream ? model.getTerminalType() : model.getBaseTerminalType();
    }
}
