/*
 * Exercises OptionInfo's settings file and HotKey matching, plus Log's level filter. The file is
 * written and read again unchanged, then cut short to see what a partial read keeps. user.home
 * points at a temporary folder only while the saving OptionInfo is built.
 */
package tw.com.evvelio.ikvm.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.com.evvelio.util.Log;

class OptionInfoTest
{
	@Test
	void settingsFileRoundTripsAndAShortFileKeepsWhatWasReadBeforeItsEnd(@TempDir Path dir) throws Exception
	{
		String home = System.getProperty("user.home");
		OptionInfo saved;
		try
		{
			// The home folder is changed only around the constructor, so the default file of saved
			// lies in dir. The finally block restores it for the other tests.
			System.setProperty("user.home", dir.toString());
			saved = new OptionInfo();
		}
		finally
		{
			System.setProperty("user.home", home);
		}
		// By default hot key 5 is Ctrl plus '5'.
		assertEquals('5', saved.getHotKeys()[4].getKeyCode());
		assertEquals(InputEvent.CTRL_MASK, saved.getHotKeys()[4].getModifier());
		saved.setMouseMode(MouseMode.ABSOLUTE);
		saved.setRepeatKeyTimeout(321);
		saved.getHotKeys()[6].setKeyCode('9');
		// the default settings file lies in the home folder
		Path file = dir.resolve("kvmViewerSetting");
		saved.saveSettingFile(saved.getDefaultSettingFile());

		// loaded is built with the real home, but it reads the file named here, so its own default
		// path does not matter.
		OptionInfo loaded = new OptionInfo();
		loaded.loadSettingFile(file.toFile());
		assertEquals(MouseMode.ABSOLUTE, loaded.getMouseMode());
		assertEquals(321, loaded.getRepeatKeyTimeout());
		assertEquals('9', loaded.getHotKeys()[6].getKeyCode());

		// cut inside the last hot key
		byte[] bytes = Files.readAllBytes(file);
		// Drops the last 4 bytes, cutting into the last hot key, while the values read before the
		// cut stay as loaded.
		Files.write(file, Arrays.copyOf(bytes, bytes.length - 4));
		OptionInfo shortRead = new OptionInfo();
		shortRead.loadSettingFile(file.toFile());
		assertEquals(MouseMode.ABSOLUTE, shortRead.getMouseMode());
		assertEquals('9', shortRead.getHotKeys()[6].getKeyCode());
		assertEquals(InputEvent.CTRL_MASK, shortRead.getHotKeys()[6].getModifier());
	}

	@Test
	void hotKeyMatchesOnlyTheExactKeyAndModifiers()
	{
		HotKey hotKey = new HotKey('1', InputEvent.CTRL_MASK);
		JPanel source = new JPanel();
		assertTrue(hotKey.isSameKey(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK, '1', '1')));
		// Extra Shift fails the match, and so does a different key with the same modifiers.
		assertFalse(hotKey.isSameKey(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK, '1', '1')));
		assertFalse(hotKey.isSameKey(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK, '2', '2')));
	}

	@Test
	void logPrintsOnlyLevelsUpToTheFilter()
	{
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Log.LogLevel filter = Log.LogLevelFilter;
		try
		{
			System.setOut(new PrintStream(out, true));
			// With the filter as found, even an EMERG line prints nothing, since only one line is
			// expected.
			Log.DLOG_EMERG("hidden while disabled");
			Log.LogLevelFilter = Log.LogLevel.LOG_ERR;
			Log.DLOG_ERR("shown");
			// WARNING ranks below the ERR filter and is dropped, so the output is the single line
			// with its [ERR] prefix.
			Log.DLOG_WARNING("too low");
		}
		finally
		{
			System.setOut(console);
			// The filter is put back so other tests keep their logging.
			Log.LogLevelFilter = filter;
		}
		assertEquals("[ERR] shown\n", out.toString());
	}
}
