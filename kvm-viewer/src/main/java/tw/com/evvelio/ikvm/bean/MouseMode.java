package tw.com.evvelio.ikvm.bean;

/**
 * OptionInfo saves the ordinal, so reordering changes how saved settings load.
 */
public enum MouseMode {
	NORMAL,
	ABSOLUTE,
	SINGLE,
	UNKNOWN
}
