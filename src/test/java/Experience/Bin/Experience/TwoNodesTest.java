/*
 * Runs an end-to-end test of two real node processes, each in its own Linux network namespace,
 * connected through a bridge in a third namespace. The test then acts as an application on beta:
 * it sends requests into beta's node pipe and collects the replies on its own IPC server. Setup is
 * strictly ordered: clean up leftovers, build the network, start alpha as server and wait for its
 * log line, then start beta as client, then open the test's pipe. Tests run in name order because
 * d starts a conflicting node and e kills alpha, which would disturb the earlier tests. Creating
 * namespaces requires network-admin privileges.
 */
package Experience.Bin.Experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.Messages.IPCNativeInterface.IPCClient;
import Experience.Lib.Messages.IPCNativeInterface.IPCFactory;
import Experience.Lib.Messages.IPCNativeInterface.IPCServer;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.ExpMessageWithString;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Due macchine (alpha server, beta client) in due network namespace collegati da un bridge,
 * ognuna col suo nodo; il test e' un'applicazione di beta che parla con la pipe del suo nodo.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoNodesTest
{
	private static final String		NETWORK	= "for i in 1 2 3; do ip netns add exp$i; ip link add expveth$i type veth peer name eth0 netns exp$i;"
		+ " ip link set expveth$i netns expsw; ip netns exec expsw ip link set expveth$i master br0 up;"
		+ " ip netns exec exp$i ip addr add 10.77.0.$i/24 broadcast 10.77.0.255 dev eth0;"
		+ " ip netns exec exp$i ip link set eth0 up; ip netns exec exp$i ip link set lo up; done";
	private static Process			m_oAlpha;
	private static Process			m_oBeta;
	private static ExpApplicationRef	m_oBetaRef;
	/**
	 * Replies arrive on the IPC server's thread; the blocking queue lets Ask wait for them with a
	 * timeout.
	 */
	private static LinkedBlockingQueue<ExpMessage>	m_oReceived	= new LinkedBlockingQueue<ExpMessage>();
	private static IPCServer		m_oPipe;

	/**
	 * The script's exit status is ignored; waitFor only blocks until bash ends.
	 */
	private static void Bash(String sScript) throws Exception
	{
		new ProcessBuilder("bash", "-c", sScript).inheritIO().start().waitFor();
	}

	private static String Registry(String sMachine, String sMode, int iHost) throws Exception
	{
		String sXML = Files.readString(new File("config/registry.xml").toPath()).replace("\"standalone\"", "\"" + sMode + "\"")
			.replace("node1", sMachine).replace("127.255.255.255", "10.77.0.255")
			.replace("<attribute name=\"IP\" value=\"127.0.0.1\"/>", "<attribute name=\"IP\" value=\"10.77.0." + iHost + "\"/>");
		// alpha ha un servizio che beta non ha, beta non ha il servizio di base Log
		sXML = sMachine.equals("alpha") ? sXML.replace("Archive", "AlphaArchive") : sXML.replaceAll("(?s)<key name=\"Log\">.*?</key>", "");
		File oFile = new File("target/" + sMachine + iHost + ".xml");
		Files.writeString(oFile.toPath(), sXML);
		return oFile.getPath();
	}

	private static Process StartNode(String sMachine, String sMode, int iHost) throws Exception
	{
		// Runs the node's main class inside namespace expN. Stdout and stderr are merged into
		// target/nodeN.log, the file that WaitLog polls.
		return new ProcessBuilder("ip", "netns", "exec", "exp" + iHost, "java", "-cp", "target/classes:target/lib/*", "Experience.Bin.Experience.Experience1",
			"-machine", sMachine, "-mode", sMode, "-UpdateTempDir", "/tmp/experience/update", "-RegistryCnxString", Registry(sMachine, sMode, iHost))
			.redirectErrorStream(true).redirectOutput(Log(iHost)).start();
	}

	private static File Log(int iHost)
	{
		return new File("target/node" + iHost + ".log");
	}

	/**
	 * Rereads the whole log every 250 ms, iSeconds*4 times; for example, 120 seconds gives 480
	 * reads. ISO-8859-1 decodes any byte, so partial or non-UTF-8 output cannot make the read
	 * fail. Returns false when the time runs out.
	 */
	private static boolean WaitLog(int iHost, String sText, int iSeconds) throws Exception
	{
		for (int i = 0; i < iSeconds * 4; i++)
		{
			if (Files.readString(Log(iHost).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains(sText))
				return true;
			Thread.sleep(250);
		}
		return false;
	}

	private static ExpMessageWithString Ask(ExpMessageId eId, ExpApplicationRef oDestination, String sText) throws Exception
	{
		// Stale replies are dropped first so that the poll below returns the answer to this
		// request.
		m_oReceived.clear();
		// The sender is CProcesses.MyRef, so the node routes its reply back to the test's own IPC
		// server.
		byte[] ab = new ExpMessageWithString(eId.GetId(), CProcesses.MyRef, oDestination, sText).toByteBuffer().array();
		// Beta's node pipe is addressed by the node's process id.
		IPCClient oPipe = IPCFactory.NewIPCClient(m_oBetaRef.m_procId);
		assertTrue(oPipe.Send(ab, ab.length));
		oPipe.Disconnect();
		// Returns null after 60 seconds without a reply, which then fails the caller when it uses
		// the response.
		return (ExpMessageWithString) m_oReceived.poll(60, TimeUnit.SECONDS);
	}

	@BeforeClass
	public static void StartNodes() throws Exception
	{
		// Removes namespaces left by an aborted earlier run. At this point the process and pipe
		// fields are still null, so only the namespace cleanup does anything.
		StopNodes();
		// The switch namespace and br0 must exist before NETWORK moves the veth ends into them.
		Bash("ip netns add expsw; ip netns exec expsw ip link add br0 type bridge; ip netns exec expsw ip link set br0 up; " + NETWORK);
		m_oAlpha = StartNode("alpha", "server", 1);
		// Alpha must be running as server before beta, the client, starts.
		assertTrue(WaitLog(1, "In esecuzione", 120));
		m_oBeta = StartNode("beta", "client", 2);
		assertTrue(WaitLog(2, "In esecuzione", 120));
		m_oBetaRef = new ExpApplicationRef("beta", String.valueOf(m_oBeta.pid()));
		// The test registers as application "twonodes" on machine beta, and every message
		// delivered to that id is queued.
		CProcesses.MyRef = new ExpApplicationRef("beta", "twonodes");
		m_oPipe = new IPCServer(CProcesses.MyRef.m_procId, msg -> m_oReceived.add(msg));
		m_oPipe.start();
	}

	@AfterClass
	public static void StopNodes() throws Exception
	{
		// Either process may be null if startup failed partway or when called from StartNodes.
		for (Process oNode : new Process[] { m_oAlpha, m_oBeta })
		{
			if (oNode != null)
			{
				// The node's descendant processes are killed as well, not only the node itself.
				oNode.descendants().forEach(ProcessHandle::destroyForcibly);
				oNode.destroyForcibly();
			}
		}
		if (m_oPipe != null)
			m_oPipe.Close();
		// Kills anything still running in each namespace, then deletes it. Errors are silenced and
		// the final true keeps the script's status successful.
		Bash("for n in expsw exp1 exp2 exp3; do ip netns pids $n 2>/dev/null | xargs -r kill -9; ip netns del $n 2>/dev/null; done; true");
	}

	@Test
	public void a_MessageToAnotherMachineIsRoutedByName() throws Exception
	{
		// The request targets alpha's node but enters through beta's pipe. A reply whose sender is
		// alpha shows it was routed by machine name.
		ExpMessageWithString oResponse = Ask(ExpMessageId.ServiceConnectionRequest, new ExpApplicationRef("alpha", String.valueOf(m_oAlpha.pid())), "MySQL");
		assertEquals("alpha", oResponse.GetSender().m_machine);
		assertTrue(oResponse.GetString(), oResponse.GetString().startsWith("MySQL-->mysql://"));
	}

	@Test
	public void b_ServiceOfAnotherMachineComesFromTheGlobalTable() throws Exception
	{
		// AlphaArchive exists only in alpha's registry, yet beta's node answers it from the global
		// table.
		ExpMessageWithString oResponse = Ask(ExpMessageId.ServiceConnectionRequest, m_oBetaRef, "AlphaArchive");
		assertTrue(oResponse.GetString(), oResponse.GetString().startsWith("AlphaArchive-->mysql://"));
	}

	@Test
	public void c_MissingBaseServiceIsDiscoveredOnAnotherMachine() throws Exception
	{
		// Beta's registry has no Log base service, so the reference, an IOR, has to come from
		// another machine.
		ExpMessageWithString oResponse = Ask(ExpMessageId.BaseServiceConnectionRequest, m_oBetaRef, "Log");
		assertTrue(oResponse.GetString(), oResponse.GetString().startsWith("Log-->IOR:"));
	}

	@Test
	public void d_NewcomerWithTakenNameLeaves() throws Exception
	{
		// A second node named alpha starts in exp3 while the first is still running.
		Process oNewcomer = StartNode("alpha", "client", 3);
		try
		{
			assertTrue(oNewcomer.waitFor(60, TimeUnit.SECONDS));
			// The newcomer has already exited, so one second is enough to find the conflict line
			// in its log.
			assertTrue(WaitLog(3, "Ricevuto messaggio di conflitto dei nomi", 1));
		}
		finally
		{
			oNewcomer.descendants().forEach(ProcessHandle::destroyForcibly);
		}
	}

	@Test
	public void e_ServerShutdownMakesClientWarnAndLeave() throws Exception
	{
		// destroy sends a normal termination request to alpha. Beta must log a 120-second warning,
		// still be alive, and then exit on its own within 150 seconds.
		m_oAlpha.destroy();
		assertTrue(WaitLog(2, "MsgBox per ViewManager: Il sistema verr", 30));
		assertTrue(WaitLog(2, "120 secondi", 1));
		assertTrue(m_oBeta.isAlive());
		assertTrue(m_oBeta.waitFor(150, TimeUnit.SECONDS));
	}
}
