/*
 * Opens a TLS client socket to a server at construction, restricts it to one cipher suite chosen
 * by a security level, and performs the handshake later in connect. Two direct ByteBuffers are
 * registered with native code; sslWrite sends bytes taken from the write buffer and sslRead fills
 * the read buffer from the socket, each passing data through a heap array of matching size. The
 * static createSocket keeps the latest instance in m_socket and turns construction failures into
 * negative codes.
 */
package tw.com.evvelio.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketVirtualStorageClient {
	private SSLContext sslContext;
	private SSLSocketFactory sslFactory;
	private SSLSocket sslSocket = null;

	private OutputStream outStream = null;
	private InputStream inStream = null;
	
	private ByteBuffer readByteBuffer;
	private ByteBuffer writeByteBuffer;
	private byte[] readBufferArray;
	private byte[] writeBufferArray;
	private int maxRecvBufferLen;

	/**
	 * Holds only the most recent instance; each successful createSocket replaces it, and a failed
	 * one leaves the previous value.
	 */
	public static SSLSocketVirtualStorageClient m_socket = null;

	private String mIP;
	private int mPort;

	public static native void initForNativeCode();
	private native void registerFunctionForNativeCode(Class<?> clientClass, ByteBuffer readBuffer, ByteBuffer writeBuffer, int slot);

	/**
	 * True when AES-256 CBC with RSA key exchange is among the suites the socket currently has
	 * enabled.
	 */
	private boolean detectAES256(SSLSocket sslSocket) {
		String [] cipherSuite = sslSocket.getEnabledCipherSuites();
		for (int i = 0; i < cipherSuite.length; i++) {
			if(cipherSuite[i].equals("TLS_RSA_WITH_AES_256_CBC_SHA"))
				return true;		
		}
		return false;
	}
	/**
	 * Level 1 always selects AES-128; any other level takes AES-256 when detectAES256 finds it,
	 * else AES-128. If the platform rejects the suite, the exception is printed and the socket
	 * keeps its default suites.
	 */
	private void setSecType(SSLSocket sslSocket, int secLevel) {
		String [] cipherSuite = new String[1];
		if(secLevel == 1) {
			cipherSuite[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
		} else {
			if(detectAES256(sslSocket))
				cipherSuite[0] = "TLS_RSA_WITH_AES_256_CBC_SHA";		
			else
				cipherSuite[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
		}

		try {			
			sslSocket.setEnabledCipherSuites(cipherSuite);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public static SSLSocketVirtualStorageClient getSSLSocketVirtualStorageClient() {
		return m_socket;
	}
	/**
	 * UnknownHostException is caught before IOException, its superclass, so it maps to -3 rather
	 * than -4; 0 means m_socket now holds the new client.
	 */
	public static int createSocket(int slot, String serverIp, int serverPort, int secLevel) {
		try {
			m_socket = new SSLSocketVirtualStorageClient(slot, serverIp, serverPort, secLevel);
		} catch (KeyManagementException e) {
			return -1;
		} catch (NoSuchAlgorithmException e) {
			return -2;
		} catch (UnknownHostException e) {
			return -3;
		} catch (IOException e) {
			return -4;
		}		
		return 0;		
	}

	public SSLSocketVirtualStorageClient(int slot, String serverIp, int serverPort, int secLevel) throws
			NoSuchAlgorithmException, KeyManagementException, UnknownHostException,
			IOException {
		mIP = serverIp;
		mPort = serverPort;

		// The JDK's trust store (or -Djavax.net.ssl.trustStore) checks the server's certificate.
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, new SecureRandom());

		sslFactory = sslContext.getSocketFactory();
		
		// This already opens the TCP connection; the TLS handshake waits for connect.
		sslSocket = (SSLSocket) sslFactory.createSocket(mIP, mPort);
		// Reads block at most 30 seconds, after which sslRead reports -1.
		sslSocket.setSoTimeout(30000);
		sslSocket.setUseClientMode(true);
		// The certificate must also name the host that was asked for.
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);

		// The read side is sized to the socket's receive buffer, so a capped read always fits
		// readByteBuffer; the write side is fixed at 1 MiB.
		maxRecvBufferLen = sslSocket.getReceiveBufferSize();
		readByteBuffer = ByteBuffer.allocateDirect(maxRecvBufferLen);
		readBufferArray = new byte[maxRecvBufferLen];
		writeByteBuffer = ByteBuffer.allocateDirect(1048576);
		writeBufferArray = new byte[1048576];

		if (sslSocket != null) {			
			// Runs before the handshake in connect, so that handshake offers only the chosen
			// suite.
			setSecType(sslSocket, secLevel);
		}
		// Registered last, once both direct buffers exist.
		registerFunctionForNativeCode(SSLSocketVirtualStorageClient.class, readByteBuffer, writeByteBuffer, slot);
	}

	public ByteBuffer getReadBuffer() {
		return readByteBuffer;
	}

	public ByteBuffer getWriteBuffer() {
		return writeByteBuffer;
	}

	public boolean connect() {
		if (sslSocket == null)
			return false;

		try {			
			sslSocket.startHandshake();
			outStream = sslSocket.getOutputStream();
			inStream = sslSocket.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		System.out.println("SSLSocketVirtualStorageClient Connect");
		System.out.println("Protocol: " + sslSocket.getSession().getProtocol());
		System.out.println("Cipher: " + sslSocket.getSession().getCipherSuite());
		
		return true;
	}

	public int sslWrite(int len) throws Exception {		
		// Copies len bytes from the write buffer's current position, which clear leaves at 0; a
		// len above 1048576 makes limit throw.
		writeByteBuffer.limit(len);
		writeByteBuffer.get(writeBufferArray, 0, len);
		outStream.write(writeBufferArray, 0, len);	
		outStream.flush();
		writeByteBuffer.clear();
		return len;
	}

	public int sslRead(int len) throws Exception {
		int ret = 0;
		try {			
			// Example: with a 65536-byte receive buffer, a request for 100000 bytes reads at most
			// 65536.
			if (len > maxRecvBufferLen)
				len = maxRecvBufferLen;
			
			// ret is the count actually read, possibly fewer than len, or -1 at end of stream; a
			// timeout or any other exception also yields -1.
			ret = inStream.read(readBufferArray, 0, len);
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		readByteBuffer.clear();
		// The whole array is copied, leaving the buffer's position at its capacity; only the first
		// ret bytes come from this read.
		readByteBuffer.put(readBufferArray);

		return ret;
	}

	public boolean disconnect() {
		try {
			// The first close that throws returns false and skips the closes after it.
			if (outStream != null)
				outStream.close();
			if (inStream != null)
				inStream.close();
			if (sslSocket != null)
				sslSocket.close();			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
