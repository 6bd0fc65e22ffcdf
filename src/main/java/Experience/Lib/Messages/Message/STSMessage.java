/*
 * Protocol 2 message carrying a list of service table rows. On the wire it is a 4-byte row count,
 * then each row in its own layout.
 */
package Experience.Lib.Messages.Message;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Services.ServiceTableEntry;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Messaggio della tabella globale dei servizi: righe della tabella. Sul filo il numero di
 * righe, poi ogni riga.
 */
public class STSMessage extends Message
{
	private Vector<ServiceTableEntry> m_rows = new Vector<ServiceTableEntry>();

	public STSMessage(int id)
	{
		super(2, id);
	}

	public void AddRow(ServiceTableEntry row)
	{
		m_rows.add(row);
	}

	public void Clear()
	{
		m_rows.clear();
	}

	public Vector<ServiceTableEntry> getRows()
	{
		// The live vector is returned, so changes made by the caller show up in the next
		// serialization.
		return m_rows;
	}

	protected int GetFieldsSize()
	{
		// Example: two rows of 21 bytes each give 4 + 42 = 46.
		int iSize = 4;
		for (ServiceTableEntry row : m_rows)
			iSize += row.getSize();
		return iSize;
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		oBuffer.putInt(m_rows.size());
		for (ServiceTableEntry row : m_rows)
			oBuffer.put(row.toByteBuffer().array());
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		// Rows are appended to whatever the list already holds; a count of 0 or less reads none.
		for (int i = oBuffer.getInt(); i > 0; i--)
		{
			ServiceTableEntry row = new ServiceTableEntry();
			row.fromByteBuffer(oBuffer);
			m_rows.add(row);
		}
	}
}
