/*
 * UDP transport for MessageRouter. The constructor starts a UDPSocketServer that puts received
 * packets into a blocking queue. Wait takes packets from that queue with a timeout and
 * deserializes only those whose sender shares the first three address bytes with this machine.
 * SendLocal passes a serialized message to the destination process through an IPC client.
 * SendRemote sends it as one datagram to the destination at the same port the server listens on.
 * Both reject messages larger than the server's maximum packet size.
 */
package Experience.Bin.Experience.MessageRouter;

import Experience.Lib.API.CProcesses;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.IPCNativeInterface.IPCClient;
import Experience.Lib.Messages.IPCNativeInterface.IPCFactory;
import Experience.Lib.Messages.IPCNativeInterface.UDPSocketServer;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Messages.Message.Message;
import Experience.Lib.Util.O;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RouterIPC {
	private long m_timeout;
	private int m_port;
	private LinkedBlockingQueue<DatagramPacket> m_receivedMessages;
	private UDPSocketServer m_server;

	/**
	 * timeout is in milliseconds, as Wait passes it to poll with TimeUnit.MILLISECONDS.
	 */
	public RouterIPC(int timeout, int port) throws ExpException {
		try {
			m_timeout = timeout;
			m_port = port;
			m_receivedMessages = new LinkedBlockingQueue<DatagramPacket>();
			
			O.log("Starting socket server on port " + m_port);
			m_server = new UDPSocketServer(m_receivedMessages, m_port);
			m_server.start();
		} catch (Exception ex) {
			O.log("Errore in RouterIPC");
			ex.printStackTrace();
			// Any failure while starting the server becomes an ExpException that names the port.
			throw new ExpException("Impossibile aprire la porta " + m_port + ": " + ex.getMessage());
		}
	}

	public void Close() {
		m_server.Close();
	}

	public int SendLocal(ExpMessage msg) throws ExpException {
		// ret is never changed, so success always returns 0 and failure is reported by throwing.
		int ret = 0;

		// The IPC client is chosen by the destination process id of the message.
		IPCClient pipe = IPCFactory.NewIPCClient(msg.GetDestination().m_procId);
		try {
			ByteBuffer buffer = msg.toByteBuffer();
			// rewind sets the position to 0, so remaining() is the serialized length up to the
			// buffer's limit.
			buffer.rewind();

			if (buffer.remaining() > m_server.getMaxPacketDimension()) {
				throw new ExpException("ERRORE FATALE: serializzazione messaggio eccede la dimensione del pacchetto UDP");
			}
			
			// Sends the first remaining() bytes of the backing array, which requires an
			// array-backed buffer.
			if (pipe.Send(buffer.array(), buffer.remaining()) == false) {
				throw new ExpException("INVIO FALLITO");
			}

			pipe.Disconnect();
		} catch (ExpException ex) {
			// The pipe is disconnected on the ExpException path too, before the exception is
			// rethrown.
			pipe.Disconnect();
			throw ex;
		}
		
		return ret;
	}

	public int SendRemote(Message msg, IPAddress destination) throws ExpException {
		try {
			ByteBuffer buffer = msg.toByteBuffer();
			buffer.rewind();

			if (buffer.remaining() > m_server.getMaxPacketDimension()) {
				throw new ExpException("ERRORE FATALE: serializzazione messaggio eccede la dimensione del pacchetto UDP");
			}
			
			// The destination port is this router's own listening port, so every router in the
			// network must use the same port.
			DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.remaining(), destination.getInetAddress(), m_port);
			// A fresh socket on a free local port is used for each send and closed by
			// try-with-resources.
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.send(packet);
			}
		} catch (UnknownHostException e) {
			throw new ExpException("Host sconosciuto: " + e.getMessage());
		} catch (SocketException e) {
			throw new ExpException("Eccezione del socket: " + e.getMessage());
		} catch (IOException e) {
			throw new ExpException("Eccezione I/O: " + e.getMessage());
		} 
		
		return 0;
	}

	public Message Wait() throws ExpException {
		Message ret = null;

		try {
			DatagramPacket packet = m_receivedMessages.poll(m_timeout, TimeUnit.MILLISECONDS);
			// poll returns null once the timeout passes, and Wait returns null so the caller can
			// check whether it was closed.
			if (packet == null) {
				return ret;
			}
			InetAddress oAddr = packet.getAddress();
			byte ab[] = oAddr.getAddress();
			byte abMine[] = CProcesses.NetAdress.getIP();
			
			if (ab[0] == abMine[0] &&
				ab[1] == abMine[1] && 
				ab[2] == abMine[2]) {
				// The wrap uses offset and length because the packet's data array can be larger
				// than the bytes actually received.
				ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
				ret = Message.Deserialize(buffer);				
			} else {
				O.log("Ricevuto messaggio esterno alla mia rete: " + oAddr.getHostAddress());
				ret = null;
			}
		} catch (InterruptedException e) {
			// An interrupt during poll is converted into an ExpException, which MessageRouter.run
			// catches before it loops again.
			throw new ExpException("Errore nella ricezione: " + e.getMessage());
		}

		return ret;
	}
}
