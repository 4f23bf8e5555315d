/*
 * Shared test support. Class loading first runs KVMMain's native setup, and startBmc replaces the
 * server and resets its recorded output. await polls a condition with a deadline, and awaitLog
 * builds on it to wait for server output. login drives KVMMain.main through its login window, and
 * find searches component trees.
 */
package tw.com.evvelio.ikvm;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import tw.com.evvelio.ikvm.ui.Viewer;
import tw.com.evvelio.stubs.BmcStandIn;

/**
 * Test helper: the BMC stand-in on free loopback ports with its output recorded, and logins made
 * the way a user makes them, through KVMMain.main and its login window.
 */
public final class KvmTestSupport
{
	public static final String USER = "admin";
	public static final String PASSWORD = "secret";
	/**
	 * Collects every line the current server prints; each startBmc clears it.
	 */
	private static final ByteArrayOutputStream bmcLog = new ByteArrayOutputStream();
	/**
	 * Null until the first startBmc; mainArgs and the tests read its ports.
	 */
	public static BmcStandIn bmc;

	static
	{
		try
		{
			// KVMMain's static block loads the native libraries and runs RMConnection.init.
			Class.forName(KVMMain.class.getName());
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void startBmc(String... options) throws Exception
	{
		if (bmc != null)
			bmc.stop();
		bmcLog.reset();
		// Two accounts are set up: admin with password secret, and guest with password guest.
		List<String> args = new ArrayList<String>(Arrays.asList("--user", USER + ":" + PASSWORD, "--user", "guest:guest",
				"--trust-store", System.getProperty("javax.net.ssl.trustStore")));
		// Options go after the defaults, for example --max-sessions 1.
		args.addAll(Arrays.asList(options));
		// Autoflush makes each line visible to awaitLog as soon as it is printed.
		bmc = new BmcStandIn(args.toArray(new String[0]), new PrintStream(bmcLog, true, "UTF-8"));
	}

	public static String bmcLog()
	{
		try
		{
			// The whole log is decoded on every call, so text printed before a wait began still
			// matches.
			return bmcLog.toString("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void awaitLog(String text)
	{
		await(() -> bmcLog().contains(text), "BMC output \"" + text + "\" in:\n" + bmcLog());
	}

	public static void await(BooleanSupplier condition, String what)
	{
		// A 15-second deadline with a check every 50 ms; fail throws and ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** KVMMain.main's arguments for the stand-in on 127.0.0.1. */
	public static String[] mainArgs(int secKvm, String... extra)
	{
		// The order is IP, KVM security type, a 0, KVM port, virtual media port and language;
		// extras such as macro arguments follow.
		List<String> args = new ArrayList<String>(Arrays.asList("127.0.0.1", "" + secKvm, "0",
				"" + bmc.getKvmPort(), "" + bmc.getVmPort(), "ENG"));
		args.addAll(Arrays.asList(extra));
		return args.toArray(new String[0]);
	}

	/** Starts KVMMain.main, types the login into its window, presses Login (or Enter) and returns the Viewer. */
	public static Viewer login(String[] args, boolean byEnter) throws Exception
	{
		// main returns while the login window is still showing, so the window is found by polling.
		KVMMain.main(args);
		JFrame loginFrame = awaitFrame(JFrame.class, "Login");
		SwingUtilities.invokeAndWait(() -> {
			find(loginFrame, JTextField.class).get(0).setText(USER);
			JPasswordField password = find(loginFrame, JPasswordField.class).get(0);
			password.setText(PASSWORD);
			if (byEnter)
			{
				// Enter goes straight to the field's own key listeners rather than through the
				// event queue.
				java.awt.event.KeyEvent enter = new java.awt.event.KeyEvent(password, java.awt.event.KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_ENTER, '\n');
				for (java.awt.event.KeyListener listener : password.getKeyListeners())
					listener.keyPressed(enter);
			}
			else
			{
				// The first button found in the window is the one pressed.
				find(loginFrame, JButton.class).get(0).doClick();
			}
		});
		// A null title accepts any showing Viewer.
		Viewer viewer = awaitFrame(Viewer.class, null);
		loginFrame.dispose();
		return viewer;
	}

	/** Closes the viewer as its window's close box does, without ending the test's JVM. */
	public static void close(Viewer viewer) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Runs the window's close handler, which ends the session on the host, as ViewerTest
			// checks.
			viewer.windowClosing(null);
			viewer.dispose();
		});
	}

	public static <T extends Frame> T awaitFrame(Class<T> type, String title)
	{
		List<T> found = new ArrayList<T>();
		await(() -> {
			// The first matching frame in getFrames order is returned.
			for (Frame frame : Frame.getFrames())
				if (type.isInstance(frame) && frame.isShowing() && (title == null || title.equals(frame.getTitle())))
					found.add(type.cast(frame));
			return !found.isEmpty();
		}, type.getSimpleName() + " window");
		return found.get(0);
	}

	public static <T extends Component> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Depth-first with each parent before its children, so get(0) is the first match in that
		// order.
		for (Component child : root.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
