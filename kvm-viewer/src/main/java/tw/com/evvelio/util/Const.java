/*
 * Nested constant classes group the permission result codes under Rfb.Auth: zero marks a valid
 * permission and each negative value marks a distinct failure.
 */
package tw.com.evvelio.util;

public class Const {
	public class Rfb {
		public class Auth {
			public static final int PERMISSION_VALID	 	 =  0;
			public static final int PERMISSION_PRIV_FAIL 	 = -1;
			public static final int PERMISSION_AUTH_FAIL 	 = -2;
			public static final int PERMISSION_MIS_IP    	 = -3;
			public static final int PERMISSION_DUP_SESS  	 = -4;
			public static final int PERMISSION_MAX_SESS  	 = -5;
			public static final int PERMISSION_SOCK_FAIL  	 = -6;
		}
	}
}
