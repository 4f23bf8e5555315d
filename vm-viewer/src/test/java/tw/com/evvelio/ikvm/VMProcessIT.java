/*
 * Runs virtual media processes through VMProcess against a BmcStandIn whose log goes to an
 * in-memory buffer, and checks both the states each process reports and the lines the BMC logs.
 * Each process is started by a Launch, which plays the launcher's side; the listener queues its
 * states and expect takes them in order. startBmc must run before any Launch, since a Launch needs
 * the BMC's port, and the BMC is stopped after each test.
 */
package tw.com.evvelio.ikvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.com.evvelio.stubs.BmcStandIn;

/**
 * Runs VMViewer.jar through VMProcess as a caller does, in the folder that holds it, against the
 * BMC stand-in.
 */
class VMProcessIT
{
	private final ByteArrayOutputStream bmcLog = new ByteArrayOutputStream();
	private BmcStandIn bmc;
	@TempDir
	Path dir;

	/** The launcher's side: a local server whose port is the handle, the process and its states. */
	private class Launch
	{
		final BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
		final VMProcess process;

		Launch(int index, int port, int encrypt, String image, int timing, boolean rw) throws Exception
		{
			// The image is 4096 zero bytes, the size the BMC later logs.
			Path file = Files.write(dir.resolve(image), new byte[4096]);
			VMConfig config = VMConfig.buildFromArgs(new String[] {"" + index, "127.0.0.1", "" + port, "" + encrypt,
					"admin", "secret", file.toString(), "" + timing, "" + rw});
			// The server takes one connection and is closed once connect has the socket; accept
			// gives up with a SocketTimeoutException if no process connects within 30 seconds.
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
			{
				server.setSoTimeout(30000);
				process = new VMProcess(server.getLocalPort(), config, (i, state) -> states.add(state));
				Socket socket = server.accept();
				// The process's first byte must be its index; a process that closes without
				// sending one gives -1 and fails here.
				assertEquals(index, socket.getInputStream().read());
				process.connect(socket);
			}
		}

		void expect(int... expected) throws InterruptedException
		{
			// poll gives null after 20 seconds, so a missing state fails the comparison instead of
			// blocking the test.
			for (int state : expected)
				assertEquals(Integer.valueOf(state), states.poll(20, TimeUnit.SECONDS));
		}
	}

	private void startBmc(String... options) throws Exception
	{
		String[] args = {"--user", "admin:secret", "--devices", "2", "--trust-store", System.getProperty("javax.net.ssl.trustStore")};
		// Options are appended after the defaults and the BMC reads them in order, so a later one
		// wins: with "--devices", "1" the BMC has one device instead of two.
		String[] all = java.util.Arrays.copyOf(args, args.length + options.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		bmc = new BmcStandIn(all, new PrintStream(bmcLog, true));
	}

	@AfterEach
	void stopBmc() throws Exception
	{
		if (bmc != null)
			bmc.stop();
	}

	@Test
	void plugsAnIsoInAndOutAndTerminates() throws Exception
	{
		startBmc();
		Launch launch = new Launch(0, bmc.getVmPort(), 0, "disk.iso", 0, true);
		launch.expect(5, 1);
		// A .iso launched with isRW true is still logged as read-only.
		assertTrue(bmcLog.toString().contains("VM: device 0 plugged in image " + dir.resolve("disk.iso") + ", 4096 bytes, read-only"), bmcLog.toString());
		// the password stays off the command line, which every local user can read
		String commandLines = ProcessHandle.current().children().map(p -> p.info().commandLine().orElse(""))
				.collect(Collectors.joining("\n"));
		assertTrue(commandLines.contains("VMViewer.jar"), commandLines);
		assertFalse(commandLines.contains("secret"), commandLines);

		launch.process.plugOut();
		launch.expect(2);
		launch.process.plugIn();
		launch.expect(1);
		launch.process.terminate();
		assertTrue(bmcLog.toString().contains("VM: device 0 plugged out"), bmcLog.toString());
	}

	@Test
	void imgIsReadWriteOrReadOnlyAsAskedAndOverTls() throws Exception
	{
		startBmc();
		// Encrypt 2 is the one launch expected to use TLS, shown by the cipher suite line checked
		// below; encrypt 0 stays plain.
		Launch rw = new Launch(0, bmc.getVmPort(), 2, "floppy.img", 0, true);
		rw.expect(5, 1);
		Launch ro = new Launch(1, bmc.getVmPort(), 0, "floppy2.ima", 0, false);
		ro.expect(5, 1);
		String log = bmcLog.toString();
		assertTrue(log.contains("VM: TLS TLS_RSA_WITH_AES_256_CBC_SHA"), log);
		assertTrue(log.contains("VM: device 0 plugged in image " + dir.resolve("floppy.img") + ", 4096 bytes, read-write"), log);
		assertTrue(log.contains("VM: device 1 plugged in image " + dir.resolve("floppy2.ima") + ", 4096 bytes, read-only"), log);
		rw.process.terminate();
		ro.process.terminate();
	}

	@Test
	void everyDeviceBusyOrAnUnknownImageTypeGivesNoEmptyDevice() throws Exception
	{
		startBmc("--devices", "1");
		Launch first = new Launch(0, bmc.getVmPort(), 0, "a.iso", 0, true);
		first.expect(5, 1);
		Launch second = new Launch(1, bmc.getVmPort(), 0, "b.iso", 0, true);
		// The first process holds the only device, so the second ends at state 4.
		second.expect(5, 4);
		first.process.terminate();
		second.process.terminate();

		// each on a new BMC, as the failed plug-in keeps the plug-in lock
		for (int encrypt : new int[] {0, 2})
		{
			bmc.stop();
			startBmc();
			Launch unknown = new Launch(0, bmc.getVmPort(), encrypt, "notes.txt", 0, true);
			unknown.expect(5, 4);
			unknown.process.terminate();
		}
	}

	@Test
	void unsupportedTimingOrNoBmcIsAConnectionError() throws Exception
	{
		startBmc();
		// Update timing 7 is outside the 0 and 1 that the BMC's lock accepts, and the process ends
		// at state 3.
		Launch timing = new Launch(0, bmc.getVmPort(), 0, "a.iso", 7, true);
		timing.expect(5, 3);
		timing.process.terminate();

		int closedPort = bmc.getVmPort();
		bmc.stop();
		// Cleared so that the @AfterEach step does not stop it again.
		bmc = null;
		Launch noBmc = new Launch(1, closedPort, 0, "b.iso", 0, true);
		noBmc.expect(5, 3);
		noBmc.process.terminate();

		// a process that cannot reach its launcher ends, and terminate returns without connect
		VMConfig config = VMConfig.buildFromArgs(new String[] {"2", "127.0.0.1", "" + closedPort, "0", "admin", "secret",
				"c.iso", "0", "true"});
		// Nothing listens on the closed port, so this process cannot connect back to its launcher;
		// terminate must still return within 20 seconds even though connect is never called.
		VMProcess noLauncher = new VMProcess(closedPort, config, (i, state) -> {});
		assertTimeoutPreemptively(Duration.ofSeconds(20), noLauncher::terminate);
	}
}
