/*
 * Runs KVMMain from start to finish against a fresh BMC on loopback. The tests check the usage
 * dialog for too few arguments, and a window login that stores the session id, the virtual media
 * port and only the well-formed macros. They also check a TLS login, the host's refusal codes, a
 * host name that does not resolve, and keepActive against a closed port.
 */
package tw.com.evvelio.ikvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.com.evvelio.ikvm.KvmTestSupport.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tw.com.evvelio.bean.ConnInfo;
import tw.com.evvelio.bean.KeymacrosInfo;
import tw.com.evvelio.bean.UserInfo;
import tw.com.evvelio.ikvm.jni.RMConnection;
import tw.com.evvelio.ikvm.ui.Viewer;
import tw.com.evvelio.util.Const;
import tw.com.evvelio.util.Global;

class KVMMainTest
{
	/**
	 * A new server for each test, with the old one stopped and its log cleared, so sessions from
	 * an earlier test do not count.
	 */
	@BeforeEach
	void bmc() throws Exception
	{
		startBmc();
	}

	@Test
	void fewerThanSixArgumentsShowTheUsageDialog() throws Exception
	{
		// main runs on its own thread and is expected to return once the dialog is closed, which
		// the test does itself.
		Thread start = new Thread(() -> {
			try
			{
				// Five arguments, one fewer than the six that mainArgs supplies.
				KVMMain.main(new String[] {"127.0.0.1", "0", "0", "7578", "5120"});
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
		start.start();
		JDialog usage = awaitErrorDialog();
		assertTrue(find(usage, JLabel.class).stream().anyMatch(label -> label.getText().startsWith("Usage: <IP>")));
		SwingUtilities.invokeAndWait(usage::dispose);
		// Gives main 5 seconds to return after the dialog closes.
		start.join(5000);
		assertFalse(start.isAlive());
	}

	private static JDialog awaitErrorDialog()
	{
		JDialog[] found = new JDialog[1];
		// Polls until a showing JDialog titled Error exists; if there are several, the last one
		// found is used.
		await(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && "Error".equals(((JDialog) window).getTitle()))
					found[0] = (JDialog) window;
			return found[0] != null;
		}, "the usage dialog");
		return found[0];
	}

	@Test
	void loginWindowOpensTheViewerAndKeepsTheSessionAndMacros() throws Exception
	{
		// Four macro arguments are given, and only the first is kept: plain has no macro prefix,
		// macro:bad has no keys and macro:a:b:c has an extra colon.
		Viewer viewer = login(mainArgs(0, "macro:CAD:CONTROL+ALT+DELETE", "plain", "macro:bad", "macro:a:b:c"), false);

		// The session id follows this text, so only the prefix is matched.
		awaitLog("KVM: login admin -> 0 session ");
		assertNotNull(Global.infoRepository.getUserInfo().getKVMSID());
		assertEquals(bmc.getVmPort(), Global.infoRepository.getVirtualUsbInfo().getPort());
		KeymacrosInfo macros = Global.infoRepository.getKeymacroInfo();
		assertEquals(1, macros.getCount());
		assertEquals("CAD", macros.getName(0));
		assertEquals("CONTROL+ALT+DELETE", macros.getValue(0));
		close(viewer);
	}

	@Test
	void enterInThePasswordFieldLogsInOverTls() throws Exception
	{
		// Security type 2 makes keepActive use TLS, and true presses Enter in the password field
		// instead of the button.
		Viewer viewer = login(mainArgs(2), true);

		awaitLog("KVM: TLS TLS_RSA_WITH_AES_256_CBC_SHA");
		awaitLog("KVM: login admin -> 0 session ");
		// The short name is taken from the negotiated suite TLS_RSA_WITH_AES_256_CBC_SHA.
		assertEquals("AES_256", Global.sslSocketClient.getSecName());
		close(viewer);
	}

	@Test
	void hostRefusesWrongPasswordDuplicateUserAndSessionsPastTheLimit() throws Exception
	{
		// Restarted with a limit of one session.
		startBmc("--max-sessions", "1");
		assertEquals(Const.Rfb.Auth.PERMISSION_AUTH_FAIL, plainLogin(USER, "wrong"));

		// Another viewer holds admin's session, the only one the host allows.
		try (Socket other = new Socket(InetAddress.getLoopbackAddress(), bmc.getKvmPort()))
		{
			other.getOutputStream().write(("LOGIN " + USER + " " + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
			// Reading the reply line makes sure the host holds this session before the next logins
			// try.
			new BufferedReader(new InputStreamReader(other.getInputStream())).readLine();

			// The same user again is refused as a duplicate, and a different user is refused as
			// over the limit.
			assertEquals(Const.Rfb.Auth.PERMISSION_DUP_SESS, plainLogin(USER, PASSWORD));
			assertEquals(Const.Rfb.Auth.PERMISSION_MAX_SESS, plainLogin("guest", "guest"));
		}
	}

	@Test
	void unresolvableHostEndsInTheLaunchError()
	{
		// A name under .invalid never resolves, so the constructor throws before connecting.
		String[] params = {"no-such-host.invalid", "NULL", USER, PASSWORD, "NULL", "0", "0", "0",
				"" + bmc.getKvmPort(), "" + bmc.getVmPort(), "0", "0", "ENG"};
		assertThrows(UnknownHostException.class, () -> new KVMMain(params));
	}

	@Test
	void keepActiveFailsWhenTheBmcIsNotRunning() throws Exception
	{
		ConnInfo connInfo = new ConnInfo();
		connInfo.setIp("127.0.0.1");
		// The port is bound and then closed at once, so nothing listens on it when keepActive
		// connects.
		try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			connInfo.setPort(unused.getLocalPort());
		}
		assertFalse(RMConnection.keepActive(connInfo));
	}

	private static int plainLogin(String name, String password)
	{
		ConnInfo connInfo = new ConnInfo();
		connInfo.setIp("127.0.0.1");
		connInfo.setPort(bmc.getKvmPort());
		UserInfo userInfo = new UserInfo();
		userInfo.setUserName(name);
		userInfo.setPassword(password);
		// checkValidUser runs on the connection that keepActive just opened, so the order of these
		// two calls matters.
		RMConnection.keepActive(connInfo);
		return RMConnection.checkValidUser(userInfo);
	}
}
