/*
 * Carries one int after the base ExpMessage fields, written as 4 big-endian bytes.
 */
package Experience.Lib.Messages.Message;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;

import java.nio.ByteBuffer;

/**
 * Messaggio tra applicazioni con un intero.
 */
public class ExpMessageWithInt extends ExpMessage
{
	private int m_iValue;

	public ExpMessageWithInt(int id, ExpApplicationRef sender, ExpApplicationRef destination, int iValue)
	{
		super(id, sender, destination);
		m_iValue = iValue;
	}

	public int GetInt()
	{
		return m_iValue;
	}

	protected int GetFieldsSize()
	{
		return super.GetFieldsSize() + 4;
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		super.WriteFields(oBuffer);
		// Written last, so ReadFields must read it after the base fields, in the same order.
		oBuffer.putInt(m_iValue);
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		super.ReadFields(oBuffer);
		m_iValue = oBuffer.getInt();
	}
}
