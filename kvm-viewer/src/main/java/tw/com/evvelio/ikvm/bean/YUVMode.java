package tw.com.evvelio.ikvm.bean;

/**
 * Persisted by ordinal; OptionInfo starts with YUV420 as the default.
 */
public enum YUVMode {
	YUV420,
	YUV444
}
