package Experience.Lib.Messages.IPCNativeInterface;

import java.io.File;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Scrive messaggi sulla pipe di un'altra applicazione: lunghezza (int) e poi i byte.
 */
public class IPCClient
{
	private File m_oFile;
	private SocketChannel m_oChannel;

	IPCClient(File oFile)
	{
		m_oFile = oFile;
	}

	/**
	 * true se la pipe accetta la connessione.
	 */
	public boolean Connect()
	{
		if (m_oChannel != null)
			return true;
		try
		{
			m_oChannel = SocketChannel.open(UnixDomainSocketAddress.of(m_oFile.toPath()));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * false se la pipe non si raggiunge.
	 */
	public boolean Send(byte[] ab, int iLength)
	{
		if (!Connect())
			return false;
		ByteBuffer oBuffer = ByteBuffer.allocate(4 + iLength);
		oBuffer.putInt(iLength).put(ab, 0, iLength).flip();
		try
		{
			while (oBuffer.hasRemaining())
				m_oChannel.write(oBuffer);
			return true;
		}
		catch (IOException e)
		{
			Disconnect();
			return false;
		}
	}

	public void Disconnect()
	{
		try
		{
			if (m_oChannel != null)
				m_oChannel.close();
		}
		catch (IOException e)
		{
		}
		m_oChannel = null;
	}
}
