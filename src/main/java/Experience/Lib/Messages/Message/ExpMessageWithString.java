/*
 * Carries one string, possibly null, after the base ExpMessage fields, using the length-prefixed
 * string layout of ByteBufferManager.
 */
package Experience.Lib.Messages.Message;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * Messaggio tra applicazioni con una stringa (anche null).
 */
public class ExpMessageWithString extends ExpMessage
{
	private String m_sString;

	public ExpMessageWithString(int id, ExpApplicationRef sender, ExpApplicationRef destination, String sString)
	{
		super(id, sender, destination);
		m_sString = sString;
	}

	public String GetString()
	{
		return m_sString;
	}

	protected int GetFieldsSize()
	{
		// Example: "ok" adds 4 + 2 = 6 bytes; null adds only the 4-byte length of -1.
		return super.GetFieldsSize() + ByteBufferManager.GetStringSize(m_sString);
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		super.WriteFields(oBuffer);
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_sString);
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		super.ReadFields(oBuffer);
		m_sString = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
	}
}
