package tw.com.evvelio.ikvm;

/**
 * The settings of one virtual media process, in this order: index, ip, port, encrypt, username,
 * password, filePath, updateTiming, isRW. VMProcess passes them on the command line after the
 * launcher's port, except username and password, which go to the process's standard input.
 */
public class VMConfig
{
	private int mIndex;
	private String mIP;
	private int mPort;
	private int mEncrypt;
	private String mUsername;
	private String mPassword;
	private String mFilePath;
	private int mUpdateTiming;
	private boolean mIsRW;

	/**
	 * Parses the nine settings in the order of the class comment. Returns null when there are
	 * fewer than nine or a number field is not an int; extra arguments are ignored. isRW is true
	 * only for "true" in any letter case.
	 */
	public static VMConfig buildFromArgs(String[] args)
	{
		if (args == null || args.length < 9)
		{
			return null;
		}

		VMConfig config = new VMConfig();
		try
		{
			config.mIndex = Integer.parseInt(args[0]);
			config.mIP = args[1];
			config.mPort = Integer.parseInt(args[2]);
			config.mEncrypt = Integer.parseInt(args[3]);
			config.mUsername = args[4];
			config.mPassword = args[5];
			config.mFilePath = args[6];
			config.mUpdateTiming = Integer.parseInt(args[7]);
			config.mIsRW = Boolean.parseBoolean(args[8]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return config;
	}

	public int getIndex()
	{
		return mIndex;
	}

	public String getIP()
	{
		return mIP;
	}

	public int getPort()
	{
		return mPort;
	}

	public int getEncrypt()
	{
		return mEncrypt;
	}

	public String getUsername()
	{
		return mUsername;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public String getFilePath()
	{
		return mFilePath;
	}

	// The text after the last dot of the file name, "" when it has none.
	public String getFileExt()
	{
		// For "/img/disk.IMA" this gives "IMA", with its case kept, so callers compare ignoring
		// case. Only the file name is searched, so a dot in a folder name does not count.
		String name = new java.io.File(mFilePath).getName();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	public int getUpdateTiming()
	{
		return mUpdateTiming;
	}

	public boolean getIsRW()
	{
		return mIsRW;
	}
}
