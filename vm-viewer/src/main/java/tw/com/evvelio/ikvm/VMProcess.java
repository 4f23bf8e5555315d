/*
 * Launches a separate viewer JVM for one virtual media slot. The slot's settings go to it as
 * arguments and the credentials go to its standard input, and the child's stdout and stderr are
 * relayed to VMLogger on daemon threads. Once connect is handed a socket, a daemon thread reads
 * one byte at a time as a plug state, logs it and forwards it to the listener. plugIn, plugOut and
 * terminate each send one command byte back over that socket. terminate waits on a latch that
 * connect releases, so it does not run ahead of the socket unless the child has already exited.
 */
package tw.com.evvelio.ikvm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.evvelio.vstorage.VirtualStorage;

public class VMProcess
{
	/**
	 * Command bytes written to the socket; OutputStream.write keeps only the low eight bits, so
	 * -2, -3 and -4 go out as 0xFE, 0xFD and 0xFC.
	 */
	public static final byte VM_PLUG_IN               = -2;
	public static final byte VM_PLUG_OUT              = -3;
	public static final byte VM_TERMINATE             = -4;
	private static final boolean DEBUG_VM             = false;
	private VMConfig mConfig                          = null;
	private VMOnStateChangeListener mListener         = null;
	private Process mProcess                          = null;
	private Socket mVS                                = null;
	private InputStream mInput                        = null;
	private OutputStream mOutput                      = null;
	/**
	 * Released once by connect; terminate polls it so it can still send VM_TERMINATE on a socket
	 * that connect sets up later.
	 */
	private CountDownLatch mLatch                     = new CountDownLatch(1);

	public VMProcess(int handle, VMConfig config, VMOnStateChangeListener listener)
	{
		mConfig = config;
		mListener = listener;

		try
		{
			String pwd = System.getProperty("user.dir");
			// The jar name is resolved against the working directory the child inherits, and that
			// same directory is the library path; slots 4 to 11 carry handle, index, IP, port,
			// encryption, file path, update timing and the RW flag in that fixed order.
			String[] options = new String[12];

			options[0] = "java";
			options[1] = "-Djava.library.path=" + pwd;
			options[2] = "-jar";
			options[3] = "VMViewer.jar";
			options[4] = "" + handle;
			options[5] = "" + mConfig.getIndex();
			options[6] = mConfig.getIP();
			options[7] = Integer.toString(mConfig.getPort());
			options[8] = Integer.toString(mConfig.getEncrypt());
			options[9] = mConfig.getFilePath();
			options[10] = Integer.toString(mConfig.getUpdateTiming()); // append update timing
			options[11] = Boolean.toString(mConfig.getIsRW());         // append RW flag
			
			mProcess = Runtime.getRuntime().exec(options);
			// The user name and password go to its standard input, as every local user can read a command line.
			Writer credentials = new OutputStreamWriter(mProcess.getOutputStream());
			credentials.write(mConfig.getUsername() + "\n" + mConfig.getPassword() + "\n");
			// Closing the writer closes the child's standard input, so the child sees end of input
			// right after the password line.
			credentials.close();
		}
		catch (IOException e)
		{
			// If exec fails, mProcess stays null, no output threads start, and terminate later
			// skips waiting for the process.
			VMLogger.print(mConfig.getIndex(), "Fail to create virtual media process", e);
		}

		if (mProcess != null)
			dumpVMProcess(mProcess);
	}

	public void connect(Socket vs)
	{
		mVS = vs;

		try {
			mInput = mVS.getInputStream();
			mOutput = mVS.getOutputStream();
		} catch (IOException e) {
			mInput = null;
			mOutput = null;
		}

		Thread connectThread = new Thread() {
			public void run() {
				if (mInput == null)
					return;

				int plugState;

				try
				{
					// Each read waits at most 10 seconds until a state that clears the timeout
					// arrives; PLUG_OUT and START_TO_PLUG_IN leave it set, so silence after them
					// still ends as a connection error.
					mVS.setSoTimeout(10000);

					// read returns one state byte as 0 to 255, or -1 when the peer closes the
					// stream, which ends the thread quietly.
					while((plugState = mInput.read()) != -1)
					{
						if (plugState == VirtualStorage.VS_STATE_PLUG_IN)
						{
							mVS.setSoTimeout(0);

							VMLogger.print(mConfig.getIndex(), "Image [" + mConfig.getFilePath() + "] is plugged in");
						}
						else if (plugState == VirtualStorage.VS_STATE_PLUG_OUT)
						{
							VMLogger.print(mConfig.getIndex(), "No image is plugged in");
						}
						else if (plugState == VirtualStorage.VS_STATE_CONNECTION_ERROR)
						{
							mVS.setSoTimeout(0);

							VMLogger.print(mConfig.getIndex(), "Fail to connect to BMC");
						}
						else if (plugState == VirtualStorage.VS_STATE_NO_EMPTY_DEVICE)
						{
							mVS.setSoTimeout(0);

							VMLogger.print(mConfig.getIndex(), "No empty device for plugging in the image");
						}
						else if (plugState == VirtualStorage.VS_STATE_START_TO_PLUG_IN)
						{
							VMLogger.print(mConfig.getIndex(), "Start to plug in image [" + mConfig.getFilePath() + "]");
						}

						// Every byte read reaches the listener, including values that match none
						// of the states above.
						mListener.onStateChange(mConfig.getIndex(), plugState);
					}
				}
				catch (SocketTimeoutException e)
				{
					VMLogger.print(mConfig.getIndex(), "Fail to connect to BMC");
					// A timeout is reported as a connection error and ends the thread, since the
					// loop is left.
					mListener.onStateChange(mConfig.getIndex(), VirtualStorage.VS_STATE_CONNECTION_ERROR);
				}
				catch (IOException e)
				{
					
				}
			}
		};
		// Daemon, so a reader blocked on the socket never keeps the JVM alive.
		connectThread.setDaemon(true);
		connectThread.start();

		// Counted down even when the streams could not be obtained, so terminate is not left
		// polling after connect has run.
		mLatch.countDown();
	}

	public void plugIn()
	{
		VMLogger.print(mConfig.getIndex(), "Plug in virtual media");

		try
		{
			// Before connect, or after terminate, mOutput is null and the resulting
			// NullPointerException is only logged.
			mOutput.write(VM_PLUG_IN);
			mOutput.flush();
		}
		catch (Exception e)
		{
			VMLogger.print(mConfig.getIndex(), "Fail to plug in virtual media", e);
		}
	}

	public void plugOut()
	{
		VMLogger.print(mConfig.getIndex(), "Plug out virtual media");

		try
		{
			mOutput.write(VM_PLUG_OUT);
			mOutput.flush();
		}
		catch (Exception e)
		{
			VMLogger.print(mConfig.getIndex(), "Fail to plug out virtual media", e);
		}
	}

	public void terminate()
	{
		// An interrupt during the wait is swallowed, and shutdown goes on with whatever connect
		// has set by then.
		try
		{
			// Waits for connect only while the process runs: one that has ended never connects back.
			while (mLatch.getCount() > 0 && mProcess != null && mProcess.isAlive())
				mLatch.await(100, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			// mLatch is counted down in connect
		}

		try
		{
			if (mOutput != null)
			{
				mOutput.write(VM_TERMINATE);
				mOutput.flush();
			}
		}
		catch (Exception e)
		{

		}
		// Cleared so that later plugIn or plugOut calls fail and are logged rather than writing to
		// a closed socket.
		mOutput = null;

		try
		{
			if (mVS != null)
			{
				// Closing the socket also makes the reader thread's blocked read throw, and that
				// thread then ends through its IOException handler.
				mVS.close();
				mVS = null;
			}
		}
		catch (Exception e)
		{
			
		}

		try
		{
			if (mProcess != null)
			{
				// Blocks with no time limit until the child exits; the process reference is
				// cleared only after it has.
				mProcess.waitFor();
				mProcess = null;

				VMLogger.print(mConfig.getIndex(), "Virtual media process is terminated");
			}
		}
		catch (Exception e)
		{
	
		}
	}

	/**
	 * Starts one daemon reader per output stream of the child, each logging lines under this
	 * slot's index until end of stream; they are never joined and simply end when the child's
	 * streams close.
	 */
	private void dumpVMProcess(final Process process)
	{
		Thread stdoutThread = new Thread() {
			public void run()
			{
				InputStream input = null;
				BufferedReader stream = null;
	
				try
				{
					input = process.getInputStream();
					stream = new BufferedReader(new InputStreamReader(input));
		            
					String line = null;
					// relay the child's stdout, which also keeps it from blocking
					while ((line = stream.readLine()) != null)
					{
						VMLogger.print(mConfig.getIndex(), line);
					}
				}
				catch (IOException e)
				{
					VMLogger.print(mConfig.getIndex(), "Fail to read VM stdout", e);
				}
				finally
				{
					try
					{
						if (stream != null)
							stream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					try
					{
						if (input != null)
							input.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		stdoutThread.setDaemon(true);
		stdoutThread.start();
		

		Thread stderrThread = new Thread() {
			public void run()
			{
				InputStream error = process.getErrorStream();
				// If the error stream is null, the loop ends at once and nothing is logged.
				BufferedReader stream = (error != null) ? new BufferedReader(new InputStreamReader(error)) : null;

				try
				{
					String line = null;
					// relay the child's stderr, which also keeps it from blocking
					while ((line = (stream != null ? stream.readLine() : null)) != null)
					{
						VMLogger.print(mConfig.getIndex(), line);
					}
				}
				catch (IOException e)
				{
					VMLogger.print(mConfig.getIndex(), "Fail to read VM stderr", e);
				}
				finally
				{
					try
					{
						if (stream != null)
							stream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					try
					{
						if (error != null)
							error.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		stderrThread.setDaemon(true);
		stderrThread.start();
	}
}
