package Experience.Lib;

import Experience.Lib.Exceptions.ExpException;

import java.util.Vector;

/**
 * Sequenza ordinata di sezioni dati: si scrivono con AddSection e si rileggono nello stesso ordine.
 */
public class CSorgente
{
	Vector<CDataSection> m_sections = new Vector<CDataSection>();
	private int m_iNext = 0;

	public void AddSection(CDataSection oSection)
	{
		m_sections.add(oSection);
	}

	public CDataSection NextDataSection() throws ExpException
	{
		if (m_iNext >= m_sections.size())
			throw new ExpException("CSorgente.NextDataSection: nessuna sezione rimasta");
		return m_sections.get(m_iNext++);
	}
}
