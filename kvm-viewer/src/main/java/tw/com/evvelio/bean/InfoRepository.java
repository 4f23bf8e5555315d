package tw.com.evvelio.bean;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import tw.com.evvelio.ikvm.KVMParam;

/**
 * The session's data shared by the login, the viewer and the virtual media window.
 */
public class InfoRepository
{
	/**
	 * Status texts are indexed by the low bits of a native message id; the window shows ids up
	 * to 55.
	 */
	private static final int VM_STATUS_COUNT = 56;

	private ConnInfo connInfo = new ConnInfo();
	private UserInfo userInfo = new UserInfo();
	private VirtualUsbInfo virtualUsbInfo = new VirtualUsbInfo();
	private PlatformInfo platformInfo = new PlatformInfo();
	private KeymacrosInfo keymacroInfo = new KeymacrosInfo();
	/**
	 * 0 English, 7 Chinese, as RemoteVideo.SetUILanguage sets it.
	 */
	private int langIdx = 0;

	public ConnInfo getConnInfo()
	{
		return connInfo;
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public VirtualUsbInfo getVirtualUsbInfo()
	{
		return virtualUsbInfo;
	}

	public PlatformInfo getPlatformInfo()
	{
		return platformInfo;
	}

	public KeymacrosInfo getKeymacroInfo()
	{
		return keymacroInfo;
	}

	public int getLangIdx()
	{
		return langIdx;
	}

	public void setLangIdx(int langIdx)
	{
		this.langIdx = langIdx;
	}

	/**
	 * The status texts of language index 7 (Chinese) or else English.
	 */
	public String[] getVMStatusString(int langIdx)
	{
		// Any index but 7 uses Locale.ROOT with the no-fallback control, so only the base
		// properties file is read, whatever the default locale. Index 7 tries zh_CN, then zh, then
		// the base file.
		Locale locale = (langIdx == 7) ? Locale.SIMPLIFIED_CHINESE : Locale.ROOT;
		return getVMStatusString(ResourceBundle.getBundle(KVMParam.RES_LANGUAGE, locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
	}

	/**
	 * The status texts of the default locale.
	 */
	public String[] getVMStatusString()
	{
		// The default control follows the JVM's default locale and may fall back to it.
		return getVMStatusString(ResourceBundle.getBundle(KVMParam.RES_LANGUAGE));
	}

	private String[] getVMStatusString(ResourceBundle bundle)
	{
		String[] texts = new String[VM_STATUS_COUNT];
		for (int i = 0; i < texts.length; i++)
		{
			try
			{
				texts[i] = bundle.getString("vm.status." + i);
			}
			catch (MissingResourceException e)
			{
				// A missing key becomes an empty string, so all 56 slots are non-null.
				texts[i] = "";
			}
		}
		return texts;
	}
}
