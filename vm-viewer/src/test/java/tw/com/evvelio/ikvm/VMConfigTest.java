/*
 * Checks that buildFromArgs reads the nine arguments and returns null when there are too few or a
 * number cannot be parsed.
 */
package tw.com.evvelio.ikvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VMConfigTest
{
	private static final String[] GOOD = {"1", "127.0.0.1", "5120", "0", "admin", "secret", "/images/disk.v2.IMG", "0", "true"};

	@Test
	void readsTheArgumentsVMProcessPasses()
	{
		VMConfig config = VMConfig.buildFromArgs(GOOD);
		assertEquals(5120, config.getPort());
		// Only the text after the last dot counts, and its case is kept.
		assertEquals("IMG", config.getFileExt());
		assertEquals(true, config.getIsRW());
	}

	@Test
	void argumentsItCannotReadGiveNoConfig()
	{
		assertNull(VMConfig.buildFromArgs(new String[] {"1", "127.0.0.1", "5120"}));
		String[] badPort = GOOD.clone();
		badPort[2] = "port";
		assertNull(VMConfig.buildFromArgs(badPort));
	}
}
