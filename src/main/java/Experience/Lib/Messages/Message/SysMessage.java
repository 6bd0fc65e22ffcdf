/*
 * System message with protocol 5 and one string. Its id is the ordinal of a SysMessageId, so the
 * value depends on the declaration order of that enum.
 */
package Experience.Lib.Messages.Message;

import Experience.Lib.API.SysMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * Messaggio di sistema: il suo id e' la posizione in SysMessageId, con un testo.
 */
public class SysMessage extends Message
{
	private String m_sData;

	public SysMessage(SysMessageId eId, String sData)
	{
		super(5, eId.ordinal());
		m_sData = sData;
	}

	// per la deserializzazione
	SysMessage()
	{
		// Id 0 is only a placeholder until Message.Deserialize sets the one read from the wire.
		super(5, 0);
	}

	public String GetData()
	{
		return m_sData;
	}

	protected int GetFieldsSize()
	{
		// Null data costs 4 bytes.
		return ByteBufferManager.GetStringSize(m_sData);
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_sData);
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		m_sData = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
	}
}
