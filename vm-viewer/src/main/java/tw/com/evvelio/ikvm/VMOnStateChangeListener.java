package tw.com.evvelio.ikvm;

/**
 * Called from VMProcess's reader thread, once for every byte received, including bytes outside
 * 1..5.
 */
public interface VMOnStateChangeListener
{
	// state: one of the VS_STATE_* bytes the virtual media process sends (1..5)
	void onStateChange(int index, int state);
}
