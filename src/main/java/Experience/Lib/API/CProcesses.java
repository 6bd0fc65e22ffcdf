/*
 * Static holders for this process's reference, shared directory and network address. The wrappers
 * reach the Proc base service through the reference published under its id in this process, so
 * Proc must be published with CMediatore before they are called.
 */
package Experience.Lib.API;

import Experience.Corba.Proc.IProc;
import Experience.Corba.Proc.IProcHelper;
import Experience.Corba.StructuresDefinition.CProcInfo;
import Experience.Corba.StructuresDefinition.CProcInfoHolder;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Services.BaseServiceId;
import Experience.Lib.Util.O;

/**
 * Dati del processo corrente e accesso ai processi attraverso il servizio di base Proc
 * pubblicato in questo processo.
 */
public class CProcesses
{
	public static ExpApplicationRef	MyRef;
	public static String			SharedDir;
	public static IPAddress			NetAdress;

	private static IProc GetProc() throws ExpException
	{
		// Throws ExpException when Proc has not been published.
		return IProcHelper.narrow(CMediatore.GetService(BaseServiceId.Proc.getId()));
	}

	public static void KillProcess(ExpApplicationRef oRef)
	{
		try
		{
			// A nonzero result means the kill failed; failures are only logged, never thrown.
			if (GetProc().Kill(oRef) != 0)
				O.log("Impossibile uccidere il processo " + oRef.m_procId);
		}
		catch (Exception e)
		{
			O.log(e);
		}
	}

	public static void CreateProcess(String sName, String sCmdPar, CProcInfo oInfo) throws ExpException
	{
		CProcInfoHolder oHolder = new CProcInfoHolder();
		// A nonzero result throws; otherwise the holder has been filled by the call, and its
		// fields are copied into the caller's oInfo.
		if (GetProc().CreateProcess(sName, sCmdPar, MyRef, oHolder) != 0)
			throw new ExpException("Impossibile creare il processo " + sName);
		oInfo.m_appRef = oHolder.value.m_appRef;
		oInfo.m_name = oHolder.value.m_name;
		oInfo.m_parentRef = oHolder.value.m_parentRef;
		oInfo.m_systemPID = oHolder.value.m_systemPID;
	}
}
