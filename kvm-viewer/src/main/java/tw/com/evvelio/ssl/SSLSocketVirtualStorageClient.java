/*
 * Provides TLS sockets for virtual storage traffic through a static entry point: createSocket
 * builds one client, keeps it in the static m_socket and reports failures as negative codes. The
 * constructor connects, turns on host-name checking, picks one AES cipher suite, and registers two
 * direct buffers plus a message handle with native code. connect performs the handshake, after
 * which sslWrite sends bytes from the 1 MiB write buffer and sslRead copies received bytes into
 * the read buffer.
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

public class SSLSocketVirtualStorageClient{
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
	 * Most recently created client; each successful createSocket replaces it, and it is null until
	 * the first one.
	 */
	public static SSLSocketVirtualStorageClient m_socket = null;
	private String mIP;
	private int mPort;
	
	public native static void initForNativeCode();
	private native void registerFunctionForNativeCode( Class c, ByteBuffer readByteBuffer, ByteBuffer writeByteBuffer, int msghandle );
	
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
	 * Same choice as in the session client: 1 means AES-128, any other value AES-256 when it is
	 * enabled and AES-128 otherwise; the result is not recorded.
	 */
	private void setSecType(SSLSocket socket, int secType){
		String cipherSuites[];
		
		cipherSuites = new String[1];
		if ( secType == 1 ){
			cipherSuites[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
		}else {
			if( detectAES256(socket)){
				cipherSuites[0] = "TLS_RSA_WITH_AES_256_CBC_SHA";
			} else {
				// AES256 not available, fall back to AES128
				cipherSuites[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
			}
		}	
		
		try{
			socket.setEnabledCipherSuites(cipherSuites);
		}catch ( Exception e ){
			e.printStackTrace();
		}		
	}
	
	public static SSLSocketVirtualStorageClient getSSLSocketVirtualStorageClient(){
		return m_socket;
	}
	
	/**
	 * Returns 0 on success, -1 for KeyManagementException, -2 for NoSuchAlgorithmException, -3 for
	 * UnknownHostException and -4 for any other IOException; UnknownHostException is caught before
	 * IOException because it is a subclass. On failure m_socket keeps its previous value.
	 */
	public static int createSocket( int handle, String ip, int port, int secType, int buffersize ){
		
		try {
			m_socket = new SSLSocketVirtualStorageClient( handle, ip, port, secType );
		} catch (KeyManagementException e) {			
			return -1;
		} catch (NoSuchAlgorithmException e) {
			return -2;
		} catch (UnknownHostException e) {
			return -3;
		} catch ( IOException e ){
			return -4;
		}
		
		return 0;
		
	}

	public SSLSocketVirtualStorageClient( int msgHandle, String ip, int port, int secType) throws NoSuchAlgorithmException,KeyManagementException,UnknownHostException,IOException { 
		mIP = ip;
		mPort = port;		
		// The JDK's trust store (or -Djavax.net.ssl.trustStore) checks the server's certificate.
        sslContext = SSLContext.getInstance("TLS"); 
        sslContext.init(null, null, new SecureRandom());	
        sslFactory = sslContext.getSocketFactory();
        // The TCP connection opens here, but the handshake waits for connect, so the host check
        // and cipher choice below apply to it.
        sslSocket = (SSLSocket)sslFactory.createSocket(mIP, mPort);						   
        sslSocket.setUseClientMode( true );
        // The certificate must also name the host that was asked for.
        SSLParameters sslParameters = sslSocket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(sslParameters);
        maxRecvBufferLen = sslSocket.getReceiveBufferSize(); 
        
		readByteBuffer = ByteBuffer.allocateDirect( maxRecvBufferLen );
		readBufferArray = new byte[maxRecvBufferLen];
		// Writes are sized at 1 MiB (1048576 bytes); the read side matches the socket's receive
		// buffer so sslRead can copy the full array into its direct buffer.
		writeByteBuffer = ByteBuffer.allocateDirect( 1024 * 1024 );
		writeBufferArray = new byte[1024 * 1024];
		
		setSecType( sslSocket, secType );
		
		registerFunctionForNativeCode( SSLSocketVirtualStorageClient.class, readByteBuffer,  writeByteBuffer, msgHandle );
	}
		
	/**
	 * Returns false after printing the exception if the handshake fails; the streams used by
	 * sslWrite and sslRead exist only after this succeeds.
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

        return true;
	}
	
	/**
	 * Takes length bytes from writeByteBuffer's current position, which is 0 after the previous
	 * call's clear, so length must not exceed 1048576. Returns -1 on an I/O error and otherwise
	 * the requested length; for example, length 4096 copies and sends 4096 bytes and returns 4096.
	 * Requires connect first, since outStream is null until then.
	 */
	public int sslWrite( int length ){
		int tmplen = length;
		
		writeByteBuffer.limit( length );
		writeByteBuffer.get( this.writeBufferArray, 0, length);
		try { 
			outStream.write( this.writeBufferArray, 0, length );
			outStream.flush();			
		} catch ( IOException e ) {  
			length = -1;  
			System.err.println( "sslWrite Exception: " + e.toString());
		} finally {
			writeByteBuffer.clear();			
		}
		 
		return ( length == -1 ? length : tmplen );
	}
	
	/**
	 * Reads up to length bytes, capped at maxRecvBufferLen, and returns the count, or -1 at end of
	 * stream or on an I/O error. The finally block runs before the value reaches the caller,
	 * copying the whole array into the direct buffer from position 0.
	 */
	public int sslRead( int length ){ 
				
		int len = length; 
		if ( length > maxRecvBufferLen ){
			len = maxRecvBufferLen;
		}  
		  
		try {   
           return inStream.read( this.readBufferArray, 0, len );  
           
        } catch ( IOException e ) {  
        	System.err.println( "sslRead Exception: " + e.toString());
        	return -1;
        } finally {
        	
        	readByteBuffer.clear();
        	readByteBuffer.put( this.readBufferArray);
        	
		}
                          
	}
	
	/**
	 * Closes the streams and socket but leaves the fields set; a false return means a close threw
	 * and was printed.
	 */
	public boolean disconnect(){
		try{
			if ( outStream != null )
				outStream.close();
			if ( inStream != null )
				inStream.close();
			if ( sslSocket != null )
				sslSocket.close();
		}catch ( Exception e ){
			e.printStackTrace();
			return false;
		}
		return true;
	} 
}
