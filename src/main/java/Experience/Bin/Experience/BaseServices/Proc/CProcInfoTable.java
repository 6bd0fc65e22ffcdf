/*
 * Holds one CProcInfo per started process in a vector, with its Process at the same index in a
 * second vector. It answers lookups by reference, parent, name and id. KillAll first sends an Exit
 * message to each entry, pauses two seconds, then destroys every stored Process. ToSorgente and
 * FromSorgente write and read only the CProcInfo data, as a data section tagged
 * CGUID_CProcInfoTable made of six length-prefixed strings per entry.
 */
package Experience.Bin.Experience.BaseServices.Proc;

import Experience.Corba.StructuresDefinition.CProcInfo;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Data.CSerializableTable;
import Experience.Data.IExpSerializable;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.CDataSection;
import Experience.Lib.CSorgente;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Util.ByteBufferManager;
import Experience.Lib.Util.Codes4CDataSections;
import Experience.Lib.Util.Converter;
import Experience.Lib.Util.O;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

public class CProcInfoTable implements IExpSerializable {

	/**
	 * Index i here pairs with index i of m_proccessesCollection; Add and Remove change both at the
	 * same position.
	 */
	private Vector<CProcInfo>	m_oCProcInfoCollection	= new Vector<CProcInfo>();
	private Vector<Process>		m_proccessesCollection	= new Vector<Process>();

	//Questa è una ugly solution
	public void KillAll() {
		// Each entry gets an Exit message from this process's own reference; a failed send is
		// printed and the loop goes on.
		Iterator<CProcInfo> oIt = m_oCProcInfoCollection.iterator();
		while (oIt.hasNext()) {
			CProcInfo oCProcInfo = oIt.next();
			ExpMessage msg = new ExpMessage(ExpMessageId.Exit.GetId(), CProcesses.MyRef, oCProcInfo.m_appRef);
			try {
				O.log("UCCIDO " + oCProcInfo.m_appRef.m_procId);
				ExpApplication.SendMessage(msg);
			} catch (ExpException e) {
				e.printStackTrace();
			}
		}

		//Attendi due secondi così forse i servizi riusciranno ad uscire
		try {
			// A fixed two-second pause; if interrupted, the interruption is logged and destruction
			// goes ahead at once.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			O.log(e);
		}

		//E' una ugly solution perché se il servizio non riesce ad uscire, non è detto che così termini
		Iterator<Process> oIter = m_proccessesCollection.iterator();
		while (oIter.hasNext()) {
			Process oProcess = oIter.next();
			oProcess.destroy();
		}
	}

	// IExpSerializable
	public void FromSorgente(CSorgente oCSorgente) throws ExpException {
		// Validiamo l'oggetto di ingresso
		if (oCSorgente == null)
			throw new IllegalArgumentException("CDate.FromSorgente: oCSorgente == null");

		// Leggiamo una DataSection dalla sorgente
		CDataSection oCDataSection;
		// Both halves of the section GUID must match CGUID_CProcInfoTable, or
		// IllegalArgumentException is thrown.
		oCDataSection = oCSorgente.NextDataSection();

		// Validiamo la DataSection
		if (oCDataSection.m_GUID.m_lLeastSig != Codes4CDataSections.CGUID_CProcInfoTable.m_lLeastSig)
			throw new IllegalArgumentException("CDate.FromSorgente: oCDataSection.m_GUID.m_lLeastSig, valore non corretto");
		if (oCDataSection.m_GUID.m_lMostSig != Codes4CDataSections.CGUID_CProcInfoTable.m_lMostSig)
			throw new IllegalArgumentException("CDate.FromSorgente: oCDataSection.m_GUID.m_lMostSig, valore non corretto");

		// Prendi il Buffer
		byte[] abBytes = oCDataSection.GetBuffer();

		// Each field is a 4-byte length read with absolute getInt, so the buffer's big-endian
		// default applies, followed by that many bytes; iReadingPosition is the only cursor.
		int iReadingPosition = 0;
		int iStringLenght;
		int iCase = 0;
		ByteBuffer oByteBuffer = ByteBuffer.wrap(abBytes);
		byte abString[];
		String sString;
		CProcInfo oCProcInfo = null;

		while (iReadingPosition < abBytes.length) {
			iStringLenght = oByteBuffer.getInt(iReadingPosition);
			iReadingPosition += 4;
			abString = new byte[iStringLenght];
			for (int i = 0; i < iStringLenght; i++) {
				abString[i] = abBytes[iReadingPosition];
				iReadingPosition++;
			}
			sString = Converter.BytesToString(abString);

			// iCase cycles through name, systemPID, appRef machine, appRef procId, parent machine
			// and parent procId; with 14 strings, two entries are added and the last two strings
			// are dropped.
			switch (iCase) {

				case 0:
					oCProcInfo = new CProcInfo();
					oCProcInfo.m_appRef = new ExpApplicationRef();
					oCProcInfo.m_parentRef = new ExpApplicationRef();
					oCProcInfo.m_name = sString;
					iCase = iCase + 1;
				break;
				case 1:
					// A non-numeric id string throws NumberFormatException out of this method.
					oCProcInfo.m_systemPID = Integer.parseInt(sString);
					iCase = iCase + 1;
				break;
				case 2:
					oCProcInfo.m_appRef.m_machine = sString;
					iCase = iCase + 1;
				break;
				case 3:
					oCProcInfo.m_appRef.m_procId = sString;
					iCase = iCase + 1;
				break;
				case 4:
					oCProcInfo.m_parentRef.m_machine = sString;
					iCase = iCase + 1;
				break;
				case 5:
					oCProcInfo.m_parentRef.m_procId = sString;
					// Only the info vector grows here; no Process is added alongside it.
					m_oCProcInfoCollection.add(oCProcInfo);
					iCase = 0;
				break;
			}
		}
	}

	public void ToSorgente(CSorgente oCSorgente) throws ExpException {
		// Calcolo Lunghezza Buffer
		int iTotalBufferLenght = 0;
		// The size is summed first because ByteBuffer.allocate has a fixed capacity, and writing
		// past it throws BufferOverflowException.
		for (int i = 0; i < m_oCProcInfoCollection.size(); i++)
			iTotalBufferLenght += GetBytesLenghtCProcInfoToBuffer(m_oCProcInfoCollection.get(i));

		// Crea Byte Buffer
		ByteBuffer oByteBuffer = ByteBuffer.allocate(iTotalBufferLenght);

		for (int i = 0; i < m_oCProcInfoCollection.size(); i++) {
			// The write order must match the iCase order in FromSorgente, or fields land in the
			// wrong members when read back.
			ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, m_oCProcInfoCollection.get(i).m_name);
			ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, String.valueOf(m_oCProcInfoCollection.get(i).m_systemPID));
			ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, m_oCProcInfoCollection.get(i).m_appRef.m_machine);
			ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, m_oCProcInfoCollection.get(i).m_appRef.m_procId);
			ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, m_oCProcInfoCollection.get(i).m_parentRef.m_machine);
			ByteBufferManager.WriteStringToByteBuffer(oByteBuffer, m_oCProcInfoCollection.get(i).m_parentRef.m_procId);
		}

		// Crea il datasection
		CDataSection oCDataSection = new CDataSection(Codes4CDataSections.CGUID_CProcInfoTable, oByteBuffer.array());
		oCSorgente.AddSection(oCDataSection);
	}

	/**
	 * Does nothing.
	 */
	public void GetTable(CSerializableTable table) {
	}

	// Fine implementazione IExpSerializabe

	public Vector<CProcInfo> GetChilds(ExpApplicationRef ref) {
		Vector<CProcInfo> oRetVector = new Vector<CProcInfo>();
		for (int i = 0; i < m_oCProcInfoCollection.size(); i++) {
			CProcInfo oCProcInfo = m_oCProcInfoCollection.get(i);
			if (oCProcInfo.m_parentRef.equals(ref))
				oRetVector.add(oCProcInfo);
		}
		return oRetVector;
	}

	/**
	 * Matches m_name exactly; the result may hold several entries or none.
	 */
	public Vector<CProcInfo> GetByName(String name) {
		Vector<CProcInfo> oRetVector = new Vector<CProcInfo>();
		CProcInfo oCProcInfo;
		for (int i = 0; i < m_oCProcInfoCollection.size(); i++) {
			oCProcInfo = m_oCProcInfoCollection.get(i);
			if (oCProcInfo.m_name.equals(name))
				oRetVector.add(oCProcInfo);
		}
		return oRetVector;
	}

	/**
	 * Returns the first entry whose m_appRef equals ref, or null.
	 */
	public CProcInfo GetByRef(ExpApplicationRef ref) {

		for (int i = 0; i < m_oCProcInfoCollection.size(); i++) {
			CProcInfo oCProcInfo = m_oCProcInfoCollection.get(i);
			if (oCProcInfo.m_appRef.equals(ref))
				return oCProcInfo;
		}
		return null;
	}

	/**
	 * Both null checks run before either vector changes, so a rejected call leaves the pairing
	 * intact.
	 */
	public void Add(CProcInfo pInfo, Process oProcess) throws IllegalArgumentException {
		if (pInfo == null)
			throw new IllegalArgumentException("CProcInfoTable.Add: pInfo == null");
		if (oProcess == null)
			throw new IllegalArgumentException("CProcInfoTable.Add: oProcess == null");
		m_oCProcInfoCollection.add(pInfo);
		m_proccessesCollection.add(oProcess);
	}

	/**
	 * Removes the first match from both vectors at the same index; an unknown ref changes nothing.
	 */
	public void Remove(ExpApplicationRef ref) {
		for (int i = 0; i < m_oCProcInfoCollection.size(); i++) {
			CProcInfo oCProcInfo = m_oCProcInfoCollection.get(i);
			if (oCProcInfo.m_appRef.equals(ref)) {
				m_oCProcInfoCollection.removeElementAt(i);
				m_proccessesCollection.removeElementAt(i);
				return;
			}
		}
	}

	public int GetSize() {
		return m_oCProcInfoCollection.size();
	}

	/**
	 * Returns the Process paired with the first entry carrying this id; when none has it, throws
	 * instead of returning null.
	 */
	public Process GetProcessById(int id) throws IllegalArgumentException {
		for (int i = 0; i < m_oCProcInfoCollection.size(); i++) {
			if (m_oCProcInfoCollection.get(i).m_systemPID == id)
				return m_proccessesCollection.get(i);
		}
		throw new IllegalArgumentException("CProcInfoTable.GetProcessById: id non trovato");
	}

	// Serialization utilities
	/**
	 * Metodo interno che Calcola Quanti Byte sono necessari per scrivere un
	 * CProcInfo in formato Stringa
	 */
	private int GetBytesLenghtCProcInfoToBuffer(CProcInfo oCProcInfo) {
		if (oCProcInfo == null)
			throw new IllegalArgumentException("CProcInfoTable.GetBytesLenghtCProcInfoToBuffer: oCProcInfo == null");
		int iLenght = 0;
		iLenght += 4;
		iLenght += oCProcInfo.m_name.length();
		iLenght += 4;
		iLenght += String.valueOf(oCProcInfo.m_systemPID).length();
		iLenght += 4;
		iLenght += 4;
		iLenght += oCProcInfo.m_appRef.m_procId.length() + oCProcInfo.m_appRef.m_machine.length();
		iLenght += 4;
		iLenght += 4;
		iLenght += oCProcInfo.m_parentRef.m_procId.length() + oCProcInfo.m_parentRef.m_machine.length();
		return iLenght;
	}
};
