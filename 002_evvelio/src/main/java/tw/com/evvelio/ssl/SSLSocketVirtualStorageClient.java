package tw.com.evvelio.ssl;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocketVirtualStorageClient {
    private SSLContext sslContext;
    private SSLSocketFactory sslFactory;
    private SSLSocket sslSocket;
    private OutputStream outStream;
    private InputStream inStream;
    private ByteBuffer readByteBuffer;
    private ByteBuffer writeByteBuffer;
    private byte readBufferArray[];
    private byte writeBufferArray[];
    private int maxRecvBufferLen;

    public static SSLSocketVirtualStorageClient m_socket = null;
    private native void registerFunctionForNativeCode(Class sslClass, ByteBuffer readBuff, ByteBuffer writeBuff, int type);
    public static native void initForNativeCode();

    private boolean detectAES256(SSLSocket socket) {
        String[] suites = socket.getEnabledCipherSuites();
        int i = 0;
        for (i = 0; i < suites.length; i++) {
            if (suites[i].equals("TLS_RSA_WITH_AES_256_CBC_SHA")) {
                return true;
            }
        }
        return false;
    }

    private void setSecType(SSLSocket socket, int encryption) {
        String[] secType = new String[1];
        if (encryption == 1) {
            secType[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
        } else {
            if (detectAES256(socket) == true) {
                secType[0] = "TLS_RSA_WITH_AES_256_CBC_SHA";
            } else {
                // AES-256 is not enabled, fall back to AES-128
                secType[0] = "TLS_RSA_WITH_AES_128_CBC_SHA";
            }
        }
        try {
            socket.setEnabledCipherSuites(secType);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private String mIP;
    private int mPort;

    public static SSLSocketVirtualStorageClient getSSLSocketVirtualStorageClient() {
        return m_socket;
    }

    public static void createSocket(int type, String ip, int port, int encryption) {
        m_socket = new SSLSocketVirtualStorageClient(type, ip, port, encryption);
    }

    public SSLSocketVirtualStorageClient(int type, String ip, int port, int encryption) {
        mIP = ip;
        mPort = port;

        X509TrustManager tm = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers(){
                return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        };

        try {
            // Setup ssl client connect
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{tm}, new SecureRandom());

            sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(mIP, mPort);
            sslSocket.setUseClientMode(true);

            maxRecvBufferLen = sslSocket.getReceiveBufferSize();

            readByteBuffer  = ByteBuffer.allocateDirect(maxRecvBufferLen);
            readBufferArray = new byte[maxRecvBufferLen];

            // Create 1M write buffer
            writeByteBuffer = ByteBuffer.allocateDirect(0x100000);
            writeBufferArray = new byte[0x100000];
        } catch (Exception e) {
            e.printStackTrace();
            sslSocket = null;
            // Force the buffer to create
            readByteBuffer = ByteBuffer.allocate(64);
            writeByteBuffer = ByteBuffer.allocate(64);
        }

        if (sslSocket != null) {
            setSecType(sslSocket, encryption);
        }

        // Setup buffer to native code
        registerFunctionForNativeCode(SSLSocketVirtualStorageClient.class, readByteBuffer, writeByteBuffer, type);
    }

    public ByteBuffer getReadBuffer() {
        return readByteBuffer;
    }

    public ByteBuffer getWriteBuffer() {
        return writeByteBuffer;
    }

    public boolean connect() {
        if (sslSocket == null) {
            return false;
        }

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
        int totalLen = len;
        writeByteBuffer.limit(len);
        writeByteBuffer.get(writeBufferArray,0,len);
        outStream.write(writeBufferArray, 0, len);
        outStream.flush();
        writeByteBuffer.clear();
        return totalLen;
    }

    public int sslRead(int len) throws Exception {
        int currentRead = 0;

        try {
            if (len > maxRecvBufferLen) {
                len = maxRecvBufferLen;
            }

            currentRead = inStream.read(readBufferArray, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prepare parameters for native code
        readByteBuffer.clear();
        readByteBuffer.put(readBufferArray);
        return currentRead;
    }

    public boolean disconnect() {
        try {
            outStream.close();
            inStream.close();
            sslSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
