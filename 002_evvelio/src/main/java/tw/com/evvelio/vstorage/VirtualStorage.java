package tw.com.evvelio.vstorage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import tw.com.evvelio.ikvm.VMConfig;
import tw.com.evvelio.ikvm.VMLogger;
import tw.com.evvelio.ssl.SSLSocketVirtualStorageClient;
import tw.com.evvelio.util.Log;

public final class VirtualStorage {
	//virtual storage state
    public static final  byte VS_STATE_PLUG_IN = 1;
    public static final  byte VS_STATE_PLUG_OUT = 2;
    public static final  byte VS_STATE_CONNECTION_ERROR = 3;
    public static final  byte VS_STATE_NO_EMPTY_DEVICE = 4;
    
	private static VirtualStorage sStorage = null;
	private final static int POLLING_INTERVAL = 1000;//thread polling interval
	//Java Thread
	private Thread mGUIObjThread = null;
	private Thread mErrHandleThread = null;
	private Thread mDev1Thread = null;
	private Thread mDev2Thread = null;
	private Thread mDev3Thread = null;
	private Thread mDev4Thread = null;
	
	private VMConfig mConfig = null;
	private int mDevIndex = -1;
	private int mDevId = -1;
	private String mDevStr = null;
	private Socket mServer = null;
	private OutputStream mOutput = null;//Socket Output Stream
	private int mPort = -1;
	private static final int MAX_CB_IDX = 512;
	private static final String FILE_DEV_STR_ISO = "ISO File";
	private static final String FILE_DEV_STR_IMA = "IMA/IMG File";
	private static final String FILE_DEV_STR_UPLOADIMA = "Upload IMA";

	//GUI Obj ID
	private final static int GUI_OBJ_PLUGIN = 0x01;
	private final static int GUI_OBJ_PLUGOUT = 0x02;//BIT1
	private final static int MSGID_SERVER_CONNECT_ERROR = 0x0C;
	
	
	public static VirtualStorage getInstance()
	{
		if (sStorage == null) {
			sStorage = new VirtualStorage();
		}
		return sStorage;
	}
	
	private VirtualStorage()
	{
		VMLogger.setPrintPrefix(false); // Don't print prefix
		addShutdownHook();
	}
	
	public boolean init(String[] args)
	{
		System.out.println("here");
		mConfig = VMConfig.buildFromArgs(args);
		if (mConfig == null)
		{
			return false;
		}
		
		System.out.println("here2");
		
		VMLogger.setLogFile("/home/PurleyVMViewer/" + "vm" + mConfig.getIndex() + ".log");
		//init socket ssl
		SSLSocketVirtualStorageClient.initForNativeCode();
		return true;
	}
	
	public VMConfig getConfig()
	{
		return mConfig;
	}

	private boolean initVMNative()
	{
		JASWInit(0x57, 0x00, 0x00); //Value: 87
		mGUIObjThread = new Thread() {
			public void run() {
				StartChangeGUIObjectThread();
			}
		};
		mGUIObjThread.setDaemon(true);
		mGUIObjThread.start();
		
		mErrHandleThread = new Thread() {
			public void run() {
				StartCheckDevExistThread();
			}
		};
		mErrHandleThread.start();
		
		if (false == getDevFromFileExt()) {
			return false;
		}
		
		if (mDevIndex == 0 ) {
			mDev1Thread = new Thread() {
				public void run() {
					StartDev1Thread();
				}
			};
			mDev1Thread.setDaemon(true);
			mDev1Thread.start();
		}
		if (mDevIndex == 1 ) {
			mDev2Thread = new Thread() {
				public void run() {
					StartDev2Thread();
				}
			};
			mDev2Thread.setDaemon(true);
			mDev2Thread.start();
		}
		if (mDevIndex == 2 ) {
			mDev3Thread = new Thread() {
				public void run() {
					StartDev3Thread();
				}
			};
			mDev3Thread.setDaemon(true);
			mDev3Thread.start();
		}
		if (mDevIndex == 3 ) {
			mDev4Thread = new Thread() {
				public void run() {
					StartDev4Thread();
				}
			};
			mDev4Thread.setDaemon(true);
			mDev4Thread.start();
		}		
		JASetUNamePwdIPPort(mConfig.getUsername(),mConfig.getPassword(),mConfig.getIP(),mConfig.getPort(),mConfig.getEncrypt());
		return true;
	}
	
	private boolean sendVMIndex() {
		try {
			System.out.println("here");
			System.out.println(mConfig.getIndex());
			mOutput.write(mConfig.getIndex());//Send VM index
			mOutput.flush();
			return true;
		} catch (IOException e) {
			VMLogger.debug(mConfig.getIndex(), "Fail to send index to main process", e);
			return false;
		}
	}
	
	private void sendState(int index) {
		try {
			mOutput.write(index);//Send state to Main Process
			mOutput.flush();
		} catch (IOException e) {
			VMLogger.debug(mConfig.getIndex(), "Fail to send state to main process", e);
		}
	}
	
	public void start() {
		try {
			System.out.println("start");
			mServer = new Socket((String) null, mPort);
			mOutput = mServer.getOutputStream();
			System.out.println("here");
			if(!sendVMIndex())
			{
				return;
			}
			
			switch( mConfig.getEncrypt() ) {
				case 0:
				{
					if( waitPlugInTiming(mConfig.getUpdateTiming()))
					{
						mDevIndex = getEmptyDevIndex();
						if ( mDevIndex != -1) {
							initVMNative();
							plugIn();
						} else {
							sendState(VS_STATE_NO_EMPTY_DEVICE);
						}
					} else {
						sendState(VS_STATE_CONNECTION_ERROR);
					}
					break;
				}
				case 2:
				{
					if( waitPlugInTimingSSL(mConfig.getUpdateTiming()) )
					{
						mDevIndex = getEmptyDevIndexSSL();
						if (mDevIndex != -1) {
							initVMNative();
							plugIn();
						} else {
							sendState(VS_STATE_NO_EMPTY_DEVICE);
						}
					} else {
						sendState(VS_STATE_CONNECTION_ERROR);
					}
					break;
				}
				default:
					break;
			}

			byte[] signal = new byte[2];
			InputStream input = mServer.getInputStream();
			int modeIdx;
			
			boolean isClose = false;
			while( input != null && ( modeIdx = input.read(signal, 0, 1) ) != -1) {
				
				VMLogger.debug(mConfig.getIndex(), String.format("Get %d bytes data: %s", modeIdx,
						Arrays.toString(signal)));
				switch( signal[0] ) {
					case (byte) (0xff-3): 
						//Close Socket Connection, terminate vmviewer
						Thread.sleep(1000);
						isClose = true;
						break;
					case (byte) (0xff-2): //plugout
						plugOut();
						break;
					case (byte) (0xff-1): //plug in
						plugIn();
					    break;
					default: break;
				}
				//close socket connection
				if (isClose) {
					break;
				}
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				VMLogger.debug(mConfig.getIndex(), "Socket input stream failed to close", e);
			}
			//terminate viewer native thread
			JThterminate();
		} catch( Exception e ) {
			VMLogger.debug(mConfig.getIndex(), "Socket input stream is closed", e);
		}
		VMLogger.debug(mConfig.getIndex(), "Virtual media process is terminating...");
	}
	
	private void addShutdownHook() {
		//Add Shutdown hook
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				terminate();
				VMLogger.finish();
			}
		});
	}

	private boolean waitPlugInTiming(int update_Timing) {
		final int RES_LOCK_BYTE = 8;
		final int RES_LOCK_STATE_WAITING = 1;
		final int RES_LOCK_STATE_COMPLETELY = 0;
		//BIG ENDIAN
		byte[] msg = {
				0x0,0x00,0x00,0x10,//opcode = 0x10
				0x00,0x00,0x00,0x00,//reserved
				(byte) update_Timing
			};
		byte[] resMsg = new byte[9];
		Arrays.fill(resMsg, (byte)0);		
		Socket socket = null;
		boolean result = false;

		try {
			socket = new Socket(mConfig.getIP(), mConfig.getPort());
			InputStream input = socket.getInputStream();
			OutputStream output = socket.getOutputStream();				
			boolean isWaiting = true;
			while( isWaiting ) {
				output.write(msg);
				int readLength = 0;
				while( readLength < RES_LOCK_BYTE + 1 ) {
					// it must read 9 bytes, 
					// first 4 bytes is opcode, opcode value is 0x11(big endian),
					// next 4 bytes is reserved, value is 0,
					// last byte is lock byte,  0 means acquire the lock successful,
					// 1 means another process is plugging in a device, so wait and ask again.
					int tmpLen = input.read(resMsg, readLength, RES_LOCK_BYTE + 1 - readLength);
					readLength += tmpLen;
				}
				ByteBuffer bb = ByteBuffer.wrap(resMsg);
				if( bb.getInt(0) == 0x11 && bb.getInt(4) == 0x00 ) {
					if( bb.get(RES_LOCK_BYTE) == RES_LOCK_STATE_COMPLETELY ) {
						result = true;
						isWaiting = false;
					}else if( bb.get(RES_LOCK_BYTE) == RES_LOCK_STATE_WAITING ) {
						Thread.sleep(POLLING_INTERVAL);
					}else {
						result = false;
						isWaiting = false;
					}
				}else {
					result = false;
					isWaiting = false;
				}				
			}
		} catch (Exception e) {
			VMLogger.debug(mConfig.getIndex(), "Fail to set connection flag to BMC", e);
			result = false;
		}finally {
			if ( socket != null ) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
		}
		
		return result;
	}
	
	private boolean waitPlugInTimingSSL (int update_Timing) {
		int devIndex = 0;
		final int RES_LOCK_BYTE = 8;
		final int RES_LOCK_STATE_WAITING = 1;
		final int RES_LOCK_STATE_COMPLETELY = 0;
		boolean result = false;
		//BIG ENDIAN
		SSLSocketVirtualStorageClient.createSocket(devIndex, mConfig.getIP(), mConfig.getPort(), mConfig.getEncrypt());
		SSLSocketVirtualStorageClient client = SSLSocketVirtualStorageClient.getSSLSocketVirtualStorageClient();
		//Connect
		if( !client.connect() ) {
			return result;
		}
		ByteBuffer dataBuffer = client.getWriteBuffer();
		dataBuffer.put(0x00, (byte)0x00);
		dataBuffer.put(0x01, (byte)0x00);
		dataBuffer.put(0x02, (byte)0x00);//opcode
		dataBuffer.put(0x03, (byte)0x10);
		dataBuffer.put(0x04, (byte)0x00);
		dataBuffer.put(0x05, (byte)0x00);//reserved
		dataBuffer.put(0x06, (byte)0x00);
		dataBuffer.put(0x07, (byte)0x00);
		dataBuffer.put(0x08, (byte) update_Timing);//update timing
		while ( true ) {
			try {
				client.sslWrite(9);//Write data to SSL
			} catch (Exception e) {
				VMLogger.debug(mConfig.getIndex(), "Fail to set connection flag to BMC", e);
				return false;
			}
			try {
				// return state bit(8) 1 = waiting for lock, 0 = OK
				int received = 0;
				do {					
					received += client.sslRead(9 - received);
				} while( received < 9);
				ByteBuffer resMsg = client.getReadBuffer();
				if( resMsg.getInt(0) == 0x11 && resMsg.getInt(4) == 0x00 ) {
					if( resMsg.get(RES_LOCK_BYTE) == RES_LOCK_STATE_COMPLETELY ) {
						result = true;
						break;
					}else if( resMsg.get(RES_LOCK_BYTE) == RES_LOCK_STATE_WAITING ) {
						Thread.sleep(POLLING_INTERVAL);
					}else {
						break;
					}
				} else {
					break;
				}
			} catch (Exception e) {
				VMLogger.debug(mConfig.getIndex(), "Get invalid response when setting connection flag to BMC", e);
				return false;
			}
		}
		client.disconnect();
		return result;
	}
	
	private int getEmptyDevIndex() {
		//BIG ENDIAN
		int op = 0x08;//opcode
		byte[] buf = new byte[20];
		Arrays.fill(buf, (byte) 0x00);
		buf[3] = (byte) op;//opcode = 0x08
		int emptyDevIndex = -1;
		Socket socket = null;

		try {
			socket = new Socket(mConfig.getIP(), mConfig.getPort());
			
			InputStream input = socket.getInputStream();
			OutputStream output = socket.getOutputStream();
				
			int modeIdx = 0;
			//Send opcode(0x08) to virtual storage
			output.write(buf);

			//Get Response and parser
			int len = 0;
			while (modeIdx != -1) {
				readLoop(input, buf, 8);
				op = buf[3];
				if (op != 0x09) {
					break;
				}
				len = 0;
				// payload length, little endian in bytes 4..7; stop at the first overflowing byte
				parseLen:
				for (int i = 0; i < 4; i++) {
					int b_len = buf[4 + i], l_len = i << 3;
					switch (l_len) {
						case 24:
							if (b_len >= 0 && b_len < 128) {
								b_len <<= l_len;
								len += b_len;
							} else {
								VMLogger.debug(mConfig.getIndex(), "buf[7] is overflow.\n");
								break parseLen;
							}
							break;
						default:
							if (l_len >= 24) {
								 VMLogger.debug(mConfig.getIndex(), "buf is overflow\n");
								 break parseLen;
							} else {
								if (b_len >= 0 && b_len < 256) {
									b_len <<= l_len;
									len += b_len;
								} else {
									VMLogger.debug(mConfig.getIndex(), "buf is overflow\n");
									break parseLen;
								}
							}
							break;
					}				
				}
				if (len < 0 || len > buf.length) {
					VMLogger.debug(mConfig.getIndex(), "Payload length " + len + " exceeds buffer size.\n");
					emptyDevIndex = -1;
					break;
				}
				readLoop(input, buf, len);
				for (int i = 0; i < buf[0]; i++) {
					if(  (i+1) >= 20) {
						VMLogger.debug(mConfig.getIndex(), "buf[index+1>=20] is overflow.\n");
						break;
					}
					if ((int) buf[1 + i] == -1) {
						emptyDevIndex = i;
						break;
					}								
				}
				break;
			}
		} catch (Exception e) {
			VMLogger.debug(mConfig.getIndex(), "Fail to get device index from BMC", e);
			emptyDevIndex = -1;
		}finally {
			if ( socket != null ) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
		}
		
		return emptyDevIndex;
	}
	
	private int getEmptyDevIndexSSL() {
		//BIG ENDIAN
		int index = 0;
		//ssl implementation
		SSLSocketVirtualStorageClient.createSocket(index, mConfig.getIP(), mConfig.getPort(), mConfig.getEncrypt());
		SSLSocketVirtualStorageClient client = SSLSocketVirtualStorageClient.getSSLSocketVirtualStorageClient();
		//Connect
		if( !client.connect() ) {
			return -1;
		}
		ByteBuffer dataBuffer = client.getWriteBuffer();
		dataBuffer.put(0x00, (byte)0x00);
		dataBuffer.put(0x01, (byte)0x00);
		dataBuffer.put(0x02, (byte)0x00);
		dataBuffer.put(0x03, (byte)0x08);//opcode
		dataBuffer.put(0x04, (byte)0x00);
		dataBuffer.put(0x05, (byte)0x00);//reserved
		dataBuffer.put(0x06, (byte)0x00);
		dataBuffer.put(0x07, (byte)0x00);
		
		try {
			client.sslWrite(8);//Get empty device

			int received = 0;
			do {
				received += client.sslRead(8 - received);	
			} while( received < 8);
			ByteBuffer readBuf = client.getReadBuffer();
			if ((int) readBuf.get(0x03) != 0x09) {//opcode
				client.disconnect();
				return -1;
			}

			int len = readBuf.get(0x04) + (readBuf.get(0x05) << 8) + (readBuf.get(0x06) << 16) + (readBuf.get(0x07) << 24);
					
			received = 0;
			while( received < len ) {
				received += client.sslRead(len - received);
			}
			client.disconnect();
			for (int i = 0; i < readBuf.get(0x00); i++) {
				if ((int) readBuf.get(0x01 + i) == -1) {
					return i;
				}								
			}
		} catch (Exception e) {
			VMLogger.debug(mConfig.getIndex(), "Fail to get device index from BMC", e);
			return -1;
		}
		return -1;
	}
	private boolean getDevFromFileExt() {
		String deviceTypeFileExt = null;
		if( mConfig.getFileExt().equalsIgnoreCase("iso") ) {
			deviceTypeFileExt = FILE_DEV_STR_ISO;
		} else if( mConfig.getFileExt().equalsIgnoreCase("ima") || mConfig.getFileExt().equalsIgnoreCase("img") ) {
			deviceTypeFileExt = FILE_DEV_STR_UPLOADIMA;
		}
		else {
			//Unknown file type
			VMLogger.debug(mConfig.getIndex(), "Unknown image type");
			return false;
		}
		/*
		 * Provide a 512-entry array to obtain all cb_buff values.
		 */
		String tmp[] = new String[MAX_CB_IDX];
		RefreshDevCBContents(mDevIndex, 0x01, tmp);
		boolean mark_exist = false;
		
		for (int i = 0; i < tmp.length; i++) {
			if (deviceTypeFileExt.equals(tmp[i])) {
				mDevId = i;
			    mDevStr = deviceTypeFileExt;
				mark_exist = true;
				break;
			}
		}
		
		if (deviceTypeFileExt.equals(FILE_DEV_STR_UPLOADIMA)
			&& mark_exist == false ) {	        
			for (int i = 0; i < tmp.length; i++) {
				if (FILE_DEV_STR_IMA.equals(tmp[i])) {
					mDevId = i;
				
					// Fall back to the "IMA/IMG File" entry
					mDevStr = FILE_DEV_STR_IMA;
					return true;
				}
			}
			
			return false;
		} else {
			return mark_exist;
		}
	}

	public void terminate() {
		try {
			if (mErrHandleThread != null) {
				mErrHandleThread.join();
				mErrHandleThread = null;
			}
		} catch (Exception e) {
			//Ignore Interrupted Exception
		}
		
		try {
			if (mServer != null) {
				mServer.close();
				mServer = null;
			}
		} catch (Exception e) { }
		System.out.flush();
		
	}

	private void plugIn() {
		VMLogger.debug(mConfig.getIndex(), String.format("Plug in file %s, dev_index = %d, dev_id=%d, dev_str=%s", mConfig.getFilePath(), mDevIndex, mDevId, mDevStr));
		VUSPlugIn(mDevIndex, mConfig.getFilePath(), mDevId, mDevStr);
	}

	private void plugOut() {
		VUSPlugOut(mDevIndex,mDevId);
	}
	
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
	
	public native void JASWInit(final int car, final int init_progress, final int do_unmount_all_img);
	public native void StartCheckDevExistThread();
	public native void RefreshDevCBContents(final int tab, final int dev_type, String[] pBuf);
	public native void StartChangeGUIObjectThread();

	public native void StartDev1Thread();
	public native void StartDev2Thread();
	public native void StartDev3Thread();
	public native void StartDev4Thread();

	public native void JASetUNamePwdIPPort(final String user, final String pwd, final String ip, final int port,final int encrypt);

	public native void VUSPlugIn(final int index, final String strIMGFilePath, final int type, final String OpticalDiskDriveName);
	public native void VUSPlugOut(final int index, final int dataId);
	public native void JThterminate();
	
	//being used in Native  Code
	public void NFFillVMVersion(String version) {
		//Do nothing, Native code will try to get VM version, but we need to keep the function
	}
	
	public void dbgVMPrint(Object... params) {
		String debugMsg = "VM Native: ";
		String strLevel = (String) params[0];
		for (Object param : params) {
			if (param == strLevel) {
				// this is the first item, it's for print level, skip
				continue;
			}
			debugMsg += param + " ";
		}
		try {
			int nLevelNumber = Integer.parseInt(strLevel.substring(1, 2)); // [x]LOG_XXX
			switch (nLevelNumber) {
			case 0:
				Log.DLOG_EMERG(debugMsg);
				break;
			case 1:
				Log.DLOG_ALERT(debugMsg);
				break;
			case 2:
				Log.DLOG_CRIT(debugMsg);
				break;
			case 3:
				Log.DLOG_ERR(debugMsg);
				break;
			case 4:
				Log.DLOG_WARNING(debugMsg);
				break;
			case 5:
				Log.DLOG_NOTICE(debugMsg);
				break;
			case 6:
				Log.DLOG_INFO(debugMsg);
				break;
			case 7:
				Log.DLOG_DEBUG(debugMsg);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.DLOG_ERR(e.toString());
		} 
	}

	public void NFGetVMCount(int num) {
		Log.DLOG_INFO("VMCount=" + num);
	}
	
	public void NFChangeGUIObject(int _state){
		int index = (( _state & 0xE0000000)  >> 29 );
		int state = _state & 0x1fFFFFFF;
		VMLogger.debug(String.format("State from native VS: [index=%x, state=%x]", index, state));
		if (index != mDevIndex) {
			return;
		} else {
			final boolean isplugin = (state & GUI_OBJ_PLUGIN) == GUI_OBJ_PLUGIN;
			final boolean isplugout = (state & GUI_OBJ_PLUGOUT) == GUI_OBJ_PLUGOUT;
			
			if( isplugin == isplugout ) {
				return;
			}
			
			if (isplugin) {
				sendState(VS_STATE_PLUG_OUT);//Send Plug Out State
			} else {
				sendState(VS_STATE_PLUG_IN);//Send Plug In State
			}
		}
	}
	
	/***************************************************************************/
	/**************************Error Handle******************************/
	/***************************************************************************/
	public void NFGetMsgID(int msgId) {
		int ReturnMsgID = msgId & 0x1fffffff;
		int index = ((msgId & 0xE0000000)  >> 29 );
		VMLogger.debug(String.format("Message from native VS: [index=%x, msg=%x]", index, ReturnMsgID));
		if(index == mDevIndex) {
			switch (ReturnMsgID) {
				case MSGID_SERVER_CONNECT_ERROR:
					//Go to Connection Error
					sendState(VS_STATE_CONNECTION_ERROR);
					break;
				default:
					break;
			}
		}
	}
}
