/*
 * Holds one log record: application, book, message, level, date and free name/value columns.
 * ToSorgente writes the text fields as length-prefixed strings into a data section tagged
 * CGUID_CLogData, and FromSorgente reads them back in the same order: application, book, message,
 * level as decimal text, then name/value pairs. The date is not in that byte section; GetTable
 * adds it to the caller's table instead.
 */
package Experience.Bin.Experience.BaseServices.Log;

import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Data.CDataAttributes;
import Experience.Data.CSerializableTable;
import Experience.Data.ExpDate;
import Experience.Data.IExpSerializable;
import Experience.Lib.CDataSection;
import Experience.Lib.CGuidManager;
import Experience.Lib.CSorgente;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.ByteBufferManager;
import Experience.Lib.Util.Codes4CDataSections;
import Experience.Lib.Util.Converter;

import java.nio.ByteBuffer;

public class CLogData implements IExpSerializable  {

	public String m_appName;
	public int m_level;
	public String m_message;
	public ExpDate m_date = new ExpDate();
	public CDataAttributes m_columns = new CDataAttributes();
	/**
	 * Kept as "Default" when a record is rebuilt without its book, as GetRecord does.
	 */
	public String m_sBookName = "Default";

	public CLogData() {

	}

	/**
	 * Only the date is checked; the other arguments are stored as given.
	 */
	public CLogData(String appName, int level, ExpDate date, String sBookName) throws IllegalArgumentException {
		if (date == null) {
			throw new IllegalArgumentException("CLogData.CLogData: date == null");
		}
		this.m_appName = appName;
		this.m_level = level;
		this.m_date = date;
		m_sBookName = sBookName;
	}

	/**
	 * 
	 * @param oCSorgente
	 * @throws ExpException 
	 */
	public void FromSorgente(CSorgente oCSorgente) throws ExpException {
		if (oCSorgente == null) {
			throw new IllegalArgumentException("CLogData.FromSorgente: oCSorgente == null");
		}

		// Consumes the next section of the source, which must carry the CLogData tag.
		CDataSection oCDataSection = oCSorgente.NextDataSection();

		// controllo se il GUID e' quello corretto...

		if (!CGuidManager.AreEquals(oCDataSection.m_GUID, Codes4CDataSections.CGUID_CLogData)) {
			throw new ExpException("CLogData.FromSorgente: GUID non valido");
		}

		byte[] abBytes = oCDataSection.GetBuffer();
		int iReadingPosition = 0;
		int iCase = 0;
		ByteBuffer oByteBuffer = ByteBuffer.wrap(abBytes);
		CAttribute oCAttribute = null;

		// Each entry is a 4-byte int length followed by that many bytes; getInt reads at an
		// absolute index, so the ByteBuffer's own position is never used.
		while(iReadingPosition < abBytes.length) {

			if (abBytes.length - iReadingPosition < 4) {
				throw new ExpException("CLogData.FromSorgente: buffer troncato");
			}

			int iStringLenght = oByteBuffer.getInt(iReadingPosition);
			iReadingPosition += 4;

			// Rejects negative lengths and lengths that run past the end; for example, in a
			// 10-byte buffer at position 4, a length of 7 exceeds the 6 bytes left.
			if (iStringLenght < 0 || iStringLenght > abBytes.length - iReadingPosition) {
				throw new ExpException("CLogData.FromSorgente: lunghezza stringa non valida");
			}

			byte[] abString = new byte[iStringLenght];

			for(int i=0; i<iStringLenght; i++) {
				abString[i] = abBytes[iReadingPosition];
				iReadingPosition++;
			}

			String sString = Converter.BytesToString(abString);

			// Acts as a state machine: states 0 to 3 fill the fixed fields, then 4 and 5 alternate
			// for each name/value pair. Tracing "app", "Default", "hi", "2", "k", "v" yields level
			// 2 and the column k=v; a trailing name without a value is never added.
			switch (iCase) {
			case 0:
				m_appName = sString;
				iCase++;
				break;
			case 1:
				m_sBookName = sString;
				iCase++;
				break;
			case 2:
				m_message = sString;
				iCase++;
				break;
			case 3:
				// A non-numeric level string throws NumberFormatException out of this method.
				m_level = Integer.parseInt(sString);
				iCase++;
				break;
			case 4:
				oCAttribute = new CAttribute();
				oCAttribute.m_name = sString;
				iCase++;
				break;
			case 5:
				oCAttribute.m_value = sString;
				m_columns.Add(oCAttribute);
				// Returning to state 4 makes the next string another column name.
				iCase--;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 
	 * @throws ExpException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 */
	public void ToSorgente(CSorgente oCSorgente) throws IllegalArgumentException, IllegalStateException, ExpException {
		if (oCSorgente == null) {
			throw new IllegalArgumentException("CLogData.ToSorgente: oCSorgente == null");
		}

		// Sums a 4-byte prefix plus the string length for each field; for example, "ab",
		// "Default", "hi" and level 3 give 4+2 + 4+7 + 4+2 + 4+1 = 28.
		int iLenght = 0;

		iLenght += 4;
		iLenght += m_appName.length();
		iLenght += 4;
		iLenght += m_sBookName.length();
		iLenght += 4;
		iLenght += m_message.length();
		iLenght += 4;
		iLenght += String.valueOf(m_level).length();
		for(int i=0; i<m_columns.GetAttributes().size(); i++) {
			CAttribute oCAttribute = m_columns.GetAttributes().get(i);
			iLenght +=4;
			iLenght += oCAttribute.m_name.length();
			iLenght +=4;
			iLenght += oCAttribute.m_value.length();
		}

		// array() below hands the whole backing array to the section, so this computed size
		// becomes the section length.
		ByteBuffer oByteBuffer = ByteBuffer.allocate(iLenght);

		// The write order must match the iCase order in FromSorgente.
		ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, m_appName);
		ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, m_sBookName);
		ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, m_message);
		ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, String.valueOf(m_level));
		for(int i=0; i<m_columns.GetAttributes().size(); i++) {
			CAttribute oCAttribute = m_columns.GetAttributes().get(i);
			ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, oCAttribute.m_name);
			ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, oCAttribute.m_value);
		}

		CDataSection oCDataSection = new CDataSection(Codes4CDataSections.CGUID_CLogData, oByteBuffer.array());

		oCSorgente.AddSection(oCDataSection);
	}

	/**
	 * 
	 * @param oTable: se la tabella viene ricevuta come null lancia un IllegalArgumentException,
	 * altrimenti vi viene aggiunta la data.
	 * 
	 * @throws IllegalArgumentException 
	 */
	public void GetTable(CSerializableTable oTable) throws IllegalArgumentException {
		if (oTable == null) {
			throw new IllegalArgumentException("CLogData.GetTable: oTable == null");
		}
		
		// This is how the date is carried, since the byte section holds only strings.
		oTable.add(m_date);
	}

}
