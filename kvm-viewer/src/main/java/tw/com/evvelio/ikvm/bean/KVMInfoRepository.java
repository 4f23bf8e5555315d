/*
 * Owns one OptionInfo, created at construction and returned by reference.
 */
package tw.com.evvelio.ikvm.bean;

public class KVMInfoRepository
{
	private OptionInfo optionInfo;

	public KVMInfoRepository()
	{
		optionInfo = new OptionInfo();
	}

	public OptionInfo getOptionInfo()
	{
		return optionInfo;
	}
}
