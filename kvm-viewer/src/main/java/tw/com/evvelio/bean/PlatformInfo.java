package tw.com.evvelio.bean;

/**
 * The BMC platform. The platform version decides which virtual media tabs are shown; 87 gives
 * the three device tabs.
 */
public class PlatformInfo
{
	private int companyId;
	private int boardId;
	/**
	 * There is no setter, so every instance keeps 87.
	 */
	private int platformVer = 87;

	public int getCompanyId()
	{
		return companyId;
	}

	public void setCompanyId(int companyId)
	{
		this.companyId = companyId;
	}

	public int getBoardId()
	{
		return boardId;
	}

	public void setBoardId(int boardId)
	{
		this.boardId = boardId;
	}

	public int getPlatformVer()
	{
		return platformVer;
	}
}
