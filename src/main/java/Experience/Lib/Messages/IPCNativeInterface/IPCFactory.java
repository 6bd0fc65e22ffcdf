package Experience.Lib.Messages.IPCNativeInterface;

import Experience.Lib.API.CProcesses;

import java.io.File;

/**
 * Pipe locali: un socket Unix per applicazione, col nome del suo procId, in una cartella per
 * macchina sotto la cartella temporanea di sistema.
 */
public class IPCFactory
{
	public static IPCClient NewIPCClient(String sProcId)
	{
		return new IPCClient(GetPipeFile(sProcId));
	}

	static File GetPipeFile(String sProcId)
	{
		return new File(new File(System.getProperty("java.io.tmpdir"), "Experience/" + CProcesses.MyRef.m_machine), sProcId);
	}
}
