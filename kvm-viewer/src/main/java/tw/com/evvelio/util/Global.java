/*
 * Public static mutable fields hold shared objects, and each stays null until some caller assigns
 * it.
 */
package tw.com.evvelio.util;

import java.util.ResourceBundle;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ssl.SSLSocketClient;

public class Global {

	public static SSLSocketClient sslSocketClient;
	public static InfoRepository infoRepository;
	
	//for localization
	public static ResourceBundle   resUIString;

}
