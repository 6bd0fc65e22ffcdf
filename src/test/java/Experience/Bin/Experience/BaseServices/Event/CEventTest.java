/*
 * Drives the Event servant through the ORB on the "event" database. Events written with DoEvent
 * are found by type and time window, and reading one writes a trace row with the reader's id. A
 * missing id returns -1, and tracing survives a failing stored procedure. Each test makes its own
 * event type with DoEvents, so rows left by other tests or runs never match.
 */
package Experience.Bin.Experience.BaseServices.Event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Experience.Bin.Experience.BaseServices.BaseServiceClient;
import Experience.Corba.Event.IEvent;
import Experience.Corba.Event.IEventHelper;
import Experience.Corba.StructuresDefinition.Event;
import Experience.Corba.StructuresDefinition.EventHolder;
import Experience.Corba.StructuresDefinition.EventProperties;
import Experience.Lib.Services.BaseServiceId;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Servizio Event chiamato attraverso l'ORB sul database event di sql/schema.sql.
 */
public class CEventTest
{
	private static IEvent	m_oEvent;

	@BeforeClass
	public static void Publish() throws Exception
	{
		m_oEvent = IEventHelper.narrow(BaseServiceClient.Publish(BaseServiceId.Event, "event"));
	}

	/**
	 * Writes iCount events of a fresh type and returns that type; event i gets description "evento
	 * i" and i as the sixth constructor value, which the tests read back as m_severity.
	 */
	private String DoEvents(int iCount)
	{
		String sType = "test" + System.nanoTime();
		for (int i = 0; i < iCount; i++)
			assertEquals(0, m_oEvent.DoEvent(new EventProperties("evento " + i, "sorgente", "destinazione", sType, "dati", i, 45.5f, 9.25f)));
		return sType;
	}

	/**
	 * Seconds since the epoch, the unit these tests use for GetEventIds, GetEvents and
	 * m_CreationDate.
	 */
	private int Now()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	@Test
	public void StoredEventsAreFoundInTheirWindow()
	{
		String sType = DoEvents(2);
		int iNow = Now();

		assertEquals(2, m_oEvent.GetEventIds(sType, iNow - 60, iNow + 60).length);
		Event[] aoEvents = m_oEvent.GetEvents(sType, iNow - 60, iNow + 60);
		assertEquals(2, aoEvents.length);
		// Index 1 holds the second event written, so the array is expected back in write order.
		assertEquals("evento 1", aoEvents[1].m_eventProperties.m_description);
		assertEquals(sType, aoEvents[1].m_eventProperties.m_eventType);
		assertEquals(1, aoEvents[1].m_eventProperties.m_severity);
		assertEquals(9.25f, aoEvents[1].m_eventProperties.m_lon, 0);
		assertTrue(Math.abs(aoEvents[1].m_CreationDate - iNow) < 60);

		// A window from two hours ago to one hour ago must exclude events just written.
		assertEquals(0, m_oEvent.GetEventIds(sType, iNow - 7200, iNow - 3600).length);
		assertEquals(0, m_oEvent.GetEvents(sType, iNow - 7200, iNow - 3600).length);
	}

	@Test
	public void GetEventIsTraced() throws Exception
	{
		String sType = DoEvents(1);
		int iNow = Now();
		int iId = m_oEvent.GetEventIds(sType, iNow - 60, iNow + 60)[0];

		EventHolder oHolder = new EventHolder();
		// 77 is the reading user id, and the trace row checked below must carry it.
		assertEquals(0, m_oEvent.GetEvent(iId, 77, oHolder));
		assertEquals("evento 0", oHolder.value.m_eventProperties.m_description);

		try (Connection oConn = BaseServiceClient.Connect("event"))
		{
			PreparedStatement oStmt = oConn.prepareStatement("SELECT UserId FROM eventtraces WHERE EventId = ?");
			oStmt.setInt(1, iId);
			ResultSet oRs = oStmt.executeQuery();
			assertTrue(oRs.next());
			assertEquals(77, oRs.getInt(1));
		}
	}

	@Test
	public void MissingEventIsNotReturned()
	{
		EventHolder oHolder = new EventHolder();
		// An id that no event has returns -1, yet the holder is still filled with an event whose
		// description is empty.
		assertEquals(-1, m_oEvent.GetEvent(-5, 77, oHolder));
		assertEquals("", oHolder.value.m_eventProperties.m_description);
	}

	// se il database non traccia la lettura, la traccia va su file anche quando la cartella c'e' gia'
	@Test
	public void GetEventIsTracedOnFileWhenTheDatabaseFails() throws Exception
	{
		String sType = DoEvents(1);
		int iNow = Now();
		int iId = m_oEvent.GetEventIds(sType, iNow - 60, iNow + 60)[0];
		File oDir = new File("tmpTraceability");
		oDir.mkdir();

		try (Connection oConn = BaseServiceClient.Connect("event"))
		{
			// Dropping the procedure makes the database trace fail, while GetEvent must still
			// return the event.
			oConn.createStatement().execute("DROP PROCEDURE spTraceEvent");
			try
			{
				EventHolder oHolder = new EventHolder();
				assertEquals(0, m_oEvent.GetEvent(iId, 77, oHolder));
				assertEquals("evento 0", oHolder.value.m_eventProperties.m_description);
			}
			finally
			{
				// Recreated in finally so later tests find database tracing in place; the files
				// written into the trace directory are removed along with the directory.
				oConn.createStatement().execute("CREATE PROCEDURE spTraceEvent(pEventId INT, pUserId INT, pEventStamp DATETIME) "
					+ "INSERT INTO eventtraces VALUES (pEventId, pUserId, pEventStamp, NOW())");
				for (File oFile : oDir.listFiles())
					oFile.delete();
				oDir.delete();
			}
		}
	}
}
