/*
 * Serializing writes an object's sections first, then recurses into each object of its table, so a
 * parent's sections come before its children's, depth first; the flat list of sections becomes the
 * bytes of the handle. Deserializing parses the bytes back into sections and replays the same
 * walk, so the reading object's GetTable must yield children that match what was written.
 */
package Experience.Lib;

import Experience.Corba.StructuresDefinition.CGUID;
import Experience.Corba.StructuresDefinition.CSorgenteHandle;
import Experience.Data.CSerializableTable;
import Experience.Data.IExpSerializable;
import Experience.Lib.Exceptions.ExpException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Trasforma un oggetto, e quelli della sua tabella, in un handle e viceversa.
 * Nell'handle ogni sezione e' GUID (16 byte), lunghezza (4 byte) e contenuto.
 */
public class CSorgenteManager
{
	public static CSorgenteHandle Serialize(IExpSerializable oObject) throws ExpException
	{
		CSorgente oSorgente = new CSorgente();
		Write(oObject, oSorgente);
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		for (CDataSection oSection : oSorgente.m_sections)
		{
			byte[] abBuffer = oSection.GetBuffer();
			// The header is 20 bytes: the two GUID longs, then the content length. A 4-byte
			// ExpDate section therefore takes 24 bytes.
			oStream.writeBytes(ByteBuffer.allocate(20).putLong(oSection.m_GUID.m_lMostSig)
				.putLong(oSection.m_GUID.m_lLeastSig).putInt(abBuffer.length).array());
			oStream.writeBytes(abBuffer);
		}
		return new CSorgenteHandle(oStream.toByteArray());
	}

	public static void Deserialize(CSorgenteHandle oHandle, IExpSerializable oObject) throws ExpException
	{
		CSorgente oSorgente = new CSorgente();
		try
		{
			ByteBuffer oBuffer = ByteBuffer.wrap(oHandle.m_abBuffer);
			// Each pass consumes one header and its content. Truncated data raises a runtime
			// underflow, which is turned into ExpException below.
			while (oBuffer.hasRemaining())
			{
				CGUID oGuid = new CGUID(oBuffer.getLong(), oBuffer.getLong());
				byte[] abBuffer = new byte[oBuffer.getInt()];
				oBuffer.get(abBuffer);
				oSorgente.AddSection(new CDataSection(oGuid, abBuffer));
			}
		}
		catch (RuntimeException e)
		{
			throw new ExpException("CSorgenteManager.Deserialize: handle non valido");
		}
		Read(oSorgente, oObject);
	}

	private static void Write(IExpSerializable oObject, CSorgente oSorgente) throws ExpException
	{
		oObject.ToSorgente(oSorgente);
		CSerializableTable oTable = new CSerializableTable();
		oObject.GetTable(oTable);
		for (IExpSerializable oChild : oTable)
			Write(oChild, oSorgente);
	}

	private static void Read(CSorgente oSorgente, IExpSerializable oObject) throws ExpException
	{
		// GetTable is called after FromSorgente, so the table reflects the state just read.
		oObject.FromSorgente(oSorgente);
		CSerializableTable oTable = new CSerializableTable();
		oObject.GetTable(oTable);
		for (IExpSerializable oChild : oTable)
			Read(oSorgente, oChild);
	}
}
