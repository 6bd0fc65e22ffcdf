/*
 * Starts external programs as child processes and keeps track of them. CreateProcess appends
 * machine, parent, own-id and shared-directory qualifiers to the command line and starts the
 * child. It drains the child's output on two OutStreamThreads, then waits up to thirty seconds on
 * the static queue for the child's ExpApplicationRef. A confirmed child gets a sequential id and
 * is stored with its Process in CProcInfoTable. Kill and GetProcInfoByRef look entries up by that
 * reference, and KillAll hands off to the table.
 */
package Experience.Bin.Experience.BaseServices.Proc;

import Experience.Bin.Experience.ExperienceConstants;
import Experience.Corba.Proc.IProcPOA;
import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.CProcInfo;
import Experience.Corba.StructuresDefinition.CProcInfoHolder;
import Experience.Corba.StructuresDefinition.CSorgenteHandleHolder;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CProcesses;
import Experience.Lib.Services.Service;
import Experience.Lib.Util.O;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CProc extends IProcPOA implements Service {

	/**
	 * Thirty seconds, the longest CreateProcess waits for the started child's confirmation before
	 * giving up.
	 */
	private static final int START_MESSAGE_TIMEOUT_MILLISEC	= 30 * 1000;

	/**
	 * Shared by every instance; this class only clears and polls it, so the child's reference must
	 * be put here from elsewhere.
	 */
	public static LinkedBlockingQueue<ExpApplicationRef>	m_startedApplicationRefQueue	= new LinkedBlockingQueue<ExpApplicationRef>();

	private CProcInfoTable									m_CProcInfoTable				= new CProcInfoTable();

	// ultimo id processo fittizio assegnato: non si riusa dopo una Kill
	private int												m_iLastPID						= -1;

	/**
	 * Synchronized so that the clear, exec and poll steps of two calls never interleave, and so
	 * the id counter is incremented by one caller at a time; returns 0 on success and -1 on
	 * timeout, interruption or IOException.
	 */
	public synchronized int CreateProcess(String name, String cmdPar, ExpApplicationRef parentRef, CProcInfoHolder pInfo) {
		Process oProcess = null;

		// Creiamo CProcInfo
		pInfo.value = new CProcInfo();
		// The holder gets a value before anything can fail, so a -1 return still carries the name,
		// the parent and an empty reference.
		pInfo.value.m_appRef = new ExpApplicationRef("", "");
		pInfo.value.m_name = name;
		pInfo.value.m_parentRef = parentRef;

		try {
			// Runtime.exec(String) splits this string on whitespace, so a value containing spaces
			// reaches the child as several arguments.
			String sExecString = name + " " + cmdPar;
			// Indico la macchina
			sExecString = sExecString + " " + ExperienceConstants.MACHINE_QUALIFIER + " " + CProcesses.MyRef.m_machine;
			// Indico il padre
			sExecString = sExecString + " " + ExperienceConstants.PARENTID_QUALIFIER + " " + parentRef.m_procId;
			// Indico l'id di questo processo
			sExecString = sExecString + " " + ExperienceConstants.EXPERIENCEID_QUALIFIER + " " + CProcesses.MyRef.m_procId;
			// Indico dov'e' la directory condivisa
			sExecString = sExecString + " " + ExperienceConstants.SHAREDDIR_QUALIFIER + " " + CProcesses.SharedDir;

			O.log("PROC.CreateProcess: eseguo " + sExecString);
			System.out.flush();
			// una conferma arrivata dopo l'attesa di un processo precedente non vale per questo
			m_startedApplicationRefQueue.clear();
			oProcess = Runtime.getRuntime().exec(sExecString);
			System.out.flush();
			// Only the first word of name labels the log lines; for a name of "java -jar svc.jar"
			// the label is "java".
			String pToks[] = name.split(" ");
			// Both output streams are read on their own threads so the child does not stall on a
			// full pipe while this method waits.
			OutStreamThread out = new OutStreamThread(pToks[0], oProcess.getInputStream());
			out.start();
			out = new OutStreamThread(pToks[0], oProcess.getErrorStream());
			out.start();

			// Attendo il messaggio di conferma avvio e di conseguenza prendo il suo ExpApplicationRef
			O.log("PROC: Attendo il messaggio di conferma avvio e di conseguenza prendo il suo ExpApplicationRef");

			// Returns null once the timeout passes with nothing queued, which takes the failure
			// branch below.
			ExpApplicationRef newRef = m_startedApplicationRefQueue.poll(START_MESSAGE_TIMEOUT_MILLISEC, TimeUnit.MILLISECONDS);
			if (newRef != null) {
				O.log("PROC: Arrivato Messaggio");
				System.out.flush();
				pInfo.value.m_appRef = newRef;
				O.log("Creato processo " + name + ". ProcId = " + pInfo.value.m_appRef.m_procId);
			} else {
				O.log("PROC: Messaggio Non Arrivato");
				System.out.flush();
				O.log("Impossibile creare processo " + name);
				System.out.flush();
				// A child that never confirmed is destroyed and never added to the table, so Kill
				// cannot reach it.
				oProcess.destroy();
				return -1;
			}

			System.out.flush();

			// Calcoliamo l'id processo fittizio
			pInfo.value.m_systemPID = ++m_iLastPID;

			// Lo inseriamo nella tabella
			m_CProcInfoTable.Add(pInfo.value, oProcess);

		} catch (IOException ioe) {
			O.log("CProc.CreateProcess: Eccezione");
			O.log(ioe);
			return -1;
		} catch (InterruptedException e) {
			O.log("CProc.CreateProcess: Eccezione");
			O.log(e);
			return -1;
		}

		return 0;
	}

	/**
	 * Returns 0 with the stored object, or -1 with a placeholder whose id is -1.
	 */
	public int GetProcInfoByRef(ExpApplicationRef ref, CProcInfoHolder p_info) {
		CProcInfo oCProcInfo = m_CProcInfoTable.GetByRef(ref);
		if (oCProcInfo == null) {
			// l'holder deve avere un valore anche quando si torna -1, perche' l'ORB lo trasmette
			p_info.value = new CProcInfo(new ExpApplicationRef(), "", new ExpApplicationRef(), -1);
			return -1;
		}
		p_info.value = oCProcInfo;

		return 0;
	}

	/**
	 * Always returns -1 and leaves the holder unset.
	 */
	public int GetProcInfoTable(CSorgenteHandleHolder sorgente) {
		return -1;
	}

	public void KillAll() {
		m_CProcInfoTable.KillAll();
	}

	public int Kill(ExpApplicationRef ref) {
		O.log("Uccido il processo " + ref.m_procId);
		CProcInfo oCProcInfo = m_CProcInfoTable.GetByRef(ref);
		if (oCProcInfo == null)
			return -1;
		O.log("Riconosciuto come " + oCProcInfo.m_name);
		int id = oCProcInfo.m_systemPID;
		// GetProcessById throws IllegalArgumentException when no entry carries this id.
		Process oProcess = m_CProcInfoTable.GetProcessById(id);
		if (oProcess == null)
			return -1;
		O.log("Ottenuto il processo di sistema");
		oProcess.destroy();
		// The entry is removed only after destroy, and only on this path; the earlier -1 returns
		// leave the table unchanged.
		m_CProcInfoTable.Remove(ref);
		return 0;
	}

	/**
	 * The parameters are ignored.
	 */
	public CProc(Vector<CAttribute> parameters) {
	}

	/**
	 * Constant 100 whatever the state.
	 */
	public int GetFitness() {
		return 100;
	}
}
