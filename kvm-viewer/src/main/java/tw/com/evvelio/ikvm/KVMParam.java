/*
 * Holds the constants shared by the viewer: native library base names that KVMMain suffixes with
 * "32" or "64", the resource bundle base name for UI strings, the hot-key labels, and their
 * default key codes and modifiers.
 */
package tw.com.evvelio.ikvm;

import java.awt.event.InputEvent;

public interface KVMParam 
{
	final public static String VERSION="2.5.16 r01";
	
	final public static String IKVM_LIBRARY="iKVM";
	final public static String VSTORAGE_LIBRARY="SharedLibrary";
	final public static String SAFEC_LIBRARY="safec";
	final public static String RES_LANGUAGE = "tw.com.evvelio.bean.UILang";
	
	final public static String[] HOT_KEY_STRING={
										"Adjust Mouse",
										"Exit Remote Location",
										"Full-Screen Mode",
										"Refresh Window",
										"Send Ctrl+Alt+Del",
										"Toogle Mouse Display",
										"Toogle UI Display"
										};
	
	
	/**
	 * The seven entries match the seven labels. As ints, '1' to '7' equal KeyEvent.VK_1 to VK_7,
	 * so index 0 is Ctrl+1.
	 */
	final public static int DEFAULT_HOST_KEY_KEY_CODE[]  = {'1','2','3','4','5','6','7', };
	final public static int DEFAULT_HOST_KEY_MODIFIER[]  = {InputEvent.CTRL_MASK, 
															InputEvent.CTRL_MASK, 
															InputEvent.CTRL_MASK, 
															InputEvent.CTRL_MASK, 
															InputEvent.CTRL_MASK, 
															InputEvent.CTRL_MASK, 
															InputEvent.CTRL_MASK,
															};			
		
	/**
	 * The BID001 arrays hold the same values as the defaults above.
	 */
	final public static int DEF_HOST_KEY_KEY_CODE_BID001[]  = {
														'1','2','3','4','5','6','7'
														 };
	final public static int DEF_HOST_KEY_MODIFIER_BID001[]  = {	InputEvent.CTRL_MASK, 
																InputEvent.CTRL_MASK, 
																InputEvent.CTRL_MASK, 
																InputEvent.CTRL_MASK, 
																InputEvent.CTRL_MASK, 
																InputEvent.CTRL_MASK, 
																InputEvent.CTRL_MASK,
																};
}
