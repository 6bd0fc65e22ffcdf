/*
 * Logs timestamped lines to standard output.
 */
package Experience.Lib.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log su standard output: una riga per messaggio con data e ora.
 */
public class O
{
	private static final SimpleDateFormat m_oFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Synchronized because SimpleDateFormat is not thread-safe, and so that lines from different
	 * threads don't interleave.
	 */
	public static synchronized void log(String sMessage)
	{
		System.out.println(m_oFormat.format(new Date()) + " " + sMessage);
		System.out.flush();
	}

	public static synchronized void log(Throwable oException)
	{
		log(String.valueOf(oException));
		oException.printStackTrace(System.out);
	}

	/**
	 * The lock is reentrant, so the message and its stack trace stay together.
	 */
	public static synchronized void log(String sMessage, Throwable oException)
	{
		log(sMessage);
		log(oException);
	}
}
