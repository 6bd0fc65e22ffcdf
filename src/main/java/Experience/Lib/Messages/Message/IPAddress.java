/*
 * Holds an IPv4 address as four bytes, built either from dotted text or from raw bytes. Arrays are
 * copied on the way in and on the way out, so the stored array can't be changed from outside.
 * Equality and hash both use the byte contents.
 */
package Experience.Lib.Messages.Message;

import Experience.Lib.Exceptions.ExpException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Indirizzo IPv4 di una macchina, 4 byte.
 */
public class IPAddress
{
	private byte[] m_abIP = new byte[4];

	/**
	 * Dal testo puntato, es. "192.168.0.1".
	 */
	public IPAddress(String sIP) throws ExpException
	{
		// The -1 limit keeps trailing empty parts. "1.2.3.4." yields five parts and is rejected; a
		// plain split would drop the empty tail and accept it.
		String[] asParts = sIP.split("\\.", -1);
		if (asParts.length != 4)
			throw new ExpException("Indirizzo IP non valido: " + sIP);
		for (int i = 0; i < 4; i++)
		{
			try
			{
				int iPart = Integer.parseInt(asParts[i]);
				if (iPart < 0 || iPart > 255)
					throw new NumberFormatException();
				// Values from 128 to 255 are stored as negative bytes, for example 200 becomes
				// -56; toString masks them back.
				m_abIP[i] = (byte) iPart;
			}
			catch (NumberFormatException e)
			{
				throw new ExpException("Indirizzo IP non valido: " + sIP);
			}
		}
	}

	public IPAddress(byte[] abIP)
	{
		m_abIP = abIP.clone();
	}

	public byte[] getIP()
	{
		return m_abIP.clone();
	}

	public InetAddress getInetAddress() throws UnknownHostException
	{
		// getByAddress accepts 4 or 16 bytes and throws on any other length.
		return InetAddress.getByAddress(m_abIP);
	}

	public boolean equals(Object o)
	{
		return o instanceof IPAddress && Arrays.equals(m_abIP, ((IPAddress) o).m_abIP);
	}

	public int hashCode()
	{
		return Arrays.hashCode(m_abIP);
	}

	public String toString()
	{
		return (m_abIP[0] & 0xff) + "." + (m_abIP[1] & 0xff) + "." + (m_abIP[2] & 0xff) + "." + (m_abIP[3] & 0xff);
	}
}
