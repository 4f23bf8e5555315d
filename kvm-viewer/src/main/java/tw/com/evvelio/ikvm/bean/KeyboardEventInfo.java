/*
 * Mutable holder for one keyboard event: virtual key, scan key, extended flag, state and three
 * lock indicators. All are plain ints and none is validated.
 */
package tw.com.evvelio.ikvm.bean;

public class KeyboardEventInfo {
	private int virtualKey;
	private int scanKey;
	private int extendedKey;
	private int state;
	private int numLock;
	private int capsLock;
	private int scrollLock;

	/**
	 * Starts every field at zero, the same state that reset() produces.
	 */
	public KeyboardEventInfo() {
		this(0, 0, 0, 0, 0, 0, 0);
	}
	
	/**
	 * Arguments are stored as given; the lock values are ints rather than booleans, so their
	 * meaning is left to callers.
	 */
	public KeyboardEventInfo(int virtualKey, int scanKey, int extendedKey,
			int state, int numLock, int capsLock, int scrollLock) {
		this.virtualKey = virtualKey;
		this.scanKey = scanKey;
		this.extendedKey = extendedKey;
		this.state = state;
		this.numLock = numLock;
		this.capsLock = capsLock;
		this.scrollLock = scrollLock;
	}
	
	/**
	 * Returns all seven fields to zero, matching the no-argument constructor.
	 */
	public void reset() {
		virtualKey = 0;
		scanKey = 0;
		extendedKey = 0;
		state = 0;
		numLock = 0;
		capsLock = 0;
		scrollLock = 0;
	}
	
	/**
	 * Overwrites all seven fields in one call, taking them in the same order as the seven-argument
	 * constructor.
	 */
	public void set(int virtualKey, int scanKey, int extendedKey, int state,
			int numLock, int capsLock, int scrollLock) {
		this.virtualKey = virtualKey;
		this.scanKey = scanKey;
		this.extendedKey = extendedKey;
		this.state = state;
		this.numLock = numLock;
		this.capsLock = capsLock;
		this.scrollLock = scrollLock;
	}

	public int getVirtualKey() {
		return virtualKey;
	}

	public void setVirtualKey(int virtualKey) {
		this.virtualKey = virtualKey;
	}

	public int getScanKey() {
		return scanKey;
	}

	public void setScanKey(int scanKey) {
		this.scanKey = scanKey;
	}

	public int getExtendedKey() {
		return extendedKey;
	}

	public void setExtendedKey(int extendedKey) {
		this.extendedKey = extendedKey;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getNumLock() {
		return numLock;
	}

	public void setNumLock(int numLock) {
		this.numLock = numLock;
	}

	public int getCapsLock() {
		return capsLock;
	}

	public void setCapsLock(int capsLock) {
		this.capsLock = capsLock;
	}

	public int getScrollLock() {
		return scrollLock;
	}

	public void setScrollLock(int scrollLock) {
		this.scrollLock = scrollLock;
	}
}
