/*
 * Wraps one TLS client socket for native code: the constructor connects a socket to the given host
 * and port, limits it to a single AES cipher suite, turns on host-name checking, and registers two
 * direct ByteBuffers with the native side. After connect performs the handshake, sslWrite sends
 * the bytes at the start of the write buffer and sslRead copies received bytes into the read
 * buffer. ReEstablishSocket builds a fresh socket with the same settings, and connect must run
 * again before that socket carries data.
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

public class SSLSocketClient {
	private SSLContext sslContext;
	private SSLSocketFactory sslFactory;
	private SSLSocket sslSocket;
	private OutputStream outStream;
	private InputStream inStream;	
	private ByteBuffer readByteBuffer;
	private ByteBuffer writeByteBuffer;
	private byte[] readBufferArray;
	private byte[] writeBufferArray;
	/**
	 * Receive buffer size reported by the socket; it sizes the read array and the read direct
	 * buffer and caps every sslRead.
	 */
	private int maxRecvBufferLen;
	
	private String mIP;
	private int mPort;
	private String mSecName;
	private int mSecType;
	/**
	 * Read timeout of 90 seconds; a read that gets no data for that long fails, and sslRead
	 * returns -1.
	 */
	private static final int SOCKET_READ_TIMEOUT_MSEC = 90000;
	
	private native void registerFunctionForNativeCode( Class c, ByteBuffer readByteBuffer, ByteBuffer writeByteBuffer );
	
	/**
	 * Searches the socket's currently enabled suites, so the answer depends on the JVM's defaults
	 * at the time of the call.
	 */
	private boolean detectAES256(SSLSocket socket){
		String cipherSuites [] = socket.getEnabledCipherSuites();
				
		for ( int i = 0 ; i < cipherSuites.length ; i ++ ){
			if ( cipherSuites[i].equals("TLS_RSA_WITH_AES_256_CBC_SHA")){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * secType 1 selects AES-128. Any other value asks for AES-256 and falls back to AES-128 when
	 * that suite is not enabled, rewriting mSecType to 1 so getSecType reports what was
	 * configured. Example: secType 2 on a JVM without the AES-256 suite gives mSecName "AES_128"
	 * and mSecType 1. An exception from setEnabledCipherSuites is only printed.
	 */
	private void setSecType(SSLSocket socket, int secType){
		String cipherSuites[] = new String[1];
		if ( secType == 1 ){
			cipherSuites[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
			this.mSecName = "AES_128";
			this.mSecType = secType;
		}else {
			if( detectAES256(socket)){
				cipherSuites[0] = "TLS_RSA_WITH_AES_256_CBC_SHA";
				this.mSecName = "AES_256";
				this.mSecType = secType;
			} else {
				// AES256 not available, fall back to AES128
				cipherSuites[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
				this.mSecName = "AES_128";
				this.mSecType = 1;
			}
		}	
		
		try{
			socket.setEnabledCipherSuites( cipherSuites );
		}catch ( Exception e ){
			e.printStackTrace();
		}		
	}
	
	// The certificate must also name the host that was asked for.
	private void checkHostName(SSLSocket socket){
		SSLParameters sslParameters = socket.getSSLParameters();
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(sslParameters);
	}
	
	public SSLSocketClient(String ip, int port, int secType) throws NoSuchAlgorithmException,KeyManagementException,UnknownHostException,IOException { 
		mIP = ip;
		mPort = port;
		mSecType = secType;
		
		// The JDK's trust store (or -Djavax.net.ssl.trustStore) checks the server's certificate.
        sslContext = SSLContext.getInstance("TLS"); 
        sslContext.init(null, null, new SecureRandom());	
        sslFactory = sslContext.getSocketFactory();
        // createSocket already opens the TCP connection; the handshake waits for connect, so the
        // timeout, client mode, host check and cipher choice set here all apply to it.
        sslSocket = (SSLSocket)sslFactory.createSocket(mIP, mPort);						   
        sslSocket.setSoTimeout( SOCKET_READ_TIMEOUT_MSEC );  	
        sslSocket.setUseClientMode( true );
        checkHostName( sslSocket );
        maxRecvBufferLen = sslSocket.getReceiveBufferSize();
		// The read array and the read direct buffer have the same size, so sslRead can copy the
		// whole array into the buffer; writes are limited to 1024 bytes.
		readByteBuffer = ByteBuffer.allocateDirect( maxRecvBufferLen );
		readBufferArray = new byte[maxRecvBufferLen];
		writeByteBuffer = ByteBuffer.allocateDirect( 1024 );
		writeBufferArray = new byte[1024];
		
		setSecType( sslSocket, secType );
		
		registerFunctionForNativeCode( SSLSocketClient.class, readByteBuffer,  writeByteBuffer );		
	}
	
	/**
	 * Returns false, after printing the exception, if the handshake or stream setup fails; on
	 * success both buffers are cleared and the negotiated protocol and suite are printed.
	 */
	public boolean connect(){
		try { 				
        	sslSocket.startHandshake();			        	
			outStream = sslSocket.getOutputStream();
			inStream = sslSocket.getInputStream();			
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
		
		writeByteBuffer.clear();
		readByteBuffer.clear();
		
		System.out.println("Protocol: " + sslSocket.getSession().getProtocol());
		System.out.println("Cipher: " + sslSocket.getSession().getCipherSuite());		

        return true;
	}
	
	/**
	 * Reuses the existing SSLContext and the saved host, port and security type, which is 1 if
	 * setSecType fell back earlier. The stream fields still refer to the previous socket, so
	 * connect must run to handshake the new one and pick up its streams.
	 */
	public boolean ReEstablishSocket() throws NoSuchAlgorithmException,KeyManagementException,UnknownHostException,IOException {
		
		sslFactory = sslContext.getSocketFactory();
		try{
			sslSocket = (SSLSocket)sslFactory.createSocket(mIP, mPort);
		}catch ( Exception e ){
			e.printStackTrace();
			return false;
		}
		sslSocket.setSoTimeout( SOCKET_READ_TIMEOUT_MSEC );  	
		sslSocket.setUseClientMode( true );
		checkHostName( sslSocket );
		setSecType( sslSocket, mSecType );
		
		return true;
	}
	
	/**
	 * Copies on_length bytes from the start of writeByteBuffer into the array and writes them. A
	 * length the 1024-byte buffer cannot hold makes limit or get throw, and 0 is returned; an I/O
	 * failure returns -1; otherwise on_length is returned. Example: on_length 1500 fails at limit
	 * and returns 0, while on_length 100 sends 100 bytes. Before connect, outStream is null, the
	 * write is skipped and on_length is still returned.
	 */
	public int sslWrite( final int on_length ){
		 
		writeByteBuffer.rewind();							
		writeByteBuffer.limit( on_length );
		try {
			writeByteBuffer.get( this.writeBufferArray, 0, on_length);
		} catch ( Exception e ) {
			writeByteBuffer.clear();
			System.err.println( "sslWrite Exception: " + e.toString());
			return 0;
		}
		
		int length = on_length;
		try { 
			if ( outStream != null ){
				outStream.write( this.writeBufferArray, 0, length );
				outStream.flush();
			}
		} catch ( IOException e ) {  
			System.err.println( "sslWrite Exception: " + e.toString());
			return -1;
		} finally {
			// Clearing on every path resets the position to 0 so the next call reads from the
			// start again.
			writeByteBuffer.clear();			
		}
		
		
		return length; 
	}
	
	/**
	 * Reads at most on_len bytes, capped at maxRecvBufferLen; for example, with a 65536-byte
	 * receive buffer a request for 100000 reads up to 65536. Returns the byte count, -1 at end of
	 * stream or on an I/O error or timeout, and 0 before connect.
	 */
	public int sslRead( final int on_len ){ 
				
		int length = 0;
		int len = on_len; 
		if ( on_len > maxRecvBufferLen ){
			len = maxRecvBufferLen;
		}  
		  
		try {  
			if ( inStream != null ){
				length = inStream.read( this.readBufferArray, 0, len ); 				
			}
        } catch ( IOException e ) {  
        	System.err.println( "sslRead Exception: " + e.toString());
        	return -1;
        } finally {
        	
        	// Copies the whole array, not just the bytes read, into the direct buffer from
        	// position 0, even after an error.
        	readByteBuffer.clear();
        	readByteBuffer.put( this.readBufferArray);
        	
		}
          
        return length;  
	}
	
	/**
	 * Closes both streams and the socket and clears the stream fields; the closed socket can carry
	 * data again only after ReEstablishSocket and connect.
	 */
	public boolean disconnect(){
		try{
			if ( outStream != null )
				outStream.close();
			outStream = null;			
			if ( inStream != null )
				inStream.close();
			inStream = null;
			sslSocket.close(); 	
		}catch ( Exception e ){
			e.printStackTrace();
			return false;
		}
		return true;
	} 
	
	/**
	 * Name of the suite setSecType chose, "AES_128" or "AES_256".
	 */
	public String getSecName(){
		return mSecName;
	}
	
	public int getSecType(){
		return mSecType;
	}
}
