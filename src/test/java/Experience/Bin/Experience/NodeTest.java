/*
 * Starts a real node process in standalone mode from config/registry.xml and checks it from
 * outside, as other machines and applications would. It sends UDP messages to the node's port and
 * receives replies on a local pipe named after this test's reference. It also calls the base
 * services through the IOR the node hands out, reads the log and status files the node writes, and
 * inspects its child processes. The node starts once in StartNode, and tests run in name order: a_
 * to e_ see the node running, f_ kills it, and g_ starts a separate process without -mode. cb_ and
 * cc_ sort between c_ and d_.
 */
package Experience.Bin.Experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Experience.Corba.Event.IEvent;
import Experience.Corba.Event.IEventHelper;
import Experience.Corba.Proc.IProc;
import Experience.Corba.Proc.IProcHelper;
import Experience.Corba.StructuresDefinition.CProcInfoHolder;
import Experience.Corba.StructuresDefinition.EventProperties;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CEvents;
import Experience.Lib.API.CMediatore;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.API.SysMessageId;
import Experience.Lib.Messages.IPCNativeInterface.IPCServer;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.ExpMessageWithInt;
import Experience.Lib.Messages.Message.ExpMessageWithString;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Messages.Message.Message;
import Experience.Lib.Messages.Message.SysMessage;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Avvia un nodo con il registro di config/ e lo prova come farebbero le altre macchine e
 * applicazioni: messaggi UDP sulla sua porta, una pipe locale, i servizi di base via ORB.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodeTest
{
	/**
	 * UDP port of the node under test; SendUDP sends every message here.
	 */
	private static final int		PORT		= 47001;
	/**
	 * The node's merged output goes here; WaitLog and a_ read it.
	 */
	private static final File		LOG			= new File("target/node1.log");
	/**
	 * Emptied before start; f_ expects the MySQL holder to leave a MySQL.stopped file here.
	 */
	private static final File		HOLDERS		= new File("/tmp/experience/holders");
	private static Process			m_oNode;
	private static ExpApplicationRef	m_oNodeRef;
	/**
	 * Its procId "nodetest" also names the local pipe, so node replies addressed to this reference
	 * reach m_oReceived.
	 */
	private static ExpApplicationRef	m_oMyRef	= new ExpApplicationRef("node1", "nodetest");
	private static LinkedBlockingQueue<ExpMessage>	m_oReceived	= new LinkedBlockingQueue<ExpMessage>();
	private static IPCServer		m_oPipe;

	private static ProcessBuilder Java(String... asArgs)
	{
		// Runs a JVM on the build output and its jars; stderr is merged into stdout, so errors
		// land in the log and in g_'s output.
		ProcessBuilder oBuilder = new ProcessBuilder("java", "-cp", "target/classes:target/lib/*");
		oBuilder.command().addAll(java.util.Arrays.asList(asArgs));
		return oBuilder.redirectErrorStream(true);
	}

	private static boolean WaitLog(String sText, int iSeconds) throws Exception
	{
		// Four checks per second, so 120 seconds gives 480 tries of 250 ms; the whole file is
		// reread on each try.
		for (int i = 0; i < iSeconds * 4; i++)
		{
			if (LOG.exists() && Files.readString(LOG.toPath()).contains(sText))
				return true;
			Thread.sleep(250);
		}
		return false;
	}

	private static void SendUDP(Message oMsg) throws Exception
	{
		byte[] ab = oMsg.toByteBuffer().array();
		try (DatagramSocket oSocket = new DatagramSocket())
		{
			oSocket.send(new DatagramPacket(ab, ab.length, InetAddress.getByName("127.0.0.1"), PORT));
		}
	}

	private static ExpMessage Ask(ExpMessageId eId, String sText) throws Exception
	{
		// Cleared first so a late reply to an earlier request is not taken for this one; returns
		// null after 60 seconds without a reply.
		m_oReceived.clear();
		SendUDP(new ExpMessageWithString(eId.GetId(), m_oMyRef, m_oNodeRef, sText));
		return m_oReceived.poll(60, TimeUnit.SECONDS);
	}

	private static IProc Proc() throws Exception
	{
		ExpMessageWithString oResponse = (ExpMessageWithString) Ask(ExpMessageId.BaseServiceConnectionRequest, "Proc");
		// The reply reads "Proc-->" followed by the IOR, so the prefix is cut before
		// string_to_object.
		return IProcHelper.narrow(CMediatore.GetORB().string_to_object(oResponse.GetString().substring("Proc-->".length())));
	}

	private static String Status() throws Exception
	{
		File oFile = File.createTempFile("status", ".txt");
		// Only the unused path is kept, so the file appearing shows the node has written the
		// status; polling lasts up to 400 × 250 ms, 100 seconds.
		oFile.delete();
		SendUDP(new SysMessage(SysMessageId.ServiceStatusRequest, oFile.getAbsolutePath()));
		for (int i = 0; i < 400 && !oFile.exists(); i++)
			Thread.sleep(250);
		return Files.readString(oFile.toPath());
	}

	private static Optional<ProcessHandle> Child(String sText)
	{
		// Looks only at direct children, matched by a substring of the command line; it finds
		// nothing when the command line is unavailable.
		return m_oNode.toHandle().children().filter(p -> p.info().commandLine().orElse("").contains(sText)).findFirst();
	}

	@BeforeClass
	public static void StartNode() throws Exception
	{
		// listFiles returns null when the directory does not exist, hence the empty array.
		for (File oFile : HOLDERS.listFiles() == null ? new File[0] : HOLDERS.listFiles())
			oFile.delete();
		m_oNode = Java("Experience.Bin.Experience.Experience1", "-machine", "node1", "-mode", "standalone", "-UpdateTempDir", "/tmp/experience/update", "-RegistryCnxString", "config/registry.xml").redirectOutput(LOG).start();
		// The node's procId is its system pid, and it is the destination of every request.
		m_oNodeRef = new ExpApplicationRef("node1", String.valueOf(m_oNode.pid()));
		CProcesses.MyRef = m_oMyRef;
		CProcesses.NetAdress = new IPAddress("127.0.0.1");
		m_oPipe = new IPCServer(m_oMyRef.m_procId, msg -> m_oReceived.add(msg));
		m_oPipe.start();
		// la conferma di avvio di un altro servizio non fa fallire l'attesa dei servizi seguenti
		assertTrue(WaitLog("ATTENDO CONFERMA AVVIO", 120));
		// A start confirmation from a reference, "vecchio", that the node did not start, sent
		// while the node waits for a service.
		SendUDP(new ExpMessage(ExpMessageId.ServiceStarted.GetId(), new ExpApplicationRef("node1", "vecchio"), m_oNodeRef));
		assertTrue("il nodo non e' partito", WaitLog("In esecuzione", 180));
	}

	@AfterClass
	public static void StopNode()
	{
		m_oPipe.Close();
		m_oNode.descendants().forEach(ProcessHandle::destroyForcibly);
		m_oNode.destroyForcibly();
	}

	@Test
	public void a_StartLaunchesHoldersAndManagers() throws Exception
	{
		// Each holder's start confirmation, both manager references and the LoginManager start
		// must appear in the log.
		String sLog = Files.readString(LOG.toPath());
		for (String sService : new String[] { "MySQL", "LDAP", "Archive", "Directory" })
			assertTrue(sService, sLog.contains("ARRIVATA CONFERMA AVVIO: [" + sService + "]"));
		assertTrue(sLog.contains("ViewManagerRef: "));
		assertTrue(sLog.contains("ApplicationManagerRef: " + m_oNodeRef.m_procId + "@node1"));
		assertTrue(sLog.contains("Avvio LoginManager"));
	}

	@Test
	public void b_StatusFileListsEveryHolderService() throws Exception
	{
		String sStatus = Status();
		for (String sService : new String[] { "MySQL", "LDAP", "Archive", "Directory" })
			assertTrue(sStatus, sStatus.contains(sService + " OK"));
	}

	@Test
	public void c_ServiceLookupAndProcThroughTheOrb() throws Exception
	{
		// A known service answers "name-->connection string"; an unknown one answers with a null
		// string.
		ExpMessageWithString oResponse = (ExpMessageWithString) Ask(ExpMessageId.ServiceConnectionRequest, "LDAP");
		assertTrue(oResponse.GetString(), oResponse.GetString().startsWith("LDAP-->ldap://127.0.0.1"));
		oResponse = (ExpMessageWithString) Ask(ExpMessageId.ServiceConnectionRequest, "Nessuno");
		assertEquals(null, oResponse.GetString());

		IProc oProc = Proc();
		// The MySQL holder is found among the node's children, and Proc knows it by its pid; pid 0
		// is unknown and gives -1.
		ExpApplicationRef oHolder = new ExpApplicationRef("node1", String.valueOf(Child("-id MySQL").get().pid()));
		CProcInfoHolder oInfo = new CProcInfoHolder();
		assertEquals(0, oProc.GetProcInfoByRef(oHolder, oInfo));
		assertTrue(oInfo.value.m_name.contains("MySQLHolder"));
		assertEquals(-1, oProc.GetProcInfoByRef(new ExpApplicationRef("node1", "0"), oInfo));
	}

	@Test
	public void cb_KillAfterAnotherKillReachesItsProcess() throws Exception
	{
		IProc oProc = Proc();
		String sStub = "java -cp target/classes:target/lib/* Experience.Stubs.ManagerStub";
		CProcInfoHolder oFirst = new CProcInfoHolder();
		CProcInfoHolder oSecond = new CProcInfoHolder();
		CProcInfoHolder oThird = new CProcInfoHolder();
		// Two stubs are started and the first killed, then a third is started and killed; each
		// Kill must end the process it names, which AssertEnds checks.
		assertEquals(0, oProc.CreateProcess(sStub, "", m_oMyRef, oFirst));
		assertEquals(0, oProc.CreateProcess(sStub, "", m_oMyRef, oSecond));
		assertEquals(0, oProc.Kill(oFirst.value.m_appRef));
		assertEquals(0, oProc.CreateProcess(sStub, "", m_oMyRef, oThird));
		assertEquals(0, oProc.Kill(oThird.value.m_appRef));
		AssertEnds(oThird);
		assertEquals(0, oProc.Kill(oSecond.value.m_appRef));
		AssertEnds(oSecond);
	}

	private static void AssertEnds(CProcInfoHolder oInfo) throws Exception
	{
		// A pid that no longer exists means the process has already ended; otherwise get throws
		// TimeoutException if it does not end within 10 seconds.
		Optional<ProcessHandle> oHandle = ProcessHandle.of(Long.parseLong(oInfo.value.m_appRef.m_procId));
		if (oHandle.isPresent())
			oHandle.get().onExit().get(10, TimeUnit.SECONDS);
	}

	@Test
	public void cc_UnconfirmedProcessIsStopped() throws Exception
	{
		File oScript = new File("target/silent.sh");
		// The script never confirms its start, and "sleep 307" marks it among the node's children.
		Files.writeString(oScript.toPath(), "#!/bin/sh\nexec sleep 307\n");
		oScript.setExecutable(true);
		// una conferma rimasta in coda non vale per il processo nuovo
		SendUDP(new ExpMessage(ExpMessageId.ApplicationStarted.GetId(), new ExpApplicationRef("node1", "vecchio"), m_oNodeRef));
		Thread.sleep(1000);
		// Without a confirmation, CreateProcess returns -1, and the process must be gone within 40
		// checks of 250 ms, 10 seconds.
		assertEquals(-1, Proc().CreateProcess(oScript.getPath(), "", m_oMyRef, new CProcInfoHolder()));
		for (int i = 0; i < 40 && Child("sleep 307").isPresent(); i++)
			Thread.sleep(250);
		assertFalse(Child("sleep 307").isPresent());
	}

	@Test
	public void d_EventBrowserIsNotified() throws Exception
	{
		ExpMessageWithString oResponse = (ExpMessageWithString) Ask(ExpMessageId.BaseServiceConnectionRequest, "Event");
		IEvent oEvent = IEventHelper.narrow(CMediatore.GetORB().string_to_object(oResponse.GetString().substring("Event-->".length())));
		String sType = "NodeTest" + System.nanoTime();
		// The type is new, so the event found in the widest window is the one just written, and
		// its id must match the int carried by EventHappened.
		assertEquals(0, oEvent.RegisterBrowser(m_oMyRef, sType));
		m_oReceived.clear();
		assertEquals(0, oEvent.DoEvent(new EventProperties("prova", "test", "node1", sType, "", 1, 0f, 0f)));
		ExpMessage oMsg = m_oReceived.poll(30, TimeUnit.SECONDS);
		assertEquals(ExpMessageId.EventHappened.GetId(), oMsg.GetMessageId());
		assertTrue(oEvent.GetEventIds(sType, 0, Integer.MAX_VALUE)[0] == ((ExpMessageWithInt) oMsg).GetInt());

		// After both deregistrations, an event of the same type must produce no message within 3
		// seconds.
		assertEquals(0, oEvent.DeRegisterBrowser(m_oMyRef, sType));
		assertEquals(0, oEvent.RegisterBrowser(m_oMyRef, CEvents.AllEvents));
		assertEquals(0, oEvent.DeRegisterBrowser(m_oMyRef, CEvents.AllEvents));
		oEvent.DoEvent(new EventProperties("prova", "test", "node1", sType, "", 1, 0f, 0f));
		assertEquals(null, m_oReceived.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void e_SilentHolderIsRelaunchedWithItsParameters() throws Exception
	{
		ProcessHandle oHolder = Child("-id LDAP").get();
		// SIGSTOP freezes the LDAP holder without ending it, and the status must still report it
		// OK.
		new ProcessBuilder("kill", "-STOP", String.valueOf(oHolder.pid())).start().waitFor();
		try
		{
			String sStatus = Status();
			assertTrue(sStatus, sStatus.contains("LDAP OK"));
			oHolder.destroyForcibly();
			oHolder.onExit().get(10, TimeUnit.SECONDS);
			// Once the frozen holder is killed, a child whose command line carries -id LDAP
			// followed by -RegistryCnxString must exist.
			assertTrue(Child("-id LDAP -RegistryCnxString").isPresent());
		}
		finally
		{
			// Destroys the stopped holder if an assertion failed before it was killed.
			oHolder.destroyForcibly();
		}
	}

	@Test
	public void f_KillEndsNodeAndHolders() throws Exception
	{
		ProcessHandle oHolder = Child("-id MySQL").get();
		// Sys Kill must end the node within 60 seconds and its MySQL holder within 10 more, and
		// the holder's MySQL.stopped file must then appear within 10 seconds.
		SendUDP(new SysMessage(SysMessageId.Kill, ""));
		assertTrue(m_oNode.waitFor(60, TimeUnit.SECONDS));
		oHolder.onExit().get(10, TimeUnit.SECONDS);
		for (int i = 0; i < 40 && !new File(HOLDERS, "MySQL.stopped").exists(); i++)
			Thread.sleep(250);
		assertTrue(new File(HOLDERS, "MySQL.stopped").exists());
	}

	@Test
	public void g_MissingModeEndsWithError() throws Exception
	{
		// With another machine name and no -mode, the process must exit within 30 seconds, and its
		// output must name -mode.
		Process oProcess = Java("Experience.Bin.Experience.Experience1", "-machine", "node9").start();
		assertTrue(oProcess.waitFor(30, TimeUnit.SECONDS));
		assertTrue(new String(oProcess.getInputStream().readAllBytes()).contains("-mode"));
	}
}
