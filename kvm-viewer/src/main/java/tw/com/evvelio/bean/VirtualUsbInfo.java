package tw.com.evvelio.bean;

/**
 * The BMC's virtual media port and its security type (0 plain, 1 or 2 TLS).
 */
public class VirtualUsbInfo
{
	/**
	 * KVMMain fills this from argument 9, with 623 as the default.
	 */
	private int port;
	private int secType;

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getSecType()
	{
		return secType;
	}

	public void setSecType(int secType)
	{
		this.secType = secType;
	}
}
