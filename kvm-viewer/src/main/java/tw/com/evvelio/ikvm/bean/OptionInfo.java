/*
 * Holds the viewer's options: input attachment, mouse and keyboard modes, image scale, brightness,
 * quality, encryption and YUV settings, UI style, hotkeys, and recording and frame-rate settings.
 * The constructor fills in defaults through setAllOption, which also clears both change flags.
 * Callers then set single options and raise optionChanged or imageOptionChanged for whoever polls
 * them. saveSettingFile and loadSettingFile write and read a fixed-order binary record with
 * DataOutputStream and DataInputStream, so the two must keep the same field order.
 */
package tw.com.evvelio.ikvm.bean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import tw.com.evvelio.ikvm.KVMParam;
import tw.com.evvelio.util.Log;

public class OptionInfo {
	private boolean optionChanged;
	private boolean imageOptionChanged;

	private boolean recording;
	private boolean playback;

	/**
	 * Guards only optionChanged; other fields, including imageOptionChanged, are accessed without
	 * locking.
	 */
	private Object optionlock = new Object();
	
	// Recording option
	private boolean recAutoStop;
	/**
	 * Defaults to 2 in the constructor and is not written to the settings file.
	 */
	private int recLength;

	// The following are options for retrieving host option.
	private boolean toggleKeyboard;
	private boolean toggleMouse;
	
	private boolean fpsControl;
	/**
	 * Defaults to 10 with fpsControl off; saveSettingFile persists neither of them.
	 */
	private int fps;
	
	private MouseMode mouseMode;
	private KeyboardMode keyboardMode;
	private int repeatKeyTimeout;


	private UserInterfaceStyle uiStyle;
	
	// Hotkey
	private HotKey hotKeys[];
	
	private boolean autoResizeWindow;
	
	//Locale
	private Locale kbLayout=Locale.getDefault();
	
	/**
	 * Defaults to the JVM default locale, read when the instance is created.
	 */
	public Locale getKbLayout() {
		return kbLayout;
	}

	public void setKbLayout(Locale kbLayout) {
		this.kbLayout = kbLayout;
	}

	public int getSessionTimeOut() {
		return KVMSessionTimeOut;
	}

	public void setSessionTimeOut(int sessionTimeOut) {
		KVMSessionTimeOut = sessionTimeOut;
	}
	
	public int getDebugLevel() {
		return DebugLevel;
	}

	public void setDebugLevel(int debugLevel) {
		DebugLevel = debugLevel;
	}
	
	/**
	 * Defaults to 15 in the constructor; like DebugLevel, it is kept only in memory.
	 */
	private int KVMSessionTimeOut;
	
	private int DebugLevel;
	
	// For retrieving image option.
	private int imageScale;
	private int brightnessScale;
	private int imageQuality;
	private VideoEncryptMode imageEncryptType;
	private String imageEncryptKey;
	private YUVMode yuvMode;


	// Default value
	private HotKey defaultKeys[];
	/**
	 * Points at kvmViewerSetting in the user's home directory; the constructor builds the path but
	 * never reads the file.
	 */
	private File defaultSettingFile;
	private String defaultFilePath;
	

	/**
	 * Both hotkey arrays are sized from KVMParam.DEFAULT_HOST_KEY_KEY_CODE, and
	 * DEFAULT_HOST_KEY_MODIFIER is indexed in parallel with it, so it must be at least as long.
	 */
	public OptionInfo() {
		recAutoStop = true;
		recLength = 2;
		
		defaultFilePath = System.getProperty("user.home");
		defaultSettingFile = new File(defaultFilePath, "kvmViewerSetting");
		defaultKeys = new HotKey[KVMParam.DEFAULT_HOST_KEY_KEY_CODE.length];
		hotKeys = new HotKey[KVMParam.DEFAULT_HOST_KEY_KEY_CODE.length];
		for (int i = 0; i < KVMParam.DEFAULT_HOST_KEY_KEY_CODE.length; i++) {
			defaultKeys[i] = new HotKey(KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i],
					KVMParam.DEFAULT_HOST_KEY_MODIFIER[i]);
			hotKeys[i] = new HotKey(0, 0);
		}
		
		fpsControl = false;
		fps = 10;
		
		KVMSessionTimeOut = 15;
	
		// hotKeys becomes a shallow copy of defaultKeys here, so both arrays share the same HotKey
		// objects and a later setKeyCode or setModifier on one shows in the other.
		setAllOption(true, true, 100, 0, (short) 0,
				VideoEncryptMode.ENC_NORMAL, "", YUVMode.YUV420,
				MouseMode.UNKNOWN, KeyboardMode.STABLE, 200,
				UserInterfaceStyle.MENUBAR, defaultKeys);
		
		autoResizeWindow = true;
	}

	/**
	 * Replaces every option in one call and resets both change flags to false, so the bulk
	 * assignment itself leaves no change pending.
	 */
	public void setAllOption(boolean isKeyboardAttachToHost,
	boolean isMouseAttachToHost,
	int imageScale,
	int brightnessScale,
	short imageQuality,
	VideoEncryptMode imageEncryptType,
	String imageEncryptKey,
	YUVMode yuvMode,
	MouseMode mouseMode,
	KeyboardMode keyboardMode,
	int repeatKeyTimeout,
	UserInterfaceStyle uiStyle,
	HotKey[] hotKeys) 
	{
		this.toggleKeyboard = isKeyboardAttachToHost;
		this.toggleMouse = isMouseAttachToHost;

		this.imageScale = imageScale;
		this.brightnessScale = brightnessScale;
		this.imageQuality = imageQuality;
		this.imageEncryptType = imageEncryptType;
		this.imageEncryptKey = imageEncryptKey;
		this.yuvMode = yuvMode;

		this.mouseMode = mouseMode;
		this.keyboardMode = keyboardMode;
		this.repeatKeyTimeout = repeatKeyTimeout;
		this.uiStyle = uiStyle;
		// Array clone copies references only, so the caller's HotKey objects are shared rather
		// than duplicated; a null array throws here.
		this.hotKeys = hotKeys.clone();
		
		synchronized(optionlock) {
			optionChanged = false;
		}
		imageOptionChanged = false;
	}

	/**
	 * Synchronized on optionlock so that a flag set on one thread is visible to a reader on
	 * another.
	 */
	public boolean isOptionChanged() {
		synchronized(optionlock) {
			return optionChanged;
		}
	}

	public void setOptionChanged(boolean optionChanged) {
		synchronized(optionlock) {
			this.optionChanged = optionChanged;
		}
	}

	public boolean isImageOptionChanged() {
		return imageOptionChanged;
	}

	public void setImageOptionChanged(boolean imgNotify) {
		this.imageOptionChanged = imgNotify;
	}
	
	public void setImageEncryptType (VideoEncryptMode type) {
		this.imageEncryptType  = type;
	}
	
	public VideoEncryptMode getImageEncryptType () {
		return this.imageEncryptType;
	}
	
	/**
	 * A null array stores an empty string instead, which saveSettingFile can pass to writeUTF;
	 * writeUTF throws on null.
	 */
	public void setImageEncryptKey(char keyChars[]) {
		if (keyChars == null) {
			this.imageEncryptKey  = "";
		} else {
			this.imageEncryptKey  = String.valueOf(keyChars);
		}
	}
	
	public String getImageEncryptKey () {
		return this.imageEncryptKey;
	}
	
	public File getDefaultSettingFile() {
		return defaultSettingFile;
	}
	
	/**
	 * Reads fields in exactly the order saveSettingFile writes them. Any IOException, including a
	 * missing file or an EOFException from a short file, is only printed. Fields read before the
	 * failure keep their new values and the rest keep their previous ones.
	 */
	public void loadSettingFile(File settingFile) {
		Log.DLOG_INFO("load config file");
		FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(settingFile);
			DataInputStream dataInputStream = null;
			int tempType;
			
			try {
				dataInputStream = new DataInputStream(fileInputStream);
				
				toggleKeyboard = dataInputStream.readBoolean();
				toggleMouse = dataInputStream.readBoolean();
				imageScale = dataInputStream.readInt();
				brightnessScale = dataInputStream.readInt();
				imageQuality = dataInputStream.readShort();
				tempType = dataInputStream.readInt();
				// An encryption code other than 0, 1 or 2 leaves imageEncryptType unchanged.
				switch (tempType) {
				case 0:
					imageEncryptType = VideoEncryptMode.ENC_NORMAL;
					break;
				case 1:
					imageEncryptType = VideoEncryptMode.ENC_RC4;
					break;
				case 2:
					imageEncryptType = VideoEncryptMode.ENC_AES;
					break;
				}
				imageEncryptKey = dataInputStream.readUTF();

				// An ordinal at or past the enum's size is ignored and the current value is kept;
				// the same check guards mouse mode, keyboard mode and UI style.
				if ((tempType = dataInputStream.readInt()) < YUVMode.values().length) {
					yuvMode = YUVMode.values()[tempType];
				}

				if ((tempType = dataInputStream.readInt()) < MouseMode.values().length) {
					mouseMode = MouseMode.values()[tempType];
				}

				if ((tempType = dataInputStream.readInt()) < KeyboardMode.values().length) {
					keyboardMode = KeyboardMode.values()[tempType];
				}

				repeatKeyTimeout = dataInputStream.readInt();

				if ((tempType = dataInputStream.readInt()) < UserInterfaceStyle.values().length) {
					uiStyle = UserInterfaceStyle.values()[tempType];
				}

				// Reads as many key code and modifier pairs as the current array holds, writing
				// into the existing HotKey objects rather than replacing them.
				for (int i = 0; i < hotKeys.length; i++) {
					hotKeys[i].setKeyCode(dataInputStream.readInt());
					hotKeys[i].setModifier(dataInputStream.readInt());
				}
			} finally {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
				
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes 16 bytes first: two 1-byte booleans, two ints, the quality short and the encryption
	 * code. writeUTF then adds a 2-byte length plus the key bytes, followed by five ints and 8
	 * bytes per hotkey. For example, a 4-character ASCII key with 3 hotkeys gives 16 + 6 + 20 + 24
	 * = 66 bytes. Recording, frame-rate, timeout, debug, layout and window-resize options are not
	 * written.
	 */
	public void saveSettingFile(File settingFile) {
		Log.DLOG_INFO("save config file");
		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(settingFile);
			DataOutputStream dataOutputStream = null;
			
			try {
				dataOutputStream = new DataOutputStream(fileOutputStream);
				
				dataOutputStream.writeBoolean(toggleKeyboard);
				dataOutputStream.writeBoolean(toggleMouse);
				dataOutputStream.writeInt(imageScale);
				dataOutputStream.writeInt(brightnessScale);
				// Only the low 16 bits of the int are kept, so a quality of 40000 reads back as
				// -25536.
				dataOutputStream.writeShort(imageQuality);
				// The encryption type is written as an explicit code 0, 1 or 2 rather than its
				// ordinal, matching the switch in loadSettingFile.
				switch (imageEncryptType) {
				case ENC_NORMAL:
					dataOutputStream.writeInt(0);
					break;
				case ENC_RC4:
					dataOutputStream.writeInt(1);
					break;
				case ENC_AES:
					dataOutputStream.writeInt(2);
					break;
				}
				
				dataOutputStream.writeUTF(imageEncryptKey);
				// The remaining enums are written by ordinal, so reordering their constants
				// changes how existing files load.
				dataOutputStream.writeInt(yuvMode.ordinal());
				dataOutputStream.writeInt(mouseMode.ordinal());
				dataOutputStream.writeInt(keyboardMode.ordinal());
				dataOutputStream.writeInt(repeatKeyTimeout);
				dataOutputStream.writeInt(uiStyle.ordinal());
				
				for (int i = 0; i < hotKeys.length; i++) {
					dataOutputStream.writeInt(hotKeys[i].getKeyCode());
					dataOutputStream.writeInt(hotKeys[i].getModifier());
				}
			} finally {
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
				
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean reco) {
		this.recording = reco;
	}

	public boolean isPlayback() {
		return playback;
	}

	public void setPlayback(boolean play) {
		this.playback = play;
	}

	public boolean isRecAutoStop() {
		return recAutoStop;
	}

	public void setRecAutoStop(boolean recAutoStop) {
		this.recAutoStop = recAutoStop;
	}

	public int getRecLength() {
		return recLength;
	}

	public void setRecLength(int recLength) {
		this.recLength = recLength;
	}

	public boolean isToggleKeyboard() {
		return toggleKeyboard;
	}

	public void setToggleKeyboard(boolean isKeyboardAttachToHost) {
		this.toggleKeyboard = isKeyboardAttachToHost;
	}

	public boolean isToggleMouse() {
		return toggleMouse;
	}

	public void setToggleMouse(boolean isMouseAttachToHost) {
		this.toggleMouse = isMouseAttachToHost;
	}

	public MouseMode getMouseMode() {
		return mouseMode;
	}

	public void setMouseMode(MouseMode mouseMode) {
		this.mouseMode = mouseMode;
	}
	
	public boolean isFpsControl() {
		return fpsControl;
	}

	public void setFpsControl(boolean fpsControl) {
		this.fpsControl = fpsControl;
	}

	public int getFps() {
		return fps;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public KeyboardMode getKeyboardMode() {
		return keyboardMode;
	}

	public void setKeyboardMode(KeyboardMode keyboardMode) {
		this.keyboardMode = keyboardMode;
	}

	public int getRepeatKeyTimeout() {
		return repeatKeyTimeout;
	}

	public void setRepeatKeyTimeout(int repeatKeyTimeout) {
		this.repeatKeyTimeout = repeatKeyTimeout;
	}

	public int getImageQuality() {
		return imageQuality;
	}

	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	public YUVMode getYuvMode() {
		return yuvMode;
	}

	public void setYuvMode(YUVMode yuvMode) {
		this.yuvMode = yuvMode;
	}

	public int getImageScale() {
		return imageScale;
	}

	public void setImageScale(int imageScale) {
		this.imageScale = imageScale;
	}

	public int getBrightnessScale() {
		return brightnessScale;
	}

	public void setBrightnessScale(int brightnessScale) {
		this.brightnessScale = brightnessScale;
	}

	public UserInterfaceStyle getUserInterfaceStyle() {
		return uiStyle;
	}

	public void setUserInterfaceStyle(UserInterfaceStyle uiMode) {
		this.uiStyle = uiMode;
	}
	
	/**
	 * Returns the internal array itself, so edits to it or to its HotKey objects change the stored
	 * hotkeys directly.
	 */
	public HotKey[] getHotKeys() {
		return hotKeys;
	}
	
	/**
	 * Accepts only an array of the current length; otherwise it logs an error and keeps the old
	 * keys. Like setAllOption, it copies the array but not the HotKey objects.
	 */
	public void setHotKeys(HotKey[] hotkeys) {
		if (hotkeys.length == hotKeys.length) {
			this.hotKeys = hotkeys.clone();
		} else {
			Log.DLOG_ERR("Number of hotkeys isn't match");
		}
	}

	public boolean isAutoResizeWindow() {
		return autoResizeWindow;
	}

	public void setAutoResizeWindow(boolean autoResizeWindow) {
		this.autoResizeWindow = autoResizeWindow;
	}
}
