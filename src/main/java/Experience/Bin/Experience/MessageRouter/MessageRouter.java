/*
 * A thread that receives messages through RouterIPC and passes each one to the listeners
 * registered for its protocol number. It also sends messages: locally, to a given remote address,
 * or to each configured broadcast address. run keeps calling Wait until Close sets the volatile
 * flag. Wait returns null when its timeout passes, so a close is noticed within one timeout
 * period. Application messages (protocol 1) are routed by destination: to this process's Exp
 * listeners, to another process on this machine, or over UDP to the machine found through
 * NameResolver.
 */
package Experience.Bin.Experience.MessageRouter;

import Experience.Bin.Experience.MessageSender;
import Experience.Bin.Experience.NameResolver;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CProcesses;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpListener;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Messages.Message.Message;
import Experience.Lib.Messages.Message.NDSListener;
import Experience.Lib.Messages.Message.NDSMessage;
import Experience.Lib.Messages.Message.SDSListener;
import Experience.Lib.Messages.Message.SDSMessage;
import Experience.Lib.Messages.Message.STSListener;
import Experience.Lib.Messages.Message.STSMessage;
import Experience.Lib.Messages.Message.SysListener;
import Experience.Lib.Messages.Message.SysMessage;

import java.util.Iterator;
import java.util.Vector;

public class MessageRouter extends Thread implements MessageSender {

	private Vector<SDSListener> m_SDSListeners = new Vector<SDSListener>();
	private Vector<ExpListener> m_ExpListeners = new Vector<ExpListener>();
	private Vector<NDSListener> m_NDSListeners = new Vector<NDSListener>();
	private Vector<STSListener> m_STSListeners = new Vector<STSListener>();
	private Vector<SysListener> m_SysListeners = new Vector<SysListener>();
	private RouterIPC m_IPC;
	private NameResolver m_resolver;
	private Vector<IPAddress> m_aoBroadcastAddress;
	/**
	 * volatile so that the run thread sees the write made by Close from another thread.
	 */
	private volatile boolean m_bClosed = false;

	public MessageRouter(int UPDPort, NameResolver resolver, Vector<IPAddress> aoBroadcastAddress) throws ExpException {
		// 3000 is the queue wait timeout in milliseconds, so an idle run loop rechecks m_bClosed
		// at least every 3 seconds.
		m_IPC = new RouterIPC(3000, UPDPort);
		m_resolver = resolver;
		m_aoBroadcastAddress = aoBroadcastAddress;
	}

	public void Close() {
		m_bClosed = true;
		m_IPC.Close();
	}

	private void DispatchMessage(Message msg) throws ExpException {
		// The protocol number chooses the cast; each listener in the matching list gets the
		// message in the order it was added.
		switch (msg.getProtocol()) {
			case 1: // Experience
				DispatchExpMessage((ExpMessage) msg);
				break;
			case 2: // STS
				for (STSListener oListener : m_STSListeners) {
					oListener.ProcSTSMessage((STSMessage) msg);
				}
				break;
			case 3: // SDS
				for (SDSListener oListener : m_SDSListeners) {
					oListener.ProcSDSMessage((SDSMessage) msg);
				}
				break;
			case 4: // NDS
				for(NDSListener oListener : m_NDSListeners) {
					oListener.ProcNDSMessage((NDSMessage)msg);
				}
				break;
			case 5: // Sys
				for (SysListener oListener : m_SysListeners) {
					oListener.ProcSysMessage((SysMessage) msg);
				}
				break;
			default:
				// An unknown protocol throws here; run catches and prints the exception and goes
				// on to the next message.
				throw new ExpException("Procollo non riconoscito: " + msg.getProtocol());
		}
	}

	public void AddSDSListener (SDSListener listener) {
		m_SDSListeners.add(listener);
	}
	
	public void AddExpListener(ExpListener listener) {
		m_ExpListeners.add(listener);
	}

	public void AddNDSListener(NDSListener listener) {
		m_NDSListeners.add(listener);
	}

	public void AddSTSListener (STSListener listener) {
		m_STSListeners.add(listener);
	}

	public void AddSysListener(SysListener oListener) {
		m_SysListeners.add(oListener);
	}

	public void DispatchExpMessage(ExpMessage msg) throws ExpException {
		ExpApplicationRef ref = msg.GetDestination();
		// The machine is compared first. A matching machine with a different procId means another
		// local instance, and the message is forwarded through local IPC instead of going to the
		// listeners.
		if (ref.m_machine.equals(CProcesses.MyRef.m_machine)) {
			if (ref.m_procId.equals(CProcesses.MyRef.m_procId)) {
				Iterator<ExpListener> iter = m_ExpListeners.iterator();
				while (iter.hasNext()) {
					ExpListener element = iter.next();
					element.ProcExpMessage(msg);
				}
				// Returning here keeps a message delivered to local listeners from also being
				// forwarded.
				return;
			}
			
			// E' arrivato un messaggio di applicazione ma appartiene ad una istanza diversa
			m_IPC.SendLocal(msg); // lo inoltriamo all'istanza destinataria
		} else {
		 	// Messaggio destinato ad un altra macchina
			//  dovrebbe comunque appartenere alla propria LAN
			IPAddress destIP = m_resolver.ResolveName(ref.m_machine);
			// The machine name is resolved to an address, and the message is sent to the router
			// port on that host.
			m_IPC.SendRemote(msg, destIP);
		}
	}

	/**
	 * Only ExpException is caught inside the loop, so a failed dispatch or receive ends just that
	 * iteration.
	 */
	public void run() {
		while (!m_bClosed) {
			try {
				Message msg = m_IPC.Wait();
				if (msg != null) {
					DispatchMessage(msg);
				}
			} catch (ExpException e) {
				e.printStackTrace();
			}
		}
	}

	public void SendRemoteMessage(Message msg, IPAddress destination) throws ExpException  {
		m_IPC.SendRemote(msg, destination);
	}

	public void SendLocalMessage(ExpMessage msg) throws ExpException {
		m_IPC.SendLocal(msg);
	}
	
	public void SendRemoteBroadcastMessage(Message msg) throws ExpException {
		// One datagram goes to each address in list order; if one send throws, the remaining
		// addresses are skipped.
		for (IPAddress oAddress : m_aoBroadcastAddress) {
			m_IPC.SendRemote(msg, oAddress);
		}
	}
}
