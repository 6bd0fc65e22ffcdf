/*
 * Adds a third application reference after the sender and destination. Size, write and read each
 * handle it in the same position, so the layout stays symmetric.
 */
package Experience.Lib.Messages.Message;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;

import java.nio.ByteBuffer;

/**
 * Messaggio tra applicazioni con il riferimento (anche null) di un'applicazione.
 */
public class ExpMessageWithApplicationRef extends ExpMessage
{
	private ExpApplicationRef m_ref;

	public ExpMessageWithApplicationRef(int id, ExpApplicationRef sender, ExpApplicationRef destination, ExpApplicationRef ref)
	{
		super(id, sender, destination);
		m_ref = ref;
	}

	public ExpApplicationRef GetApplicationRef()
	{
		return m_ref;
	}

	protected int GetFieldsSize()
	{
		// A null reference still costs 8 bytes, two null string lengths, and it reads back as
		// null.
		return super.GetFieldsSize() + GetRefSize(m_ref);
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		super.WriteFields(oBuffer);
		WriteRef(oBuffer, m_ref);
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		super.ReadFields(oBuffer);
		m_ref = ReadRef(oBuffer);
	}
}
