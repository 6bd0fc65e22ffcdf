/*
 * Name-service message with protocol 4. Its fields are the sender's 4 raw IP bytes followed by one
 * string. The package-private constructor only gives Message.Deserialize an empty instance, whose
 * id is then overwritten.
 */
package Experience.Lib.Messages.Message;

import Experience.Lib.API.NDSMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * Messaggio del servizio dei nomi: l'indirizzo di chi scrive (4 byte) e un nome di macchina.
 */
public class NDSMessage extends Message
{
	private IPAddress m_senderIP;
	private String m_sName;

	public NDSMessage(NDSMessageId eId, IPAddress senderIP, String sName)
	{
		super(4, eId.GetId());
		m_senderIP = senderIP;
		m_sName = sName;
	}

	// per la deserializzazione
	NDSMessage()
	{
		super(4, 0);
	}

	public IPAddress getSenderIP()
	{
		return m_senderIP;
	}

	public String getName()
	{
		return m_sName;
	}

	protected int GetFieldsSize()
	{
		// 4 bytes for the IP, with no length prefix in front of them.
		return 4 + ByteBufferManager.GetStringSize(m_sName);
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		// Writing requires m_senderIP to be set.
		oBuffer.put(m_senderIP.getIP());
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_sName);
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		byte[] abIP = new byte[4];
		oBuffer.get(abIP);
		m_senderIP = new IPAddress(abIP);
		m_sName = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
	}
}
