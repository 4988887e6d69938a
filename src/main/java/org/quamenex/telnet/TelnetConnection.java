/*
 * Opens a client socket to the configured host, either plain TCP or TLS through an SSLContext from
 * TlsTrustManager, and wraps its streams in buffers. connect must run first: it resets the
 * TelnetFSM, then starts a daemon reader thread that passes each received chunk to the FSM and
 * reports EOF or read failures to it. Outgoing bytes go through the synchronized sendRaw.
 * disconnect clears the shared running flag and closes the socket, which ends the reader loop.
 */
package org.quamenex.telnet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.quamenex.ConnectionConfig;
import org.quamenex.tls.TlsTrustManager;

public class TelnetConnection {

	private static final Logger log = Logger.getLogger(TelnetConnection.class.getName());

	/**
	 * Sets both the input stream's buffer and the reader's chunk array, so a single read delivers
	 * at most 32768 bytes.
	 */
	private static final int READ_BUFFER_SIZE = 32768;

	private final ConnectionConfig config;
	private final TelnetFSM fsm;

	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Thread readerThread;
	/**
	 * Volatile so the reader thread sees disconnect's write. When it is false, the reader's catch
	 * blocks stay silent, so closing the socket on purpose is not reported as a failure.
	 */
	private volatile boolean running;
	private SSLSession sslSession;

	public SSLSession getSslSession() {
		return sslSession;
	}

	public TelnetConnection(ConnectionConfig config, TelnetFSM fsm) {
		this.config = config;
		this.fsm = fsm;
	}

	/**
	 * Connects to the host using TLS if config.isUseTls(), otherwise plain TCP.
	 */
	public void connect() throws IOException {
		if (config.isUseTls()) {
			log.info("Connecting with TLS to " + config.getHost() + ":" + config.getPort()
					+ " (verifyCert=" + config.isTlsVerifyCert() + ")");
			try {
				SSLContext sslContext = TlsTrustManager.createSSLContext(config);
				SSLSocketFactory ssf = sslContext.getSocketFactory();
				SSLSocket sslSocket = (SSLSocket) ssf.createSocket();
				sslSocket.setKeepAlive(true);
				sslSocket.setTcpNoDelay(true);
				// With "HTTPS" endpoint identification, the handshake also checks the host name
				// against the certificate. This check is separate from TlsTrustManager's chain
				// check and runs only when verification is on.
				if (config.isTlsVerifyCert()) {
					SSLParameters sslParams = sslSocket.getSSLParameters();
					sslParams.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(sslParams);
				}
				sslSocket.connect(new InetSocketAddress(config.getHost(), config.getPort()),
						config.getConnectTimeoutMs());
				// Runs the handshake now, so certificate or protocol failures are thrown from
				// connect rather than from the first read or write.
				sslSocket.startHandshake();
				this.socket = sslSocket;
				this.sslSession = sslSocket.getSession();
				log.info("TLS session active: protocol=" + sslSession.getProtocol()
						+ " cipher=" + sslSession.getCipherSuite());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("TLS setup failure: " + e.getMessage(), e);
			}
		} else {
			log.info("Connecting to " + config.getHost() + ":" + config.getPort());
			socket = new Socket();
			socket.setKeepAlive(true);
			// Delivers TCP urgent data inline in the input stream instead of discarding it. This
			// is set only on the plain socket.
			socket.setOOBInline(true);
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), config.getConnectTimeoutMs());
		}
		inputStream = new BufferedInputStream(socket.getInputStream(), READ_BUFFER_SIZE);
		outputStream = new BufferedOutputStream(socket.getOutputStream());
		log.info("Connected to " + socket.getRemoteSocketAddress());
		fsm.onConnected(); // reset negotiation before the reader can feed the first byte
		// Set before the thread starts so the loop condition holds on its first check.
		running = true;
		readerThread = new Thread(this::readLoop, "TN3270-Reader");
		readerThread.setDaemon(true);
		readerThread.start();
	}

	/**
	 * Sends raw bytes to the host.
	 */
	public synchronized void sendRaw(byte[] data) throws IOException {
		sendRaw(data, 0, data.length);
	}

	public synchronized void sendRaw(byte[] data, int offset, int length) throws IOException {
		// Before connect or after disconnect the call does nothing and writes no bytes.
		if (outputStream == null) return;
		outputStream.write(data, offset, length);
		// Flushing on every call means each call is put on the wire at once rather than waiting in
		// the buffer.
		outputStream.flush();
		if (log.isLoggable(Level.FINE)) {
			log.fine("SENT " + length + " bytes: " + formatHex(data, offset, length));
		}
	}

	public void disconnect() {
		// Cleared before closing so the reader, which is woken by the close, does not call
		// onDisconnect or onError.
		running = false;
		try {
			if (socket != null && !socket.isClosed()) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			}
		} catch (IOException e) {
			log.log(Level.FINE, "Error during disconnect", e);
		}
		socket = null;
		inputStream = null;
		outputStream = null;
		log.info("Disconnected");
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Background reader loop. Reads raw bytes from the socket and feeds them into the FSM.
	 */
	private void readLoop() {
		byte[] buf = new byte[READ_BUFFER_SIZE];
		try {
			while (running && isConnected()) {
				int n = inputStream.read(buf);
				if (n < 0) {
					log.info("Host disconnected (EOF)");
					fsm.onDisconnect();
					break;
				} else if (n > 0) {
					// Wire-level byte trace at FINE (mirrors sendRaw's SENT line)
					if (log.isLoggable(Level.FINE)) {
						log.fine("RCVD " + n + " bytes: " + formatHex(buf, 0, n));
					}
					// A failure while parsing one chunk is logged, and the loop keeps reading the
					// next chunks.
					try {
						fsm.feedBytes(buf, 0, n);
						// Called after every chunk, so a record split across two reads reaches the
						// FSM as two separate batches.
						fsm.endOfNetworkData();
					} catch (Throwable parseError) {
						log.log(Level.SEVERE, "Exception processing incoming data stream", parseError);
					}
				}
			}
		} catch (SocketException e) {
			if (running) {
				log.info("Socket closed: " + e.getMessage());
				fsm.onDisconnect();
			}
		} catch (IOException e) {
			if (running) {
				log.log(Level.WARNING, "Read error", e);
				fsm.onError("Read error: " + e.getMessage());
			}
		} catch (Throwable unexpected) {
			if (running) {
				log.log(Level.SEVERE, "Unexpected fatal error in readLoop", unexpected);
				fsm.onError("Network loop error: " + unexpected.getMessage());
			}
		}
	}

	/**
	 * Bytes {0x0a, 0xff} give "0a ff". At most 128 bytes are printed, so a 200-byte input shows
	 * the first 128 followed by "...".
	 */
	static String formatHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 3);
		for (int i = 0; i < length && i < 128; i++) {
			if (i > 0) sb.append(' ');
			sb.append(String.format("%02x", data[offset + i] & 0xFF));
		}
		if (length > 128) sb.append("...");
		return sb.toString();
	}

}
