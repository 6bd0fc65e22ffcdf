/*
 * Stores a moment as whole seconds since the epoch in an int. It writes the value to a CSorgente
 * as one CGUID_ExpDate section holding those 4 bytes big-endian, and reads it back with the same
 * checks; it adds no child objects.
 */
package Experience.Data;

import Experience.Lib.CDataSection;
import Experience.Lib.CGuidManager;
import Experience.Lib.CSorgente;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.Codes4CDataSections;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Data in secondi dal 1/1/1970, serializzabile in una sezione CGUID_ExpDate di 4 byte.
 */
public class ExpDate implements IExpSerializable
{
	private int m_iTime;

	public ExpDate()
	{
		this(new Date());
	}

	public ExpDate(Date oDate)
	{
		// Integer division drops the milliseconds, so 1500 ms becomes 1 second.
		m_iTime = (int) (oDate.getTime() / 1000);
	}

	public static ExpDate Now()
	{
		return new ExpDate();
	}

	public int GetTime()
	{
		return m_iTime;
	}

	public Date GetDate()
	{
		// The long literal keeps the multiplication from overflowing int.
		return new Date(m_iTime * 1000L);
	}

	public void FromSorgente(CSorgente oCSorgente) throws ExpException
	{
		CDataSection oSection = oCSorgente.NextDataSection();
		// The next section in order must carry the ExpDate GUID and be exactly 4 bytes.
		if (!CGuidManager.AreEquals(oSection.m_GUID, Codes4CDataSections.CGUID_ExpDate) || oSection.GetBuffer().length != 4)
			throw new ExpException("ExpDate.FromSorgente: sezione non valida");
		m_iTime = ByteBuffer.wrap(oSection.GetBuffer()).getInt();
	}

	public void ToSorgente(CSorgente oCSorgente) throws ExpException
	{
		oCSorgente.AddSection(new CDataSection(Codes4CDataSections.CGUID_ExpDate, ByteBuffer.allocate(4).putInt(m_iTime).array()));
	}

	public void GetTable(CSerializableTable oTable)
	{
	}
}
