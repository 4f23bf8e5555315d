package tw.com.evvelio.ikvm.jni;

import tw.com.evvelio.bean.ConnInfo;
import tw.com.evvelio.bean.UserInfo;
import tw.com.evvelio.ikvm.bean.KeyboardEventInfo;

/**
 * The remote management connection to the BMC, implemented by the iKVM native library. There is
 * one connection per process.
 */
public class RMConnection
{
	/**
	 * Gives the native layer the bean classes it reads; must run before any other call.
	 */
	public static native void init(Class<?> connInfoClass, Class<?> userInfoClass);

	/**
	 * Opens the connection to the host in connInfo, over Global.sslSocketClient when the KVM
	 * security type is above 0; false when it cannot be opened.
	 */
	public static native boolean keepActive(ConnInfo connInfo);

	/**
	 * Sends the user's name and password; returns the host's code (Const.Rfb.Auth).
	 */
	public static native int checkValidUser(UserInfo userInfo);

	/**
	 * The session id the host gave at the last checkValidUser, or null.
	 */
	public static native String getKVMSessionID();

	/**
	 * Asks the host for its screen: size[0] and size[1] get its width and height and the pixels
	 * come back as RGB ints, row by row; null when the connection is lost.
	 */
	public static native int[] readFrame(int[] size);

	/**
	 * Sends one key press or release. RemoteVideo builds keyInfo from the AWT key code, 1 for a
	 * right-hand or keypad key, 1 for a press and 0 for a release, and then the keyboardled bits
	 * split one per lock key, in the order Num, Caps, Scroll.
	 */
	public static native boolean sendKeyboardEvent(KeyboardEventInfo keyInfo);

	/**
	 * buttons: bit 0 left, bit 1 right, bit 2 middle; wheel: the wheel's rotation.
	 */
	public static native boolean sendMouseEvent(int x, int y, int buttons, int wheel);

	/**
	 * mode: the MouseMode ordinal.
	 */
	public static native boolean setMouseMode(int mode);

	/**
	 * led: bit 0 Num Lock, bit 1 Caps Lock, bit 2 Scroll Lock.
	 */
	public static native boolean setKeyboardLED(int led);

	/**
	 * Ends the session on the host and closes the connection.
	 */
	public static native void close();
}
