package tw.com.evvelio.ikvm.bean;

/**
 * The settings file stores these as explicit codes 0, 1 and 2.
 */
public enum VideoEncryptMode {
	ENC_NORMAL,
	ENC_RC4,
	ENC_AES
}
