/*
 * Round-trips a CLogData through CSorgenteManager.Serialize and Deserialize. It also checks that a
 * handle of the wrong type, or one cut short, is refused with ExpException.
 */
package Experience.Bin.Experience.BaseServices.Log;

import static org.junit.Assert.assertEquals;

import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.CSorgenteHandle;
import Experience.Data.ExpDate;
import Experience.Lib.CSorgenteManager;
import Experience.Lib.Exceptions.ExpException;

import java.util.Date;

import org.junit.Test;

/**
 * Un CLogData passa per un CSorgenteHandle come lo usano CLog e CLogDataServer.
 */
public class CLogDataTest
{
	@Test
	public void RoundTripKeepsFieldsColumnsAndDate() throws Exception
	{
		CLogData oData = new CLogData("app", 2, new ExpDate(new Date(1234567000L)), "Libro");
		// A non-ASCII character here and an empty column value below check that text survives the
		// encoding unchanged.
		oData.m_message = "ciao è";
		oData.m_columns.Add(new CAttribute("utente", "mario"));
		oData.m_columns.Add(new CAttribute("vuoto", ""));

		CLogData oRead = new CLogData();
		CSorgenteManager.Deserialize(CSorgenteManager.Serialize(oData), oRead);

		assertEquals("app", oRead.m_appName);
		assertEquals("Libro", oRead.m_sBookName);
		assertEquals("ciao è", oRead.m_message);
		assertEquals(2, oRead.m_level);
		// The date keeps whole seconds: 1234567000 ms comes back as 1234567.
		assertEquals(1234567, oRead.m_date.GetTime());
		assertEquals(2, oRead.m_columns.GetAttributes().size());
		assertEquals("mario", oRead.m_columns.GetValue("utente"));
		assertEquals("", oRead.m_columns.GetValue("vuoto"));
	}

	@Test(expected = ExpException.class)
	public void DateHandleIsRefused() throws Exception
	{
		// The handle carries an ExpDate, so reading it into a CLogData must fail.
		CSorgenteManager.Deserialize(CSorgenteManager.Serialize(new ExpDate()), new CLogData());
	}

	@Test(expected = ExpException.class)
	public void TruncatedHandleIsRefused() throws Exception
	{
		CSorgenteHandle oHandle = CSorgenteManager.Serialize(new ExpDate());
		// Cutting the buffer to 10 bytes leaves content that ends early, and it is refused even
		// when read into its own type.
		oHandle.m_abBuffer = java.util.Arrays.copyOf(oHandle.m_abBuffer, 10);
		CSorgenteManager.Deserialize(oHandle, new ExpDate());
	}
}
