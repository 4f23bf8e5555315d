package tw.com.evvelio.ikvm.bean;

/**
 * Holds the single OptionInfo created with this repository.
 */
public class KVMInfoRepository
{
	private OptionInfo optinoInfo;

	public KVMInfoRepository()
	{
		optinoInfo = new OptionInfo();
	}

	public OptionInfo getOptinoInfo()
	{
		return optinoInfo;
	}
}
