package tw.com.evvelio.ikvm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Converter
{
	/**
	 * The address of a host name or of an address in text form; throws when the name does not
	 * resolve.
	 */
	public static String toIP(String host) throws UnknownHostException
	{
		// An address in text form is returned without a name lookup.
		return InetAddress.getByName(host).getHostAddress();
	}
}
