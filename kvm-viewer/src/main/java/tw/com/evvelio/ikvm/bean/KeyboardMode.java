package tw.com.evvelio.ikvm.bean;

/**
 * Two keyboard handling modes; OptionInfo persists the ordinal, so order matters.
 */
public enum KeyboardMode {
	NORMAL,
	STABLE
}
