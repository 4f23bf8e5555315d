package tw.com.evvelio.stubs;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the BMC (the server's management controller), which is a device: it serves the
 * KVM viewer's login, screen and input on one loopback port and virtual media on another, plain
 * or TLS as each client asks. The request formats are those of the native stand-ins in
 * src/main/c (ikvm.c, vstorage.c) and of the VM viewer's VirtualStorage.
 *
 * java -jar BMCStandIn.jar --kvm-port P --vm-port P --user name:password [--user ...]
 *      [--max-sessions N] [--devices N] [--trust-store FILE]
 *
 * With --trust-store it makes its TLS key at start and writes the key's certificate to FILE (a JKS
 * trust store) for the viewers' -Djavax.net.ssl.trustStore=FILE.
 */
public class BmcStandIn
{
	private static final int WIDTH = 400;
	private static final int HEIGHT = 300;
	private static final int LOCK_MSEC = 30000;

	private final PrintStream out;
	private final Map<String, String> users = new HashMap<String, String>();
	private final Set<String> liveUsers = new HashSet<String>();
	private int maxSessions = 4;
	private final ServerSocket kvmServer;
	private final ServerSocket vmServer;
	private SSLContext tls;
	private File trustStore;
	private int keyCount;
	private int pointerX, pointerY;
	private String[] devices = new String[3];
	private long lockUntil;

	public static void main(String[] args) throws Exception
	{
		BmcStandIn bmc = new BmcStandIn(args, System.out);
		System.out.println("BMC stand-in: KVM port " + bmc.getKvmPort() + ", virtual media port " + bmc.getVmPort());
	}

	public BmcStandIn(String[] args, PrintStream out) throws Exception
	{
		this.out = out;
		int kvmPort = 0, vmPort = 0;
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			String value = args[i + 1];
			if (args[i].equals("--kvm-port"))
				kvmPort = Integer.parseInt(value);
			else if (args[i].equals("--vm-port"))
				vmPort = Integer.parseInt(value);
			else if (args[i].equals("--user"))
				users.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
			else if (args[i].equals("--max-sessions"))
				maxSessions = Integer.parseInt(value);
			else if (args[i].equals("--devices"))
				devices = new String[Integer.parseInt(value)];
			else if (args[i].equals("--trust-store"))
				trustStore = new File(value);
			else
				throw new IllegalArgumentException("unknown option " + args[i]);
		}
		if (trustStore != null)
			tls();
		kvmServer = new ServerSocket(kvmPort, 50, InetAddress.getLoopbackAddress());
		vmServer = new ServerSocket(vmPort, 50, InetAddress.getLoopbackAddress());
		accept(kvmServer, true);
		accept(vmServer, false);
	}

	public int getKvmPort()
	{
		return kvmServer.getLocalPort();
	}

	public int getVmPort()
	{
		return vmServer.getLocalPort();
	}

	public void stop() throws IOException
	{
		kvmServer.close();
		vmServer.close();
	}

	private synchronized void log(String line)
	{
		out.println(line);
		out.flush();
	}

	private void accept(final ServerSocket server, final boolean kvm)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				while (!server.isClosed())
				{
					try
					{
						final Socket socket = server.accept();
						Thread client = new Thread(new Runnable()
						{
							public void run()
							{
								serve(socket, kvm);
							}
						});
						client.setDaemon(true);
						client.start();
					}
					catch (IOException e)
					{
						// closed by stop()
					}
				}
			}
		});
		thread.start();
	}

	/** A first byte of 0x16 starts a TLS handshake; anything else is a plain request. */
	private void serve(Socket socket, boolean kvm)
	{
		try
		{
			PushbackInputStream peek = new PushbackInputStream(socket.getInputStream());
			int first = peek.read();
			if (first < 0)
				return;
			InputStream in;
			OutputStream out;
			if (first == 0x16)
			{
				SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(socket,
						new ByteArrayInputStream(new byte[] {(byte) first}), true);
				ssl.setUseClientMode(false);
				ssl.startHandshake();
				log((kvm ? "KVM" : "VM") + ": TLS " + ssl.getSession().getCipherSuite());
				in = ssl.getInputStream();
				out = ssl.getOutputStream();
			}
			else
			{
				peek.unread(first);
				in = peek;
				out = socket.getOutputStream();
			}
			if (kvm)
				serveKvm(in, new BufferedOutputStream(out));
			else
				serveVm(new DataInputStream(in), out);
		}
		catch (Exception e)
		{
			log((kvm ? "KVM" : "VM") + ": connection ended: " + e);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	/**
	 * A self-signed RSA key made with the JDK's keytool, for the TLS_RSA_* suites the clients ask for,
	 * naming this machine's loopback address for the clients' host check.
	 */
	private synchronized SSLContext tls() throws Exception
	{
		if (tls == null)
		{
			File dir = Files.createTempDirectory("bmc-standin").toFile();
			File store = new File(dir, "bmc.p12");
			char[] secret = "standin".toCharArray();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "RSA", "-keysize", "2048", "-alias", "bmc", "-dname", "CN=localhost", "-validity", "365",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
					.redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			keytool.waitFor();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream file = new FileInputStream(store))
			{
				keyStore.load(file, secret);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, secret);
			if (trustStore != null)
			{
				KeyStore trust = KeyStore.getInstance("JKS");
				trust.load(null, null);
				trust.setCertificateEntry("bmc", keyStore.getCertificate("bmc"));
				try (OutputStream file = new FileOutputStream(trustStore))
				{
					trust.store(file, secret);
				}
			}
			tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, new SecureRandom());
			store.delete();
			dir.delete();
		}
		return tls;
	}

	private void serveKvm(InputStream in, OutputStream out) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String user = null;
		String line;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				String[] word = line.trim().split(" ");
				String reply = "OK";
				if (word[0].equals("LOGIN") && word.length == 3)
				{
					int code = login(word[1], word[2]);
					String session = "-";
					if (code == 0)
					{
						user = word[1];
						session = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
					}
					log("KVM: login " + word[1] + " -> " + code + (code == 0 ? " session " + session : ""));
					reply = code + " " + session;
				}
				else if (user == null)
				{
					reply = "ERR not logged in";
				}
				else if (word[0].equals("FRAME"))
				{
					out.write(("FRAME " + WIDTH + " " + HEIGHT + "\n").getBytes(StandardCharsets.US_ASCII));
					out.write(screen());
					out.flush();
					continue;
				}
				else if (word[0].equals("KEY") && word.length == 8)
				{
					log("KVM: key vk=" + word[1] + " scan=" + word[2] + " ext=" + word[3] + " state=" + word[4]
							+ " num=" + word[5] + " caps=" + word[6] + " scroll=" + word[7]);
					synchronized (this)
					{
						keyCount++;
					}
				}
				else if (word[0].equals("MOUSE") && word.length == 5)
				{
					log("KVM: mouse x=" + word[1] + " y=" + word[2] + " buttons=" + word[3] + " wheel=" + word[4]);
					synchronized (this)
					{
						pointerX = Integer.parseInt(word[1]);
						pointerY = Integer.parseInt(word[2]);
					}
				}
				else if (word[0].equals("MODE") && word.length == 2)
				{
					log("KVM: mouse mode " + word[1]);
				}
				else if (word[0].equals("LED") && word.length == 2)
				{
					log("KVM: led " + word[1]);
				}
				else if (word[0].equals("CLOSE"))
				{
					log("KVM: close, session of " + user + " ended");
					out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					break;
				}
				else
				{
					reply = "ERR unknown request";
				}
				out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
		finally
		{
			if (user != null)
			{
				synchronized (this)
				{
					liveUsers.remove(user);
				}
			}
		}
	}

	/** 0, -2 for a wrong name or password, -4 when the user has a live session, -5 at the session limit. */
	private synchronized int login(String user, String password)
	{
		if (!password.equals(users.get(user)))
			return -2;
		if (liveUsers.contains(user))
			return -4;
		if (liveUsers.size() >= maxSessions)
			return -5;
		liveUsers.add(user);
		return 0;
	}

	/** A plain colour that changes with each key received, and a white square at the pointer. */
	private synchronized byte[] screen()
	{
		byte[] rgb = new byte[WIDTH * HEIGHT * 3];
		int colour = Color.HSBtoRGB((keyCount * 0.13f) % 1f, 0.6f, 0.8f);
		for (int y = 0; y < HEIGHT; y++)
		{
			for (int x = 0; x < WIDTH; x++)
			{
				boolean pointer = Math.abs(x - pointerX) < 4 && Math.abs(y - pointerY) < 4;
				int c = pointer ? 0xFFFFFF : colour;
				int i = (y * WIDTH + x) * 3;
				rgb[i] = (byte) (c >> 16);
				rgb[i + 1] = (byte) (c >> 8);
				rgb[i + 2] = (byte) c;
			}
		}
		return rgb;
	}

	/**
	 * 0x10 lock (4 reserved bytes and the update timing) -> 0x11, 0 when the lock is taken, 1 while
	 * another holds it, 2 for a timing other than 0 or 1; 0x08 empty device -> 0x09, the device
	 * count and 0xFF for each empty device; 0x20 plug in and 0x22 plug out (see vstorage.c). A
	 * plug-in lasts until its plug out or until its connection closes.
	 */
	private void serveVm(DataInputStream in, OutputStream out) throws IOException
	{
		int plugged = -1;
		byte[] head = new byte[8];
		try
		{
			while (true)
			{
				try
				{
					in.readFully(head);
				}
				catch (EOFException e)
				{
					return;
				}
				int opcode = ((head[0] & 0xFF) << 24) | ((head[1] & 0xFF) << 16) | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
				int length = (head[4] & 0xFF) | ((head[5] & 0xFF) << 8) | ((head[6] & 0xFF) << 16) | ((head[7] & 0xFF) << 24);
				if (opcode == 0x10)
				{
					int timing = in.readUnsignedByte();
					int status = lock(timing);
					log("VM: plug-in lock, update timing " + timing + " -> " + status);
					out.write(new byte[] {0, 0, 0, 0x11, 0, 0, 0, 0, (byte) status});
				}
				else if (opcode == 0x08)
				{
					byte[] reply;
					synchronized (this)
					{
						reply = new byte[8 + 1 + devices.length];
						reply[3] = 0x09;
						reply[4] = (byte) (1 + devices.length);
						reply[8] = (byte) devices.length;
						for (int i = 0; i < devices.length; i++)
							reply[9 + i] = (byte) (devices[i] == null ? 0xFF : 0x01);
					}
					log("VM: empty device request, " + devices.length + " devices");
					out.write(reply);
				}
				else if ((opcode == 0x20 || opcode == 0x22) && length > 0 && length <= 8192)
				{
					byte[] payload = new byte[length];
					in.readFully(payload);
					int status = (opcode == 0x20) ? plugIn(payload) : plugOut(payload[0], plugged);
					if (opcode == 0x20 && status == 0)
						plugged = payload[0];
					else if (opcode == 0x22 && status == 0)
						plugged = -1;
					out.write(new byte[] {0, 0, 0, (byte) (opcode + 1), 1, 0, 0, 0, (byte) status});
				}
				out.flush();
			}
		}
		finally
		{
			if (plugged >= 0)
				plugOut((byte) plugged, plugged);
		}
	}

	private synchronized int lock(int timing)
	{
		if (timing != 0 && timing != 1)
			return 2;
		if (System.currentTimeMillis() < lockUntil)
			return 1;
		lockUntil = System.currentTimeMillis() + LOCK_MSEC;
		return 0;
	}

	private synchronized int plugIn(byte[] payload)
	{
		lockUntil = 0;
		int device = payload[0];
		long size = 0;
		for (int i = 0; i < 8; i++)
			size = (size << 8) | (payload[2 + i] & 0xFF);
		String image = new String(payload, 10, payload.length - 10, StandardCharsets.UTF_8);
		if (device < 0 || device >= devices.length || devices[device] != null)
		{
			log("VM: device " + device + " refused image " + image);
			return 1;
		}
		devices[device] = image;
		log("VM: device " + device + " plugged in image " + image + ", " + size + " bytes"
				+ (payload[1] != 0 ? ", read-only" : ", read-write"));
		return 0;
	}

	private synchronized int plugOut(byte device, int plugged)
	{
		if (device != plugged || devices[device] == null)
			return 1;
		log("VM: device " + device + " plugged out image " + devices[device]);
		devices[device] = null;
		return 0;
	}
}
