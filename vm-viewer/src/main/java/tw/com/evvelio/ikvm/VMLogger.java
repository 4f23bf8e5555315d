package tw.com.evvelio.ikvm;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Log of the virtual media programs: print() goes to standard output and to the log file, debug()
 * to the log file only. With the prefix on, a line with an index starts with "[VM index] ".
 */
public class VMLogger
{
	/**
	 * One setting for the whole JVM. The virtual media process turns it off, since VMProcess
	 * relays that output with its own "[VM n] " prefix.
	 */
	private static boolean sPrintPrefix = true;
	private static PrintWriter sLogFile = null;

	public static void setPrintPrefix(boolean printPrefix)
	{
		sPrintPrefix = printPrefix;
	}

	/**
	 * Closes any earlier file first, so only one is open. Appends to an existing file and flushes
	 * on every println. If opening fails, lines go to standard output only until a later call
	 * succeeds.
	 */
	public static synchronized void setLogFile(String path)
	{
		finish();
		try
		{
			sLogFile = new PrintWriter(new FileWriter(path, true), true);
		}
		catch (IOException e)
		{
			System.err.println("VMLogger: cannot open " + path + ": " + e);
		}
	}

	public static void print(String message)
	{
		write(true, message);
	}

	public static void print(int index, String message)
	{
		write(true, prefix(index) + message);
	}

	public static void print(int index, String message, Throwable throwable)
	{
		write(true, prefix(index) + message + ": " + throwable);
	}

	public static void debug(String message)
	{
		write(false, message);
	}

	public static void debug(int index, String message)
	{
		write(false, prefix(index) + message);
	}

	public static void debug(int index, String message, Throwable throwable)
	{
		write(false, prefix(index) + message + ": " + throwable);
	}

	/**
	 * A second call does nothing. Lines written afterwards go to standard output only.
	 */
	public static synchronized void finish()
	{
		if (sLogFile != null)
		{
			sLogFile.close();
			sLogFile = null;
		}
	}

	private static String prefix(int index)
	{
		return sPrintPrefix ? "[VM " + index + "] " : "";
	}

	/**
	 * Synchronized with setLogFile and finish, so no line goes to a file while it is being closed
	 * or swapped.
	 */
	private static synchronized void write(boolean toConsole, String line)
	{
		if (toConsole)
		{
			System.out.println(line);
			System.out.flush();
		}
		if (sLogFile != null)
		{
			sLogFile.println(line);
		}
	}
}
