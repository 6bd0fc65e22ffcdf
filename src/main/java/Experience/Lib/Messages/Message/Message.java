/*
 * Base of all message kinds and their binary codec. toByteBuffer writes protocol and id as
 * big-endian ints, then lets the subclass write its fields into a buffer sized by GetFieldsSize.
 * Deserialize reads the same header, picks an empty instance by protocol, restores protocol and id
 * on it, and lets that instance read its own fields. Each subclass must keep GetFieldsSize,
 * WriteFields and ReadFields in step. The reference helpers give every kind one shared layout for
 * ExpApplicationRef.
 */
package Experience.Lib.Messages.Message;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * Messaggio di Experience. Sul filo: protocollo, id del messaggio, poi i campi della classe.
 */
public abstract class Message
{
	private int m_iProtocol;
	private int m_iMessageId;

	protected Message(int iProtocol, int iMessageId)
	{
		m_iProtocol = iProtocol;
		m_iMessageId = iMessageId;
	}

	public int getProtocol()
	{
		return m_iProtocol;
	}

	public int GetMessageId()
	{
		return m_iMessageId;
	}

	protected abstract int GetFieldsSize();

	protected abstract void WriteFields(ByteBuffer oBuffer) throws ExpException;

	protected abstract void ReadFields(ByteBuffer oBuffer) throws ExpException;

	/**
	 * Il messaggio serializzato, in un buffer grande esattamente quanto il messaggio.
	 */
	public ByteBuffer toByteBuffer() throws ExpException
	{
		// The position is left at the end, not flipped, so callers take array() or flip before
		// reading. Example: an ExpMessage with null sender and destination is 8 + 4 + 8 + 8 = 28
		// bytes.
		ByteBuffer oBuffer = ByteBuffer.allocate(8 + GetFieldsSize());
		oBuffer.putInt(m_iProtocol);
		oBuffer.putInt(m_iMessageId);
		WriteFields(oBuffer);
		return oBuffer;
	}

	/**
	 * Ricostruisce il messaggio, della sua classe, dal buffer.
	 */
	public static Message Deserialize(ByteBuffer oBuffer) throws ExpException
	{
		try
		{
			int iProtocol = oBuffer.getInt();
			int iId = oBuffer.getInt();
			Message msg;
			switch (iProtocol)
			{
				case 1:
					// For protocol 1 the next int is the kind code that ExpMessage.WriteFields
					// writes first, so ExpMessage.ReadFields starts after it. A code outside the
					// kinds list fails here with an index error.
					msg = ExpMessage.NewByKind(oBuffer.getInt());
					break;
				case 2:
					msg = new STSMessage(iId);
					break;
				case 3:
					msg = new SDSMessage(iId, null, null);
					break;
				case 4:
					msg = new NDSMessage();
					break;
				case 5:
					msg = new SysMessage();
					break;
				default:
					throw new ExpException("Protocollo sconosciuto: " + iProtocol);
			}
			// Set after construction because the empty instances carry placeholder ids.
			msg.m_iProtocol = iProtocol;
			msg.m_iMessageId = iId;
			msg.ReadFields(oBuffer);
			return msg;
		}
		catch (RuntimeException e)
		{
			throw new ExpException("Messaggio non valido: " + e);
		}
	}

	// un riferimento viaggia come le sue due stringhe; null come due stringhe null
	protected static int GetRefSize(ExpApplicationRef oRef)
	{
		// A null reference takes 8 bytes: two 4-byte lengths of -1.
		return oRef == null ? 8 : ByteBufferManager.GetStringSize(oRef.m_machine) + ByteBufferManager.GetStringSize(oRef.m_procId);
	}

	protected static void WriteRef(ByteBuffer oBuffer, ExpApplicationRef oRef)
	{
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, oRef == null ? null : oRef.m_machine);
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, oRef == null ? null : oRef.m_procId);
	}

	protected static ExpApplicationRef ReadRef(ByteBuffer oBuffer) throws ExpException
	{
		String sMachine = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
		String sProcId = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
		// A reference whose two strings are both null therefore reads back as null.
		return sMachine == null && sProcId == null ? null : new ExpApplicationRef(sMachine, sProcId);
	}
}
