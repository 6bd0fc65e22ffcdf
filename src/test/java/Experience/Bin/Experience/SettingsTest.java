/*
 * Parses XML strings directly with Settings, with no registry involved. Parse has to run before
 * the getters, and a document with no ip attribute must fail with a fixed message.
 */
package Experience.Bin.Experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Experience.Lib.Exceptions.ExpException;

import org.junit.Test;

/**
 * Lettura di una configurazione XML attraverso Settings e SettingsReader.
 */
public class SettingsTest
{
	@Test
	public void LeggeLaConfigurazione() throws Exception
	{
		// The broadcast attribute holds two addresses separated by a semicolon, which become the
		// two list entries checked below. Mode server makes IsServer true.
		Settings oSettings = new Settings("<Experience NAME=\"node1\" ip=\"127.0.0.1\" broadcast=\"127.255.255.255;127.0.0.255\" port=\"47001\" mode=\"server\">"
				+ "<baseService id=\"Auth\"><parameter name=\"dbname\" value=\"Auth\"/></baseService></Experience>");
		oSettings.Parse();
		assertEquals("node1", oSettings.GetMachineName());
		assertEquals("127.0.0.1", oSettings.GetNetAddress().toString());
		assertEquals(2, oSettings.GetBroadcastNetAddress().size());
		assertEquals(47001, oSettings.getUDPPort());
		assertTrue(oSettings.IsServer());
		assertEquals("Auth", oSettings.GetBaseServiciesToStart().get(0).getParameter("dbname"));
	}

	@Test
	public void SenzaIpFallisceAFineDocumento()
	{
		try
		{
			// The document has no ip attribute, so Parse throws. The exact message text is
			// asserted, so rewording it breaks this test.
			new Settings("<settings><shareDir name=\"/tmp/x\"/></settings>").Parse();
			fail();
		}
		catch (ExpException e)
		{
			assertEquals("Dati di configurazione insufficienti: indirizzo IP non specificato", e.getMessage());
		}
	}
}
