package tw.com.evvelio.vstorage.bean;

/**
 * One press in the virtual media window: the device id and the action id.
 */
public class VSBtnEventInfo
{
	private int devIdx;
	private int btnIdx;

	/**
	 * Replaces both ids in one call; neither value is checked.
	 */
	public void set(int devIdx, int btnIdx)
	{
		this.devIdx = devIdx;
		this.btnIdx = btnIdx;
	}

	public int getDevIdx()
	{
		return devIdx;
	}

	public int getBtnIdx()
	{
		return btnIdx;
	}
}
