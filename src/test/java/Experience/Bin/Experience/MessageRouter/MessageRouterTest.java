/*
 * Starts one MessageRouter on UDP port 47391 whose broadcast list holds only loopback, so it
 * receives its own remote messages. Every listener feeds one queue, and each test sends messages
 * in a set order and reads them back with Next. Exp messages are instead dispatched to a local
 * IPCServer pipe named like the destination application. The router started in Start is shared by
 * all tests and closed once after them.
 */
package Experience.Bin.Experience.MessageRouter;

import static org.junit.Assert.*;

import Experience.Bin.Experience.ServiceResolution;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.API.NDSMessageId;
import Experience.Lib.API.SDSMessageId;
import Experience.Lib.API.STSMessageId;
import Experience.Lib.API.SysMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.IPCNativeInterface.IPCServer;
import Experience.Lib.Messages.Message.*;
import Experience.Lib.Services.ServiceTableEntry;
import Experience.Lib.Util.SerializableTypes.SerString;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * I messaggi attraversano il MessageRouter (UDP) e le pipe locali e tornano uguali.
 */
public class MessageRouterTest
{
	private static MessageRouter m_router;
	/**
	 * Shared by the NDS, STS, SDS and Sys listeners, so the tests expect messages in the order
	 * they were sent.
	 */
	private static LinkedBlockingQueue<Message> m_received = new LinkedBlockingQueue<Message>();
	private static IPAddress m_ip;

	@BeforeClass
	public static void Start() throws ExpException
	{
		m_ip = new IPAddress("127.0.0.1");
		// The static process identity is set before the router is built, and the pipe test sends
		// from this reference.
		CProcesses.MyRef = new ExpApplicationRef("provaB", "router");
		CProcesses.NetAdress = m_ip;
		Vector<IPAddress> aoBroadcast = new Vector<IPAddress>();
		aoBroadcast.add(m_ip);
		// PortInUseIsRefused reuses this port while this router holds it.
		m_router = new MessageRouter(47391, null, aoBroadcast);
		m_router.AddNDSListener(msg -> m_received.add(msg));
		m_router.AddSTSListener(msg -> m_received.add(msg));
		m_router.AddSDSListener(msg -> m_received.add(msg));
		m_router.AddSysListener(msg -> m_received.add(msg));
		// Daemon, so a router thread still running does not keep the JVM alive after the tests.
		m_router.setDaemon(true);
		m_router.start();
	}

	@AfterClass
	public static void Stop()
	{
		m_router.Close();
	}

	/**
	 * Waits up to 5 seconds for the next message; a timeout fails the test, and so does a message
	 * of another class.
	 */
	private static <T> T Next(LinkedBlockingQueue<? super T> queue, Class<T> c) throws InterruptedException
	{
		Object o = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull("messaggio non arrivato", o);
		assertEquals(c, o.getClass());
		return c.cast(o);
	}

	@Test
	public void RemoteMessagesComeBackOverUDP() throws Exception
	{
		ExpApplicationRef sender = new ExpApplicationRef("provaB", "mittente");
		ServiceTableEntry row = new ServiceTableEntry("provaB", "MySQL", "cnx", 5);
		STSMessage sts = new STSMessage(STSMessageId.UpdateGlobalTable.GetId());
		sts.AddRow(row);
		// Two broadcasts and two direct sends to the loopback address, one for each listener type.
		m_router.SendRemoteBroadcastMessage(new NDSMessage(NDSMessageId.NameRequest, m_ip, "altra"));
		m_router.SendRemoteBroadcastMessage(sts);
		m_router.SendRemoteMessage(new SDSMessage(SDSMessageId.ServiceRequest.GetId(), sender, "Log"), m_ip);
		m_router.SendRemoteMessage(new SysMessage(SysMessageId.KillAdvice, "120"), m_ip);

		NDSMessage nds = Next(m_received, NDSMessage.class);
		assertEquals(NDSMessageId.NameRequest.GetId(), nds.GetMessageId());
		assertEquals(m_ip, nds.getSenderIP());
		assertEquals("altra", nds.getName());
		STSMessage sts2 = Next(m_received, STSMessage.class);
		assertEquals(STSMessageId.UpdateGlobalTable.GetId(), sts2.GetMessageId());
		assertEquals(1, sts2.getRows().size());
		// Equality of the ServiceTableEntry checks that every field of the row came through.
		assertEquals(row, sts2.getRows().get(0));
		SDSMessage sds = Next(m_received, SDSMessage.class);
		assertEquals(sender, sds.GetSender());
		assertEquals("Log", sds.getServiceId());
		SysMessage sys = Next(m_received, SysMessage.class);
		// FromOrdinal turns the numeric id back into the enum constant.
		assertEquals(SysMessageId.KillAdvice, SysMessageId.FromOrdinal(sys.GetMessageId()));
		assertEquals("120", sys.GetData());
	}

	@Test
	public void ExpMessagesReachAnotherLocalPipe() throws Exception
	{
		LinkedBlockingQueue<ExpMessage> piped = new LinkedBlockingQueue<ExpMessage>();
		// The pipe name equals the destination's procId "altra-app", so the dispatched messages
		// reach this pipe.
		IPCServer pipe = new IPCServer("altra-app", msg -> piped.add(msg));
		pipe.start();
		ExpApplicationRef me = CProcesses.MyRef;
		ExpApplicationRef dest = new ExpApplicationRef("provaB", "altra-app");
		try
		{
			// A null string here and a null application reference below must come back as null.
			m_router.DispatchExpMessage(new ExpMessageWithString(ExpMessageId.ServiceConnectionResponse.GetId(), me, dest, null));
			m_router.DispatchExpMessage(new ExpMessageWithSerializable(ExpMessageId.SDSBaseServiceDisovered.GetId(), me, dest, new ServiceResolution("Log", "IOR:01")));
			m_router.DispatchExpMessage(new ExpMessageWithApplicationRef(ExpMessageId.ViewManagerRef.GetId(), me, dest, null));
			m_router.DispatchExpMessage(new ExpViewManagerMessage(me, dest, "MsgBox", "ViewManager", new SerString("ciao")));

			ExpMessageWithString str = Next(piped, ExpMessageWithString.class);
			assertEquals(ExpMessageId.ServiceConnectionResponse.GetId(), str.GetMessageId());
			assertEquals(me, str.GetSender());
			assertEquals(dest, str.GetDestination());
			assertNull(str.GetString());
			ServiceResolution res = (ServiceResolution) Next(piped, ExpMessageWithSerializable.class).GetSerializableData();
			assertEquals("Log", res.getName());
			assertEquals("IOR:01", res.getServiceConnectionString());
			assertNull(Next(piped, ExpMessageWithApplicationRef.class).GetApplicationRef());
			ExpViewManagerMessage vm = Next(piped, ExpViewManagerMessage.class);
			// No id is passed to this constructor, yet the message must carry ViewManagerCommand.
			assertEquals(ExpMessageId.ViewManagerCommand.GetId(), vm.GetMessageId());
			assertEquals("MsgBox", vm.GetCommand());
			assertEquals("ViewManager", vm.GetTarget());
			assertEquals("ciao", ((SerString) vm.GetData()).GetString());
		}
		finally
		{
			// Closed in finally so the pipe name is freed even when an assertion fails.
			pipe.Close();
		}
	}

	@Test(expected = ExpException.class)
	public void PortInUseIsRefused() throws ExpException
	{
		// Binding the same port again while m_router is open must fail.
		new MessageRouter(47391, null, new Vector<IPAddress>());
	}

	@Test(expected = ExpException.class)
	public void UnknownSysMessageIdIsRefused() throws ExpException
	{
		// values().length is one past the last ordinal, so no constant matches it.
		SysMessageId.FromOrdinal(SysMessageId.values().length);
	}
}
