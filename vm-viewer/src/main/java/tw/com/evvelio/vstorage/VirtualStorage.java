/*
 * Runs as a separate process that plugs one disk image into a remote virtual-media server and
 * reports progress to the launching process over a loopback socket. main loads the native library,
 * init reads the port, the config arguments and two standard-input lines, and start connects back
 * to the launcher, sends the config index and a start state, then asks the server (plain or TLS,
 * by the encrypt setting) whether it may plug in and which device slot is empty. Only after those
 * steps does initVMNative start the native threads and pick a device entry, so mDevIndex must
 * already be set. plugIn and plugOut then follow one-byte commands from the launcher until it
 * sends terminate. Native code calls back into the NF methods and dbgVMPrint, which filter by
 * mDevIndex and forward states through the same launcher socket.
 */
package tw.com.evvelio.vstorage;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.evvelio.ikvm.VMConfig;
import tw.com.evvelio.ikvm.VMLogger;
import tw.com.evvelio.ikvm.VMProcess;
import tw.com.evvelio.ssl.SSLSocketVirtualStorageClient;

/**
 * One instance per process via getInstance; its fields are shared by the command loop in start and
 * by the callbacks the native code makes.
 */
public final class VirtualStorage {
    /**
     * State codes that sendState writes as a single byte to the launcher socket.
     */
    public static final byte VS_STATE_PLUG_IN = 0x01;
    public static final byte VS_STATE_PLUG_OUT = 0x02;
    public static final byte VS_STATE_CONNECTION_ERROR = 0x03;
    public static final byte VS_STATE_NO_EMPTY_DEVICE = 0x04;
    public static final byte VS_STATE_START_TO_PLUG_IN = 0x05;
    
    /**
     * Created lazily by getInstance.
     */
    private static VirtualStorage sStorage = null;
    
    /**
     * Delay between repeated plug-in timing requests while the server answers that the device must
     * wait.
     */
    private final static int POLLING_INTERVAL = 1000; // 1sec.

    /* Threads */
    private Thread mGUIObjThread = null;
    /**
     * Started without setDaemon, unlike the other threads, so it keeps the JVM alive; terminate
     * joins it before closing the launcher socket.
     */
    private Thread mErrHandleThread = null;
    /**
     * At most one of the four device threads is started, chosen by mDevIndex 0 to 3.
     */
    private Thread mDev1Thread = null;
    private Thread mDev2Thread = null;
    private Thread mDev3Thread = null;
    private Thread mDev4Thread = null;
    private Thread mShowMsgThread = null;

    /* Virtual Media */
    private VMConfig mConfig = null;
    /**
     * Empty slot number reported by the server; -1 until start sets it, and it selects the device
     * thread and which native callbacks are accepted.
     */
    private int mDevIndex = -1;
    /**
     * Position of the matching name in the array filled by RefreshDevCBContents.
     */
    private int mDevId = -1;
    /**
     * Device name chosen by getDevFromFileExt; stays null when no entry matched, which makes
     * plugIn do nothing.
     */
    private String mDevStr = null;
    
    /* Socket */
    private Socket mServer = null;
    /**
     * Output side of the launcher socket, used by sendVMIndex and sendState.
     */
    private OutputStream mOutput = null;
    /**
     * Launcher port taken from arguments[0].
     */
    private int mPort = -1;
    
    /**
     * Length of the array handed to RefreshDevCBContents; every name search scans all of it.
     */
    private static final int MAX_CB_IDX = 512;
    /**
     * These names are compared exactly against the names the native code returns.
     */
    private final static String FILE_DEV_STR_ISO = "ISO File";
    private final static String FILE_DEV_STR_IMA_RO = "IMA/IMG Read-Only";
    private final static String FILE_DEV_STR_IMA_RW = "IMA/IMG File";
    private final static String FILE_DEV_STR_UPLOADIMA = "Upload IMA";

    /**
     * Bit flags in the low two bits of the state passed to NFChangeGUIObject.
     */
    private static final int GUI_OBJ_PLUGIN = 1;
    private static final int GUI_OBJ_PLUGOUT = 2;
    /**
     * Message number, in the low 29 bits of NFGetMsgID, that is reported as a connection error.
     */
    private static final int MSGID_SERVER_CONNECT_ERROR = 12;
    
    /**
     * The constructor registers the shutdown hook, so one hook is added per instance created here.
     */
    public static VirtualStorage getInstance() {
        if (sStorage == null) {
            sStorage = new VirtualStorage();
        }
        
        return sStorage;
    }
    
    // VMViewer.jar entry: VMProcess starts it with the launcher's port and the VMConfig arguments.
    public static void main(String[] args) {
        // Loads SharedLibrary64 when os.arch contains "64" (for example amd64) and SharedLibrary32
        // otherwise (for example x86); this must precede any native call.
        System.loadLibrary("SharedLibrary" + (System.getProperty("os.arch").indexOf("64") != -1 ? "64" : "32"));
        if (getInstance().init(args)) {
            getInstance().start();
        }
    }
    
    /**
     * Registers the shutdown hook at construction so terminate and VMLogger.finish run when the
     * JVM exits.
     */
    private VirtualStorage() {
        VMLogger.setPrintPrefix(false);
        addShutdownHook();
    }
    
    
    /*
     ******************* The first section: initialization ************************ 
     */
    public boolean init(String[] arguments) {
        // VMProcess sends the user name and password on standard input, not with the arguments.
        List<String> args = new ArrayList<String>(Arrays.asList(arguments).subList(1, arguments.length));
        // arguments[0] is the launcher port and is dropped from args; the two standard-input lines
        // go in at positions 4 and 5, so for {"5000", a, b, c, d, e} args becomes [a, b, c, d,
        // user, password, e]. At least four arguments must follow the port, or add(4) throws an
        // exception this catch does not handle.
        try {
            BufferedReader credentials = new BufferedReader(new InputStreamReader(System.in));
            // readLine returns null at end of stream, and that null is inserted as the value.
            args.add(4, credentials.readLine());
            args.add(5, credentials.readLine());
        } catch (IOException e) {
            // A failed read of standard input aborts init before the port or config is parsed.
            return false;
        }
        // A non-numeric port throws NumberFormatException out of init.
        mPort = Integer.parseInt(arguments[0]);
        // A null config means the arguments were rejected; init returns false and main never calls
        // start.
        mConfig = VMConfig.buildFromArgs(args.toArray(new String[0]));
        if (mConfig == null) {
            return false;
        }
        
        // The log file is named by the config index, so index 2 logs to vm2.log.
        VMLogger.setLogFile("vm"+mConfig.getIndex()+".log");
        SSLSocketVirtualStorageClient.initForNativeCode();
        
        return true;
    }
    
    /**
     * Null until init has succeeded.
     */
    public VMConfig getConfig() {
        return mConfig;
    }
    
    /**
     * Needs mDevIndex set by start. JASWInit runs first, then the GUI, message and device-check
     * threads start, getDevFromFileExt resolves the device entry for mDevIndex, one device thread
     * starts, and the connection settings go to native code last. Returns false only when no
     * device entry matched; threads already started keep running.
     */
    private boolean initVMNative() {
        JASWInit(85, 0, 0);
        
        mGUIObjThread = new Thread() {
            public void run() {
                StartChangeGUIObjectThread();
            }
        };
        mGUIObjThread.setDaemon(true);
        mGUIObjThread.start();
        
        mShowMsgThread = new Thread() {
            public void run() {
                StartShowMsgThread();
            }
        };
        mShowMsgThread.setDaemon(true);
        mShowMsgThread.start();
        
        mErrHandleThread = new Thread() {
            public void run() {
                StartCheckDevExistThread();
            }
        };
        mErrHandleThread.start();
        
        // Must run after mDevIndex is known, because RefreshDevCBContents is queried for that
        // slot.
        if (!getDevFromFileExt()) {
            return false;
        }
        
        // An index outside 0 to 3 starts no device thread.
        if (mDevIndex == 0) {
            mDev1Thread = new Thread() {
                public void run() {
                    StartDev1Thread();
                }
            };
            mDev1Thread.setDaemon(true);
            mDev1Thread.start();
        }
        if (mDevIndex == 1) {
            mDev2Thread = new Thread() {
                public void run() {
                    StartDev2Thread();
                }
            };
            mDev2Thread.setDaemon(true);
            mDev2Thread.start();
        }
        if (mDevIndex == 2) {
            mDev3Thread = new Thread() {
                public void run() {
                    StartDev3Thread();
                }
            };
            mDev3Thread.setDaemon(true);
            mDev3Thread.start();
        }
        if (mDevIndex == 3) {
            mDev4Thread = new Thread() {
                public void run() {
                    StartDev4Thread();
                }
            };
            mDev4Thread.setDaemon(true);
            mDev4Thread.start();
        }

        // Credentials, address and encrypt mode are handed over only after the threads are
        // running.
        JASetUNamePwdIPPort(mConfig.getUsername(), mConfig.getPassword(), 
                mConfig.getIP(), mConfig.getPort(), mConfig.getEncrypt());
        
        return true;
    }
    
    
    /*
     * ******************* The second section: start ************************
     */
    private boolean sendVMIndex() {
        // write(int) sends only the low 8 bits, so the launcher receives one byte identifying this
        // process; a failure here makes start return at once.
        try {
            mOutput.write(mConfig.getIndex());
            mOutput.flush();
        } catch (IOException e) {
            VMLogger.debug(mConfig.getIndex(), "Fail to send index to main process", e);
            return false;
        }
        return true;
    }
    
    /**
     * Errors are logged and dropped, so a closed launcher socket does not stop the caller.
     */
    private void sendState(int state) {
        try {            
            mOutput.write(state);
            mOutput.flush();
        } catch (IOException e) {
            VMLogger.debug(mConfig.getIndex(), "Fail to send state to main process", e);
        }
    }
    
    public void start() {
        InputStream input  = null;
        /* input and output socket */
        try {
            // A null host connects to the loopback address, reaching the launcher on this machine.
            mServer = new Socket((String)null, mPort);
            mOutput  = mServer.getOutputStream(); 
            if (!sendVMIndex()) {
                return;
            }
            
            // Start plug-in proces when process initialize.
            sendState(VS_STATE_START_TO_PLUG_IN);
            
            // Encrypt mode 0 uses plain sockets and 2 uses the TLS client; any other value skips
            // plug-in and goes straight to the command loop.
            switch(mConfig.getEncrypt()) {
            case 0: {
                // Plain socket connection
                if (waitPlugInTiming(mConfig.getUpdateTiming())) {
                    // mDevIndex is assigned here and must be set before initVMNative reads it.
                    if ((mDevIndex = getEmptyDevIndex()) != -1) {      
                        if (initVMNative()) {
                            plugIn();
                        } else {
                            // initVMNative fails only when no device entry matched, and that is
                            // reported with the same no-empty-device state.
                            sendState(VS_STATE_NO_EMPTY_DEVICE);
                        }
                    } else {
                        sendState(VS_STATE_NO_EMPTY_DEVICE);
                    }
                } else {
                    sendState(VS_STATE_CONNECTION_ERROR);
                }
                break;
            }
            case 2: {
                // SSL connection
                if (waitPlugInTimingSSL(mConfig.getUpdateTiming())) {
                    if ((mDevIndex = getEmptyDevIndexSSL()) != -1) {
                        if (initVMNative()) {
                            plugIn();
                        } else {
                            sendState(VS_STATE_NO_EMPTY_DEVICE);
                        }
                    } else {
                        sendState(VS_STATE_NO_EMPTY_DEVICE);
                    }
                } else {
                    sendState(VS_STATE_CONNECTION_ERROR);
                }
                
                break;
            }
            }
            
            int recvCount = 0;
            byte[] buf = new byte[2];
            input = mServer.getInputStream();
            // The label lets VM_TERMINATE leave the while loop from inside the switch.
            OuterLoop:
            while (input != null && (recvCount = input.read(buf, 0, 1)) != -1) {
                VMLogger.debug(mConfig.getIndex(), String.format("Get %d bytes data: %s", recvCount, Arrays.toString(buf)));
                switch (buf[0]) {
                case VMProcess.VM_TERMINATE: {
                    // Waits one second before leaving the loop and calling JThterminate.
                    Thread.sleep(1000);
                    break OuterLoop;
                }
                case VMProcess.VM_PLUG_OUT: {
                    plugOut();
                    break;
                }
                case VMProcess.VM_PLUG_IN: {
                    plugIn();
                    break;
                }
                default: {
                }}
            }
            
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                VMLogger.debug(mConfig.getIndex(), "Socket input stream failed to close", e);
            }
            
            // Skipped when any earlier step throws, since the outer catch only logs.
            JThterminate();
            
        } catch (Exception e) {
            VMLogger.debug(mConfig.getIndex(), "Socket input stream is closed", e);
        }
        
        VMLogger.debug(mConfig.getIndex(), "Virtual media process is terminating...");
    }

    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                terminate();
                VMLogger.finish();
            }
        });
    }
    
    /**
     * Sends a 9-byte request (big-endian 0x10, four zero bytes, the timing byte) and expects a
     * 9-byte reply of big-endian 0x11, then 0, then a status byte. Status 0 returns true, 1 sleeps
     * a second and resends on the same socket, anything else returns false, so polling lasts as
     * long as the server answers 1. The socket is closed on every exit.
     */
    private boolean waitPlugInTiming(int update_timing) {
        Socket socket = null;
        boolean ret_val = false;

        // The cast keeps only the low 8 bits of update_timing.
        byte[] send_buf = {0x00, 0x00, 0x00, 0x10,
                            0x00, 0x00, 0x00, 0x00,
                            (byte)update_timing};
        byte[] recv_buf = new byte[9];
        Arrays.fill(recv_buf, (byte)0);

        try {
            socket = new Socket(mConfig.getIP(), mConfig.getPort());
            InputStream input  = socket.getInputStream();
            OutputStream output = socket.getOutputStream();

            while (true) {
                output.write(send_buf);   
                readLoop(input, recv_buf, 9);
                ByteBuffer wrapped = ByteBuffer.wrap(recv_buf);

                // ByteBuffer defaults to big-endian, so getInt(0) reads bytes 0 to 3 as
                // 0x00000011.
                if (wrapped.getInt(0) == 0x00000011 && wrapped.getInt(4) == 0x00000000)
                {
                    // 0: ready to plug in
                    if (wrapped.get(8) == 0x00) {
                        ret_val = true;
                        break;
                    }
                    // 1: have to wait until plug out
                    else if (wrapped.get(8) == 0x01) {
                        Thread.sleep(POLLING_INTERVAL);
                        continue;
                    }
                    // Not supported timing
                    else {
                        ret_val = false;
                        break;
                    }
                }
                else {
                    ret_val = false;
                    break;
                }                   
            }
        } catch (Exception e) {
            VMLogger.debug(mConfig.getIndex(), "Fail to set connection flag to BMC", e);
            ret_val = false;
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret_val;
    }
    
    /**
     * Same exchange as waitPlugInTiming over the shared TLS client: the request is written into
     * the client's write buffer by absolute index and each reply is read into its read buffer.
     */
    private boolean waitPlugInTimingSSL(int update_timing) {
        boolean ret_val = false;
        
        SSLSocketVirtualStorageClient.createSocket(0, mConfig.getIP(), mConfig.getPort(), mConfig.getEncrypt());
        SSLSocketVirtualStorageClient ss = SSLSocketVirtualStorageClient.getSSLSocketVirtualStorageClient();
        // A failed connection returns false, which start reports as a connection error.
        if(!ss.connect()) {
            return false;
        }
        
        ByteBuffer wb = ss.getWriteBuffer();
        wb.put(0, (byte)0x00);
        wb.put(1, (byte)0x00);
        wb.put(2, (byte)0x00);
        wb.put(3, (byte)0x10);
        wb.put(4, (byte)0x00);
        wb.put(5, (byte)0x00);
        wb.put(6, (byte)0x00);
        wb.put(7, (byte)0x00);
        wb.put(8, (byte)update_timing);

        while (true)
        {
            // Send data to BMC
            try {
                // Each pass resends the 9 bytes already in the write buffer.
                ss.sslWrite(9);
            } catch (Exception e) {
                VMLogger.debug(mConfig.getIndex(), "Fail to set connection flag to BMC", e);
                return false;
            }

            // Get reply from BMC
            try {
                readLoop(ss, 9);
                ByteBuffer rb = ss.getReadBuffer();

                if (rb.getInt(0) == 0x00000011 && rb.getInt(4) == 0x00000000)
                {
                    // 0: ready to plug in
                    if (rb.get(8) == 0x00) {
                        ret_val = true;
                        break;
                    }
                    // 1: have to wait until plug out
                    else if (rb.get(8) == 0x01) {
                        Thread.sleep(POLLING_INTERVAL);
                        continue;
                    }
                    // Not supported timing
                    else {
                        ret_val = false;
                        break;
                    }
                }
                else {
                    ret_val = false;
                    break;
                }                   
            } catch (Exception e) {
                VMLogger.debug(mConfig.getIndex(), "Get invalid response when setting connection flag to BMC", e);
                ss.disconnect();
                return false;
            } 
        }
        
        ss.disconnect();

        return ret_val;
    }
    
    /**
     * Asks the server for its slot table and returns the first slot whose status byte is 0xFF, or
     * -1 on a bad header, bad length or error. The request is 20 zero bytes with byte 3 set to
     * 0x08; the same array then receives the 8-byte reply header and then the payload, each read
     * from offset 0.
     */
    @SuppressWarnings("unused")
    private int getEmptyDevIndex() {
        int ret_val = -1;
        byte[] send_buf = new byte[20];        
        Arrays.fill(send_buf, (byte)0);
        
        send_buf[3] = 0x08;
        
        Socket socket = null;        

        try {
            socket = new Socket(mConfig.getIP(), mConfig.getPort());
            InputStream input  = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            
            output.write(send_buf);
            
            boolean flag = true;
            // Runs one pass only, since flag is cleared at the top and never set again; the breaks
            // leave it early.
            while (flag == true)
            {
                flag = false; 
                readLoop(input, send_buf, 8);
                int cmd_len = 0;
                
                // Reply header byte 3 must be 0x09.
                if (send_buf[3] != 0x09)
                {
                    ret_val = -1;
                    break;
                }
                
                // Little-endian payload length; stops at the first out-of-range byte
                int count = 0;
                // Bytes 4 to 7 hold the length, lowest first; bytes 05 00 00 00 give 5. Java bytes
                // are signed, so a byte of 0x80 or more is negative and stops the sum with what
                // was added so far.
                for(int round = 0; round < 4; round++)
                {
                    byte buf = send_buf[4+round];
                    int shift_bits = (round<<3);
                    if(shift_bits>=24)
                    {
                        if(buf >= 0 && buf < 128)
                        {
                            count += buf << shift_bits;
                        }
                        else
                        {
                            VMLogger.debug(mConfig.getIndex(), "buf[7] is overflow.\n");
                            break;
                        }
                    }
                    else if(shift_bits>=24)
                    {
                        VMLogger.debug(mConfig.getIndex(), "buf is overflow\n");
                        break;
                    }
                    else
                    {
                        if(buf >= 0 && buf < 256)
                        {
                            count += buf << shift_bits;
                        }
                        else
                        {
                            VMLogger.debug(mConfig.getIndex(), "buf is overflow\n");
                            break;
                        }
                    }
                }
                cmd_len = count;
                // The payload is read into send_buf from offset 0, so it may be at most 20 bytes.
                if (cmd_len < 0 || cmd_len > send_buf.length) {
                    VMLogger.debug(mConfig.getIndex(), "Payload length " + cmd_len + " exceeds buffer size.\n");
                    ret_val = -1;
                    break;
                }

                readLoop(input, send_buf, cmd_len);
                
                // Payload byte 0 is the slot count and byte i+1 the status of slot i; for payload
                // 04 00 00 FF 00 slot 2 is the first 0xFF and is returned. Index 19 is the last
                // byte checked.
                for(int round = 0; round < send_buf[0]; round++)
                {
                    if(round+1<20)
                    {
                        if(send_buf[round+1] == (byte)0xFF)
                        {
                            ret_val = round;
                            break;
                        }
                    }
                    else
                    {
                        VMLogger.debug(mConfig.getIndex(), "buf[index+1>=20] is overflow.\n");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            VMLogger.debug(mConfig.getIndex(), "Fail to get device index from BMC", e);
            ret_val = -1;
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret_val;
    }
    
    /**
     * TLS form of getEmptyDevIndex: sends an 8-byte request with byte 3 set to 0x08, checks that
     * reply byte 3 is 0x09, reads the payload length from bytes 4 to 7, reads the payload into the
     * client's read buffer and returns the first slot whose status byte is 0xFF, or -1.
     */
    private int getEmptyDevIndexSSL() {
        SSLSocketVirtualStorageClient.createSocket(0, mConfig.getIP(), mConfig.getPort(), mConfig.getEncrypt());
        SSLSocketVirtualStorageClient ss = SSLSocketVirtualStorageClient.getSSLSocketVirtualStorageClient();
        if(!ss.connect()) {
            return -1;
        }
        
        ByteBuffer wb = ss.getWriteBuffer();
        wb.put(0, (byte)0x00);
        wb.put(1, (byte)0x00);
        wb.put(2, (byte)0x00);
        wb.put(3, (byte)0x08);
        wb.put(4, (byte)0x00);
        wb.put(5, (byte)0x00);
        wb.put(6, (byte)0x00);
        wb.put(7, (byte)0x00);

        // Send data to BMC
        try {
            ss.sslWrite(8);
        } catch (Exception e) {
            VMLogger.debug(mConfig.getIndex(), "Fail to get device index from BMC", e);
            return -1;
        }

        try {
            readLoop(ss, 8);
            ByteBuffer rb = ss.getReadBuffer();

            if (rb.get(3) != 0x09)
            {
                ss.disconnect();
                return -1;
            }

            // Lowest byte first: bytes 05 00 00 00 give a length of 5.
            int cmd_len = rb.get(4) + (rb.get(5)<<8) + (rb.get(6)<<16) + (rb.get(7)<<24);

            readLoop(ss, cmd_len);
            
            // Disconnects before scanning; the read buffer is still read afterwards.
            ss.disconnect();
            
            // Same layout as the plain reply: byte 0 is the slot count, byte i+1 the status of
            // slot i.
            for(int round = 0; round < rb.get(0); round++) {
                if(rb.get(round+1) == (byte)0xFF) {
                    return round;
                }
            }
            
            return -1;
        } catch (Exception e) {
            VMLogger.debug(mConfig.getIndex(), "Fail to get device index from BMC", e);
            ss.disconnect();
            return -1;
        }
    }
    
    
    /**
     * Maps the file extension to a device name (iso to ISO File; ima or img to the read-write or
     * read-only name by the config flag), fetches up to MAX_CB_IDX names for slot mDevIndex from
     * native code and records the first exact match. Without a match, a read-write request falls
     * back to the read-only entry, then any IMA or IMG request to Upload IMA; ISO has no fallback.
     * On false, mDevId and mDevStr keep their earlier values.
     */
    private boolean getDevFromFileExt() {
        String devStr = null;
        // Compared case-insensitively, so ISO and iso both match.
        if(mConfig.getFileExt().equalsIgnoreCase("iso")) {
            devStr = FILE_DEV_STR_ISO;
        } else if(mConfig.getFileExt().equalsIgnoreCase("ima")||mConfig.getFileExt().equalsIgnoreCase("img")) {            
            if (mConfig.getIsRW()) {
                devStr = FILE_DEV_STR_IMA_RW;
            } else {
                devStr = FILE_DEV_STR_IMA_RO;
            }
            
            VMLogger.print(String.format("devStr == %s", devStr));
        } else {
            VMLogger.debug(mConfig.getIndex(), "Unknown image type");
            return false;
        }
        
        String[] dev_name_list = new String[MAX_CB_IDX];
        // nVMID is 1 here; array positions become device ids.
        RefreshDevCBContents(mDevIndex, 1, dev_name_list);
        for(int idx =0; idx < dev_name_list.length; idx++) {
            if(devStr.equals(dev_name_list[idx])) {
                mDevId = idx;
                mDevStr = devStr;
                VMLogger.debug(String.format("Plug in file %s, dev_index = %d, dev_id=%d, dev_str=%s", 
                        mConfig.getFilePath(), mDevIndex, mDevId, mDevStr));
                return true;
            }
        }
        
        // set VM in read-only mode.
        if(devStr.equals(FILE_DEV_STR_IMA_RW)) {            
            for(int idx = 0; idx < dev_name_list.length; idx++) {
                if(FILE_DEV_STR_IMA_RO.equals(dev_name_list[idx])) {
                    mDevId = idx;
                    mDevStr = FILE_DEV_STR_IMA_RO;
                    return true;
                }
            }
        }
        
        // Fall back to the "Upload IMA" entry
        if(!devStr.equals(FILE_DEV_STR_ISO)) {
            for(int idx = 0; idx < dev_name_list.length; idx++) {
                if(FILE_DEV_STR_UPLOADIMA.equals(dev_name_list[idx])) {
                    mDevId = idx;
                    mDevStr = FILE_DEV_STR_UPLOADIMA;
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Run by the shutdown hook: waits for the device-check thread to finish, then closes the
     * launcher socket and flushes standard output. Exceptions here are swallowed so the hook goes
     * on to VMLogger.finish.
     */
    public void terminate() {         
        try { 
            if(mErrHandleThread != null) {
                mErrHandleThread.join(); 
                mErrHandleThread = null; 
            } 
        } catch(Exception ex) { } 
        
        try { 
            if(mServer != null) { 
                mServer.close(); 
                mServer = null; 
            } 
        } catch(Exception ex) { } 
        
        System.out.flush();
    }
    
    private void plugIn() {
        // No drive type was found for the image
        if (mDevStr == null) {
            return;
        }
        VMLogger.debug(mConfig.getIndex(), String.format("Plug in file %s, dev_index = %d, dev_id=%d, dev_str=%s", 
                mConfig.getFilePath(), mDevIndex, mDevId, mDevStr));
        // The image path is passed as the drive_letter argument, with mDevId and mDevStr from
        // getDevFromFileExt.
        VUSPlugIn(mDevIndex, mConfig.getFilePath(), mDevId, mDevStr);
    }
    
    private void plugOut() {
        // Uses the same mDevIndex and mDevId that plugIn used.
        VUSPlugOut(mDevIndex, mDevId);
    }
    
    /**
     * Blocks until exactly len bytes fill buf from offset 0; a len of 0 reads nothing, and end of
     * stream throws EOFException instead of returning a short count.
     */
    private static void readLoop(InputStream in, byte[] buf, int len) throws IOException {
        int offset = 0;
        while (offset < len) {
            int received = in.read(buf, offset, len - offset);
            if (received < 0) {
                throw new EOFException("Connection closed while reading response");
            }
            offset += received;
        }
    }
    
    // The TLS twin of readLoop: each sslRead fills the client's read buffer from its start.
    private static void readLoop(SSLSocketVirtualStorageClient ss, int len) throws Exception {
        int offset = 0;
        while (offset < len) {
            // Counts bytes until len have arrived; end of stream throws, as in the stream version.
            int received = ss.sslRead(len - offset);
            if (received < 0) {
                throw new EOFException("Connection closed while reading response");
            }
            offset += received;
        }
    }
    
   /*
    *  ******************* Native Method ************************
    */
    public native void JASWInit(int advsetting, int prebootusb, int passwordmode);
    
    public native void StartCheckDevExistThread();
    
    /**
     * getDevFromFileExt passes a MAX_CB_IDX array here and reads names back from it by position.
     */
    public native void RefreshDevCBContents(int devIndex, int nVMID, String[] devices);
    
    public native void StartChangeGUIObjectThread();
    
    public native void StartDev1Thread();
    
    public native void StartDev2Thread();
    
    public native void StartDev3Thread();
    
    public native void StartDev4Thread();
    
    public native void StartShowMsgThread();
    
    public native void JASetUNamePwdIPPort(String username, String password, String ip, int port, int advsetting);
    
    public native void VUSPlugIn(int device_index, String drive_letter, int nVMID, String dev_str);
    
    public native void VUSPlugOut(int device_index, int nVMID);
    
    /**
     * start calls this after the command loop ends.
     */
    public native void JThterminate();
    
   /*
    *  ******************* Java function used by native code ************************
    */
    public void NFFillVMVersion(String vmVersion) {
    }
    
    /**
     * vals[0] is the level string and its second character is parsed as a digit: 3 goes through
     * VMLogger.print, 0 to 2 and 4 to 7 go to debug, and other digits are dropped. The cast of
     * vals[0] sits outside the try, so a level that is not a String throws out of the method.
     */
    public void dbgVMPrint(Object... vals) {
        String ret = "VM Native: ";
        String level = (String)vals[0];
        int lvl = -1;
        
        // Every other value is appended with a trailing space; the check is by reference, so
        // ("L3", "open", 5) gives "VM Native: open 5 ", and a later argument that is the same
        // String object as the level is skipped too.
        for(Object val : vals) {
            if(val != level)
                ret += val + " ";
        }
        
        try {
            lvl = Integer.parseInt(level.substring(1, 2));
            switch (lvl) {
                case 0:
                    VMLogger.debug(mConfig.getIndex(), ret); 
                    break;
                case 1:
                    VMLogger.debug(mConfig.getIndex(), ret);
                    break;
                case 2:
                    VMLogger.debug(mConfig.getIndex(), ret);
                    break;
                case 3:
                    VMLogger.print(mConfig.getIndex(), ret);
                    break;
                case 4:
                    VMLogger.debug(mConfig.getIndex(), ret);
                    break;
                case 5:
                    VMLogger.debug(mConfig.getIndex(), ret);
                    break;
                case 6:
                    VMLogger.debug(mConfig.getIndex(), ret);
                    break;
                case 7:
                    VMLogger.debug(mConfig.getIndex(), ret);
                    break;
            }
        } catch (Exception e) {
            VMLogger.print(mConfig.getIndex(), e.toString());
        }
    }
    
    /**
     * Only logs the count.
     */
    public void NFGetVMCount(int VMCount) {
        VMLogger.debug("VMCount=" + VMCount);
    }
    
    /**
     * The top three bits of state carry the slot index and the low two bits the plug flags;
     * callbacks for other slots are ignored, and when both flags are set or neither is, nothing is
     * sent.
     */
    public void NFChangeGUIObject(int state) {
        int index = (state & 0xE0000000)>>29;
        int plug = (state & 0x00000003);
        boolean plug_in_is_set = false;
        boolean plug_out_is_set = false;
        
        VMLogger.debug(String.format("State from native VS: [index=%x, state=%x]", index, (state & 0x1FFFFFFF)));
        
        if (index != mDevIndex) {
            return;
        }
        
        if ((plug & GUI_OBJ_PLUGIN) == GUI_OBJ_PLUGIN) {
            plug_in_is_set = true;
        }
        if ((plug & GUI_OBJ_PLUGOUT) == GUI_OBJ_PLUGOUT) {
            plug_out_is_set = true;
        }
        
        // Error occurred.
        if (plug_in_is_set == plug_out_is_set) {
            return;
        }
        
        // A set plug-in bit is reported as VS_STATE_PLUG_OUT and a set plug-out bit as
        // VS_STATE_PLUG_IN: with mDevIndex 1, state 0x20000001 sends VS_STATE_PLUG_OUT and
        // 0x20000002 sends VS_STATE_PLUG_IN.
        if (plug_in_is_set) {
            sendState(VS_STATE_PLUG_OUT);
        } else {
            sendState(VS_STATE_PLUG_IN);
        }
    }
    
    /**
     * Same layout as NFChangeGUIObject, with the slot in the top three bits and the message in the
     * low 29. With mDevIndex 1, 0x2000000C carries message 12 and sends VS_STATE_CONNECTION_ERROR;
     * other messages are only logged.
     */
    public void NFGetMsgID(int msgID) {
        int m = msgID & 0x1FFFFFFF;
        int index = (msgID & 0xE0000000)>>29;
        VMLogger.debug(String.format("Message from native VS: [index=%x, msg=%x]", index, m));
        
        if (index != mDevIndex) {
            return;
        }
        else if(m == MSGID_SERVER_CONNECT_ERROR) {
            sendState(VS_STATE_CONNECTION_ERROR);
        }
    }
}
