/*
 * Holds where and how to reach the BMC for RMConnection.keepActive; a KVM security type above 0
 * makes keepActive open the connection over Global.sslSocketClient rather than a plain socket.
 */
package tw.com.evvelio.bean;

/**
 * Where and how the viewer connects to the BMC. The native layer reads getIp, getPort and
 * getKVMSecType.
 */
public class ConnInfo
{
	private String ip;
	/**
	 * The BMC's KVM port, which the tests fill from the server's getKvmPort.
	 */
	private int port;
	/**
	 * 0 means a plain connection; any value above 0 selects TLS, and the tests pass 2 for TLS.
	 */
	private int kvmSecType;
	private int hidSecType;
	private String hostName;
	private String secName;
	private String langStr;
	private String oneTimeToken;

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getKVMSecType()
	{
		return kvmSecType;
	}

	public void setKVMSecType(int kvmSecType)
	{
		this.kvmSecType = kvmSecType;
	}

	public void setHIDSecType(int hidSecType)
	{
		this.hidSecType = hidSecType;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public void setSecName(String secName)
	{
		this.secName = secName;
	}

	public void setLangStr(String langStr)
	{
		this.langStr = langStr;
	}

	public void setOneTimeToken(String oneTimeToken)
	{
		this.oneTimeToken = oneTimeToken;
	}
}
