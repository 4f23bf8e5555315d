package tw.com.evvelio.ikvm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Example caller of VMProcess, run in the folder that holds VMViewer.jar and the native library:
 * it starts one virtual media process and plugs its image in and out on typed commands.
 */
public class VMProcessExample
{
	public static void main(String[] args) throws Exception
	{
		VMConfig config = VMConfig.buildFromArgs(args);
		if (config == null)
		{
			System.err.println("Usage: <index> <ip> <port> <encrypt 0|2> <username> <password> <filePath> <updateTiming> <isRW>");
			return;
		}

		// The port of this server is the handle the virtual media process connects back to.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Backlog 1 and loopback only: a single child connects from the same host. accept throws
		// SocketTimeoutException after 30 s.
		server.setSoTimeout(30000);
		VMProcess process = new VMProcess(server.getLocalPort(), config, new VMOnStateChangeListener()
		{
			public void onStateChange(int index, int state)
			{
				System.out.println("State of virtual media " + index + ": " + state);
			}
		});

		Socket socket = server.accept();
		// The child's first byte is its index. It must be read here, before connect, or the reader
		// thread would take it as a state.
		VMLogger.print(config.getIndex(), "Virtual media process " + socket.getInputStream().read() + " is connected");
		process.connect(socket);

		System.out.println("Commands: in (plug in), out (plug out), quit");
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = commands.readLine()) != null && !line.trim().equals("quit"))
		{
			if (line.trim().equals("in"))
				process.plugIn();
			else if (line.trim().equals("out"))
				process.plugOut();
		}
		// Blocks until the child process exits.
		process.terminate();
		server.close();
	}
}
