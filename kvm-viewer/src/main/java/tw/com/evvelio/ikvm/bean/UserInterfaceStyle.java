package tw.com.evvelio.ikvm.bean;

/**
 * Stored by ordinal in the settings file; OptionInfo defaults to MENUBAR.
 */
public enum UserInterfaceStyle {
	OSD,
	MENUBAR
}
