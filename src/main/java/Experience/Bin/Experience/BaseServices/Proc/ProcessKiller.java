/*
 * A thread that sends one Exit message from this process's own reference to the given reference,
 * then ends. It neither waits for the target nor destroys anything. A null reference does nothing,
 * and a failed send is printed and otherwise ignored.
 */
package Experience.Bin.Experience.BaseServices.Proc;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Util.O;

public class ProcessKiller extends Thread {

	private ExpApplicationRef	m_ref;
	private String				m_name;

	public ProcessKiller(ExpApplicationRef ref, String name) {
		m_ref = ref;
		m_name = name;
	}

	@Override
	public void run() {
		if (m_ref != null) {
				O.log("ProcessKiller: Uccido il processo " + m_name);
				ExpMessage msg = new ExpMessage(ExpMessageId.Exit.GetId(), CProcesses.MyRef, m_ref);
				try {
					ExpApplication.SendMessage(msg);
				} catch (ExpException e) {
					e.printStackTrace();
				}
			
		}
	}
}
