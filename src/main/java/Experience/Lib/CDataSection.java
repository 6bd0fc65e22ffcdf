package Experience.Lib;

import Experience.Corba.StructuresDefinition.CGUID;

/**
 * Sezione dati di una sorgente: il GUID del tipo e i byte del contenuto.
 */
public class CDataSection
{
	public CGUID m_GUID;
	private byte[] m_abBuffer;

	public CDataSection(CGUID oGUID, byte[] abBuffer)
	{
		m_GUID = oGUID;
		m_abBuffer = abBuffer;
	}

	public byte[] GetBuffer()
	{
		return m_abBuffer;
	}
}
