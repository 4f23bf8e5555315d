/*
 * Carries one login's name and password to RMConnection.checkValidUser, plus the language and the
 * session id kept for the rest of the session.
 */
package tw.com.evvelio.bean;

/**
 * The login of this session. The native layer reads getUserName and getPassword.
 */
public class UserInfo
{
	private String userName;
	private String password;
	private String language;
	/**
	 * After a successful login through the login window this is non-null, as KVMMainTest checks.
	 */
	private String kvmSID;

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getKVMSID()
	{
		return kvmSID;
	}

	public void setKVMSID(String kvmSID)
	{
		this.kvmSID = kvmSID;
	}
}
