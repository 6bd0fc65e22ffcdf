/*
 * Listens on a Unix domain socket file derived from a process id and hands every ExpMessage it
 * decodes to one listener, in arrival order. The constructor binds the socket; once started, the
 * thread accepts one connection at a time and reads length-prefixed frames from it until the
 * writer closes it, then accepts the next. Close ends the accept loop and removes the file.
 */
package Experience.Lib.Messages.IPCNativeInterface;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpListener;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.Message;
import Experience.Lib.Util.O;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * La pipe di questa applicazione: ogni ExpMessage che arriva va al listener, nell'ordine
 * di arrivo; una connessione alla volta, letta fino alla sua chiusura.
 */
public class IPCServer extends Thread
{
	private File m_oFile;
	private ExpListener m_oListener;
	private ServerSocketChannel m_oServer;

	public IPCServer(String sProcId, ExpListener oListener) throws ExpException
	{
		m_oFile = IPCFactory.GetPipeFile(sProcId);
		m_oListener = oListener;
		m_oFile.getParentFile().mkdirs();
		// A socket file left by an earlier run would make bind fail, so it is removed first.
		m_oFile.delete();
		try
		{
			m_oServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			m_oServer.bind(UnixDomainSocketAddress.of(m_oFile.toPath()));
		}
		catch (IOException e)
		{
			throw new ExpException("Impossibile aprire la pipe " + m_oFile + ": " + e.getMessage());
		}
		// A daemon thread, so an idle accept does not keep the JVM running; the caller still has
		// to call start.
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				// accept blocks here; when Close closes the channel it throws, which ends the
				// thread.
				Read(m_oServer.accept());
			}
			catch (IOException e)
			{
				return; // pipe chiusa
			}
		}
	}

	private void Read(SocketChannel oChannel)
	{
		try (DataInputStream oIn = new DataInputStream(Channels.newInputStream(oChannel)))
		{
			while (true)
			{
				// Each frame is a 4-byte big-endian length followed by that many bytes of a
				// serialized Message. At end of stream readInt throws EOFException, and that
				// connection is done.
				byte[] ab = new byte[oIn.readInt()];
				oIn.readFully(ab);
				try
				{
					Message msg = Message.Deserialize(ByteBuffer.wrap(ab));
					// Messages of other protocols are decoded and dropped. A failure in decoding
					// or in the listener is logged, and the next frame is read.
					if (msg instanceof ExpMessage)
						m_oListener.ProcExpMessage((ExpMessage) msg);
				}
				catch (Exception e)
				{
					O.log("Messaggio dalla pipe non gestito", e);
				}
			}
		}
		catch (IOException e)
		{
			// connessione chiusa da chi scrive
		}
	}

	public void Close()
	{
		try
		{
			m_oServer.close();
		}
		catch (IOException e)
		{
			O.log(e);
		}
		m_oFile.delete();
	}
}
