/*
 * Drives the Log servant through the ORB on the "Log" database. WriteLog sends a serialized
 * CLogData. OpenLog opens a cursor over one application and time range and returns its number in
 * an IntHolder. GetFirstLog and NextLog fill a handle holder with each entry until NextLog returns
 * -1, and CloseLog ends the cursor. Servant exceptions reach the client as CORBA UNKNOWN, which
 * AssertServerFault checks by the exception name in the message.
 */
package Experience.Bin.Experience.BaseServices.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Experience.Bin.Experience.BaseServices.BaseServiceClient;
import Experience.Corba.Log.ILog;
import Experience.Corba.Log.ILogHelper;
import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.CSorgenteHandleHolder;
import Experience.Data.ExpDate;
import Experience.Lib.CSorgenteManager;
import Experience.Lib.Services.BaseServiceId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.UNKNOWN;

/**
 * Servizio Log chiamato attraverso l'ORB sul database Log di sql/schema.sql.
 */
public class CLogTest
{
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	private static final long	DAY	= 86400000L;
	private static ILog			m_oLog;

	@BeforeClass
	public static void Publish() throws Exception
	{
		m_oLog = ILogHelper.narrow(BaseServiceClient.Publish(BaseServiceId.Log, "Log"));
	}

	/**
	 * Each entry gets two columns, the second repeating the message, so an entry read back can be
	 * matched to its own columns.
	 */
	private int WriteLog(String sApp, int iLevel, String sMessage, String sBook) throws Exception
	{
		CLogData oData = new CLogData(sApp, iLevel, ExpDate.Now(), sBook);
		oData.m_message = sMessage;
		oData.m_columns.Add(new CAttribute("utente", "admin"));
		oData.m_columns.Add(new CAttribute("modulo", sMessage));
		return m_oLog.WriteLog(CSorgenteManager.Serialize(oData));
	}

	private int OpenLog(String sApp, long lFrom, long lTo, IntHolder oHandle) throws Exception
	{
		// Both range bounds travel as serialized ExpDate handles built from milliseconds.
		return m_oLog.OpenLog(sApp, CSorgenteManager.Serialize(new ExpDate(new Date(lFrom))),
			CSorgenteManager.Serialize(new ExpDate(new Date(lTo))), 2, 10, oHandle);
	}

	private CLogData Read(CSorgenteHandleHolder oHolder) throws Exception
	{
		CLogData oData = new CLogData();
		CSorgenteManager.Deserialize(oHolder.value, oData);
		return oData;
	}

	@Test
	public void WrittenLogsAreReadBack() throws Exception
	{
		// A nanoTime suffix keeps entries from other tests and runs out of the opened cursor.
		String sApp = "app" + System.nanoTime();
		assertEquals(0, WriteLog(sApp, 3, "primo", "Default"));
		assertEquals(0, WriteLog(sApp, 4, "secondo", "Default"));
		// This level-1 entry must not be read back: the set check below expects only the other
		// two.
		assertEquals(0, WriteLog(sApp, 1, "sotto il livello", "Default"));

		long lNow = System.currentTimeMillis();
		IntHolder oHandle = new IntHolder();
		assertEquals(0, OpenLog(sApp, lNow - DAY, lNow + DAY, oHandle));
		// l'handle aperto resta valido anche dopo una garbage collection
		System.gc();

		Set<String> asRead = new HashSet<String>();
		CSorgenteHandleHolder oHolder = new CSorgenteHandleHolder();
		assertEquals(0, m_oLog.GetFirstLog(oHandle.value, oHolder));
		CLogData oData = Read(oHolder);
		assertEquals(sApp, oData.m_appName);
		assertEquals("admin", oData.m_columns.GetValue("utente"));
		assertEquals(oData.m_message, oData.m_columns.GetValue("modulo"));
		// The cursor order of the two entries is not fixed, so the expected level follows from the
		// message read.
		assertEquals(oData.m_message.equals("primo") ? 3 : 4, oData.m_level);
		asRead.add(oData.m_message);

		assertEquals(0, m_oLog.NextLog(oHandle.value, oHolder));
		asRead.add(Read(oHolder).m_message);
		// -1 marks the end of the cursor after the two matching entries.
		assertEquals(-1, m_oLog.NextLog(oHandle.value, oHolder));
		assertEquals(new HashSet<String>(Arrays.asList("primo", "secondo")), asRead);

		assertEquals(0, m_oLog.CloseLog(oHandle.value));
		// A closed cursor number is refused by the servant with IllegalArgumentException.
		AssertServerFault(() -> m_oLog.NextLog(oHandle.value, oHolder), "IllegalArgumentException");
	}

	private void AssertServerFault(Runnable oCall, String sCause)
	{
		try
		{
			oCall.run();
			fail("nessun errore dal servizio");
		}
		catch (UNKNOWN e)
		{
			// The exception class name travels in the UNKNOWN message, which also becomes the
			// assertion text if the check fails.
			assertTrue(e.getMessage(), e.getMessage().contains(sCause));
		}
	}

	@Test
	public void LogOfUnknownBookIsNotStored() throws Exception
	{
		String sApp = "app" + System.nanoTime();
		// An unknown book name gives -1, and, as the direct query checks, no row is written.
		assertEquals(-1, WriteLog(sApp, 3, "perso", "NessunLibro"));

		try (Connection oConn = BaseServiceClient.Connect("Log"))
		{
			PreparedStatement oStmt = oConn.prepareStatement("SELECT COUNT(*) FROM LogMessages WHERE applicationName = ?");
			oStmt.setString(1, sApp);
			ResultSet oRs = oStmt.executeQuery();
			oRs.next();
			assertEquals(0, oRs.getInt(1));
		}
	}

	@Test
	public void LogWithoutColumnsIsReadBackWithItsTime() throws Exception
	{
		String sApp = "app" + System.nanoTime();
		long lTime = 1588672800000L; // 5 maggio 2020, 10:00 UTC
		CLogData oData = new CLogData(sApp, 3, new ExpDate(new Date(lTime)), "Default");
		oData.m_message = "senza colonne";
		assertEquals(0, m_oLog.WriteLog(CSorgenteManager.Serialize(oData)));

		IntHolder oHandle = new IntHolder();
		assertEquals(0, OpenLog(sApp, lTime - 60000, lTime + 60000, oHandle));
		CSorgenteHandleHolder oHolder = new CSorgenteHandleHolder();
		assertEquals(0, m_oLog.GetFirstLog(oHandle.value, oHolder));
		CLogData oRead = Read(oHolder);
		assertEquals("senza colonne", oRead.m_message);
		assertEquals(0, oRead.m_columns.GetAttributes().size());
		// m_date keeps seconds, so the millisecond time is divided by 1000.
		assertEquals(lTime / 1000, oRead.m_date.GetTime());

		// mezz'ora dopo, nello stesso giorno, non c'e' nulla
		assertEquals(0, OpenLog(sApp, lTime + 1800000, lTime + 3600000, oHandle));
		// The empty window still opens with 0; reading its first entry fails in the servant with
		// ArrayIndexOutOfBounds.
		AssertServerFault(() -> m_oLog.GetFirstLog(oHandle.value, oHolder), "ArrayIndexOutOfBounds");
	}
}
