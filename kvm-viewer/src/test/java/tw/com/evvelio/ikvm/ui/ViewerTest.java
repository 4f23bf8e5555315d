/*
 * Drives a logged-in Viewer against a fresh BMC, with one CAD macro set up, and checks the results
 * in the server's log and in the painted panel. The tests cover frame size and drawing, forwarding
 * of keys and mouse, dropped input while inactive, and release of held keys on focus loss. They
 * also cover the mouse mode and language menus, macro key order and session end on close. Each
 * test closes its viewer afterwards.
 */
package tw.com.evvelio.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.com.evvelio.ikvm.KvmTestSupport.*;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tw.com.evvelio.util.Global;

class ViewerTest
{
	private Viewer viewer;
	private RemoteVideo video;

	@BeforeEach
	void login() throws Exception
	{
		startBmc();
		viewer = tw.com.evvelio.ikvm.KvmTestSupport.login(mainArgs(0, "macro:CAD:CONTROL+ALT+DELETE"), false);
		video = viewer.getVideoPane();
	}

	@AfterEach
	void closeViewer() throws Exception
	{
		close(viewer);
	}

	private int screenPixel() throws Exception
	{
		// Paints the panel into a 400x300 image and samples (300, 250). The mask drops the top
		// byte so only the colour is compared.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> video.paint(image.getGraphics()));
		return image.getRGB(300, 250) & 0xFFFFFF;
	}

	/** Input reaches the panel while the window is active; both happen in one event so nothing comes between. */
	private void dispatch(java.awt.AWTEvent... events) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Activating inside the same event-thread task makes sure active is true when the
			// events arrive.
			viewer.windowActivated(null);
			for (java.awt.AWTEvent event : events)
				video.dispatchEvent(event);
		});
	}

	private KeyEvent key(int id, int keyCode)
	{
		// Built without a location, so sendKey reports ext=0.
		return new KeyEvent(video, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED);
	}

	@Test
	void showsTheHostScreenAtItsSize() throws Exception
	{
		// The host's screen here is 400x300.
		await(() -> video.getPreferredSize().equals(new Dimension(400, 300)), "the frame's size");
		await(() -> {
			try
			{
				return screenPixel() != 0xFFFFFF;
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		}, "the host's screen");
	}

	@Test
	void keysAndMouseGoToTheHostAndItsScreenChanges() throws Exception
	{
		await(() -> video.getPreferredSize().width == 400, "the first frame");
		int before = screenPixel();

		// VK_A is 65 in the log, and a left press at (12, 34) is logged as buttons=1.
		dispatch(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A), key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A),
				new MouseEvent(video, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 12, 34, 1, false, MouseEvent.BUTTON1));

		awaitLog("KVM: key vk=65 scan=0 ext=0 state=1");
		awaitLog("KVM: key vk=65 scan=0 ext=0 state=0");
		awaitLog("KVM: mouse x=12 y=34 buttons=1 wheel=0");
		// The test expects the host to change its screen after the key, so it waits for the
		// sampled pixel to change.
		await(() -> {
			try
			{
				return screenPixel() != before;
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		}, "a new colour after the key");
	}

	@Test
	void inactiveWindowSendsNoKeysAndLosingFocusReleasesHeldKeys() throws Exception
	{
		// Shift (16) is pressed while the window is active, so it is both held and sent.
		dispatch(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT));
		SwingUtilities.invokeAndWait(() -> {
			// The window is deactivated and focus lost before B is pressed, so B must not reach
			// the host. Regaining focus is expected to send the LEDs.
			viewer.windowDeactivated(null);
			viewer.focusLost(null);
			video.dispatchEvent(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B));
			viewer.focusGained(null);
		});

		awaitLog("KVM: key vk=16 scan=0 ext=0 state=0");
		awaitLog("KVM: led ");
		assertTrue(!bmcLog().contains("KVM: key vk=66"), bmcLog());
	}

	@Test
	void mouseModeItemsSwitchTheHostAndSingleModeCatchesThePointer() throws Exception
	{
		// The host logs the MouseMode ordinal: absolute is 1 and single is 2.
		SwingUtilities.invokeAndWait(() -> viewer.absoluteMouseMenuItem.doClick());
		awaitLog("KVM: mouse mode 1");
		SwingUtilities.invokeAndWait(() -> viewer.singleMouseMenuItem.doClick());
		awaitLog("KVM: mouse mode 2");
		Thread.sleep(200);

		dispatch(new MouseEvent(video, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		// A press in single mode hides the pointer, and losing focus restores the default cursor.
		assertNotEquals(Cursor.getDefaultCursor(), video.getCursor());
		SwingUtilities.invokeAndWait(() -> viewer.focusLost(null));
		assertEquals(Cursor.getDefaultCursor(), video.getCursor());
	}

	@Test
	void languageItemsReTextTheMenusAndSetTheLanguageIndex() throws Exception
	{
		try
		{
			// Chinese sets language index 7; the finally block switches back so the later checks
			// and tests see English.
			SwingUtilities.invokeAndWait(() -> viewer.chineseMenuItem.doClick());
			assertEquals(7, Global.infoRepository.getLangIdx());
			assertEquals(viewer.menuBar, viewer.getJMenuBar());
			assertEquals(" 虚拟媒体 ", viewer.menuVDevice.getText());
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> viewer.englishMenuItem.doClick());
		}
		assertEquals(0, Global.infoRepository.getLangIdx());
		assertEquals(Locale.ENGLISH, Locale.getDefault());
		assertEquals(" Virtual Media ", viewer.menuVDevice.getText());
	}

	@Test
	void macroItemPressesItsKeysInOrderAndReleasesThemInReverse() throws Exception
	{
		// Item 0 is the CAD macro from the login arguments.
		SwingUtilities.invokeAndWait(() -> viewer.menuActionMacro.getItem(0).doClick());

		// Ctrl's release (17) comes last, so once it appears all six lines are in the log.
		awaitLog("KVM: key vk=17 scan=0 ext=0 state=0");
		String log = bmcLog();
		// Ctrl 17, Alt 18 and Delete 127 are pressed in order and released in reverse.
		String[] order = {"vk=17 scan=0 ext=0 state=1", "vk=18 scan=0 ext=0 state=1", "vk=127 scan=0 ext=0 state=1",
				"vk=127 scan=0 ext=0 state=0", "vk=18 scan=0 ext=0 state=0", "vk=17 scan=0 ext=0 state=0"};
		for (int i = 1; i < order.length; i++)
			assertTrue(log.indexOf(order[i - 1]) < log.indexOf(order[i]), log);
	}

	@Test
	void closingTheWindowEndsTheSessionOnTheHost() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> viewer.windowClosing(null));
		awaitLog("KVM: close, session of admin ended");
	}
}
