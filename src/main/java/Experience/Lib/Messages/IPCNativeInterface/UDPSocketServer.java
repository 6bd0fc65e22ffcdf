/*
 * Receives UDP datagrams on a port on all local addresses and queues a copy of each for another
 * thread to take. Close ends the receive loop.
 */
package Experience.Lib.Messages.IPCNativeInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Riceve i datagrammi UDP sulla porta data (tutti gli indirizzi) e li mette in coda.
 */
public class UDPSocketServer extends Thread
{
	/**
	 * Largest UDP payload over IPv4.
	 */
	private static final int MAX_PACKET = 65507;

	private LinkedBlockingQueue<DatagramPacket> m_queue;
	private DatagramSocket m_oSocket;

	public UDPSocketServer(LinkedBlockingQueue<DatagramPacket> queue, int iPort) throws SocketException
	{
		m_queue = queue;
		m_oSocket = new DatagramSocket(iPort);
		setDaemon(true);
	}

	public int getMaxPacketDimension()
	{
		return MAX_PACKET;
	}

	public void run()
	{
		byte[] ab = new byte[MAX_PACKET];
		try
		{
			while (true)
			{
				// A new packet is built each time because receive shrinks the packet's length to
				// the datagram just read.
				DatagramPacket oPacket = new DatagramPacket(ab, ab.length);
				m_oSocket.receive(oPacket);
				// The receive buffer is reused, so the queued packet gets its own copy trimmed to
				// the received length. put blocks while a bounded queue is full.
				m_queue.put(new DatagramPacket(Arrays.copyOf(ab, oPacket.getLength()), oPacket.getLength(), oPacket.getSocketAddress()));
			}
		}
		catch (IOException | InterruptedException e)
		{
			// socket chiuso
		}
	}

	public void Close()
	{
		m_oSocket.close();
	}
}
