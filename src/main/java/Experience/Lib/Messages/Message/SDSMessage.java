/*
 * Service discovery message with protocol 3, holding a requester reference and a service id.
 * Unlike ExpMessage it writes no kind code, so its fields start right after the 8-byte header.
 */
package Experience.Lib.Messages.Message;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * Messaggio di scoperta dei servizi: chi chiede e quale servizio.
 */
public class SDSMessage extends Message
{
	private ExpApplicationRef m_sender;
	private String m_sServiceId;

	public SDSMessage(int id, ExpApplicationRef sender, String sServiceId)
	{
		super(3, id);
		m_sender = sender;
		m_sServiceId = sServiceId;
	}

	public ExpApplicationRef GetSender()
	{
		return m_sender;
	}

	public String getServiceId()
	{
		return m_sServiceId;
	}

	protected int GetFieldsSize()
	{
		// Example: a null sender with "Log" gives 8 + 7 = 15 bytes of fields.
		return GetRefSize(m_sender) + ByteBufferManager.GetStringSize(m_sServiceId);
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		WriteRef(oBuffer, m_sender);
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_sServiceId);
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		m_sender = ReadRef(oBuffer);
		m_sServiceId = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
	}
}
