/*
 * Drives the virtual storage window of a logged-in viewer as a user would, pressing device-tab
 * buttons on the event thread and then waiting with await and awaitLog for what each action should
 * produce. The window is opened once from the device menu before all tests and closed with the
 * viewer after them, so every test sees what earlier ones left in its tabs and history. Other
 * tests call the window's native-flag and message methods directly, or check the language of the
 * titles and status texts.
 */
package tw.com.evvelio.vstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.com.evvelio.ikvm.KvmTestSupport.*;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.ui.Viewer;

class VirtualStorageTest
{
	/**
	 * Static so that all tests share one window; nothing resets a tab's choices or the history
	 * between tests.
	 */
	private static Viewer viewer;
	private static VirtualStorage vs;

	@BeforeAll
	static void openFromTheMenu() throws Exception
	{
		startBmc();
		viewer = login(mainArgs(0), false);
		SwingUtilities.invokeAndWait(() -> viewer.menuVDevice.getItem(0).doClick());
		vs = viewer.getVideoPane().vs;
		assertTrue(vs.isShowing());
	}

	@AfterAll
	static void closeViewer() throws Exception
	{
		close(viewer);
		assertFalse(vs.isDisplayable());
	}

	/**
	 * Matches the label exactly, so the tests depend on the English texts; a label that is not
	 * found fails the test with an AssertionError rather than returning null.
	 */
	private static JButton button(Container tab, String text)
	{
		for (JButton button : find(tab, JButton.class))
			if (button.getText().equals(text))
				return button;
		throw new AssertionError("no button " + text);
	}

	private static String history()
	{
		return find(vs.getJMsgScreenPanel(), JTextArea.class).get(0).getText();
	}

	private static void choose(Container tab, int driveType, String path) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> find(tab, JComboBox.class).get(0).setSelectedIndex(driveType));
		// The path is written only once Open Image is enabled, so it is not set before the drive
		// type change has taken effect.
		await(() -> button(tab, "Open Image").isEnabled(), "Open Image enabled");
		SwingUtilities.invokeAndWait(() -> find(tab, JTextField.class).get(0).setText(path));
	}

	@Test
	void plugsAnImageInAndOutThroughTheWindow(@TempDir Path dir) throws Exception
	{
		File image = Files.write(dir.resolve("disk.iso"), new byte[2048]).toFile();
		Container tab = (Container) vs.getJAllDevTPane().getComponentAt(0);
		choose(tab, 1, image.getPath());
		Container tab2 = (Container) vs.getJAllDevTPane().getComponentAt(1);
		choose(tab2, 1, image.getPath());

		// two presses while the event thread waits in device 3's open dialog
		Container tab3 = (Container) vs.getJAllDevTPane().getComponentAt(2);
		choose(tab3, 1, "");
		SwingUtilities.invokeAndWait(() -> button(tab3, "Open Image").doClick());
		List<JFileChooser> chooser = new ArrayList<JFileChooser>();
		// Scans every showing JDialog for a JFileChooser; the list only grows, and await stops on
		// the first pass that finds one, so chooser.get(0) is that dialog's chooser.
		await(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					chooser.addAll(find((JDialog) window, JFileChooser.class));
			return !chooser.isEmpty();
		}, "the open dialog");
		SwingUtilities.invokeAndWait(() -> {
			button(tab, "Plug In").doClick();
			button(tab2, "Plug In").doClick();
		});
		// Cancelling only after both presses leaves device 3 with nothing plugged in.
		SwingUtilities.invokeAndWait(() -> chooser.get(0).cancelSelection());
		// Tab index 0 is device 0 in the BMC's log but "Device 1" in the window's history, so the
		// history numbers devices from 1.
		awaitLog("VM: device 0 plugged in image " + image.getPath() + ", 2048 bytes, read-only");
		awaitLog("VM: device 1 plugged in image " + image.getPath());
		await(() -> button(tab, "Plug Out").isEnabled() && !button(tab, "Plug In").isEnabled(), "Plug Out enabled");
		await(() -> history().contains("Device 1 :Image plugged in"), "the plug-in line");

		SwingUtilities.invokeAndWait(() -> {
			button(tab, "Plug Out").doClick();
			button(tab2, "Plug Out").doClick();
		});
		awaitLog("VM: device 0 plugged out image " + image.getPath());
		awaitLog("VM: device 1 plugged out image " + image.getPath());
		await(() -> button(tab, "Plug In").isEnabled(), "Plug In enabled");
		await(() -> history().contains("Device 1 :Image plugged out"), "the plug-out line");
	}

	@Test
	void missingImageGivesAnErrorLine() throws Exception
	{
		// Tab index 1 is "Device 2" in the history; choose sets its drive type and path afresh
		// over what the first test left there.
		Container tab = (Container) vs.getJAllDevTPane().getComponentAt(1);
		choose(tab, 1, "/no/such/image.iso");

		SwingUtilities.invokeAndWait(() -> button(tab, "Plug In").doClick());
		await(() -> history().contains("Device 2 :Cannot open the image"), "the error line");
	}

	@Test
	void nativeFlagsSetTheDeviceWidgets() throws Exception
	{
		Container tab = (Container) vs.getJAllDevTPane().getComponentAt(2);
		// device 3: combo and Plug In only, folder mode for the open dialog
		SwingUtilities.invokeAndWait(() -> vs.NFChangeGUIObject(0x40000000 | 0x10 | 0x01 | 0x200));

		assertTrue(find(tab, JComboBox.class).get(0).isEnabled());
		assertTrue(button(tab, "Plug In").isEnabled());
		assertFalse(button(tab, "Plug Out").isEnabled());
		assertFalse(button(tab, "Refresh").isEnabled());
		assertFalse(button(tab, "Open Image").isEnabled());
	}

	@Test
	void messagesOutOfRangeAreNotShown() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			vs.NFGetMsgID(37);
			vs.NFGetMsgID(0x40000001);
		});
		assertTrue(history().endsWith("Device 3 :Image plugged in\n"), history());
		assertFalse(history().contains(":Unknown status"), history());
	}

	@Test
	void repeatedPressOnTheSameDeviceAndActionWithinTwoSecondsIsContinuous()
	{
		// The second call, made right after the first with the same device and action, gives true;
		// changing only the action to 3 gives false again.
		assertFalse(vs.getDiffCtm(3, 2));
		assertTrue(vs.getDiffCtm(3, 2));
		assertFalse(vs.getDiffCtm(3, 3));
	}

	@Test
	void viewerLanguageItemsReTextTheOpenWindow() throws Exception
	{
		try
		{
			SwingUtilities.invokeAndWait(() -> viewer.chineseMenuItem.doClick());
			assertEquals("设备 1", vs.getJAllDevTPane().getTitleAt(0));
		}
		finally
		{
			// English is restored even when the Chinese check fails, because button() and the
			// history checks in other tests match English texts.
			SwingUtilities.invokeAndWait(() -> viewer.englishMenuItem.doClick());
		}
		assertEquals("Device 1", vs.getJAllDevTPane().getTitleAt(0));
	}

	@Test
	void statusTextsFollowTheLanguageIndex()
	{
		Locale saved = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			// The repository is made after the default locale is set; its no-argument
			// getVMStatusString then gives the same Chinese text as index 7, while index 0 gives
			// English.
			InfoRepository repository = new InfoRepository();
			assertEquals("镜像已插入", repository.getVMStatusString(7)[1]);
			assertEquals("Image plugged in", repository.getVMStatusString(0)[1]);
			assertEquals("镜像已插入", repository.getVMStatusString()[1]);
			assertEquals(56, repository.getVMStatusString().length);
		}
		finally
		{
			Locale.setDefault(saved);
		}
	}
}
