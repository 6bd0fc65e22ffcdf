/*
 * Checks CommandLineParameters on alternating "-name value" tokens. Surrounding double quotes are
 * stripped from a value. An absent name makes Contains return false, and GetParameterAsString
 * throws ExpException for it.
 */
package Experience.Lib.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Experience.Lib.Exceptions.ExpException;

import org.junit.Test;

/**
 * Parametri "-nome valore" come li passa Runtime.exec.
 */
public class CommandLineParametersTest
{
	private CommandLineParameters m_oParams = new CommandLineParameters(new String[] { "-id", "MySQL", "-RegistryCnxString", "\"config/registry.xml\"" });

	@Test
	public void TogliLeVirgolette() throws Exception
	{
		assertEquals("config/registry.xml", m_oParams.GetParameterAsString("-RegistryCnxString"));
	}

	@Test(expected = ExpException.class)
	public void ParametroAssente() throws Exception
	{
		assertFalse(m_oParams.Contains("-mode"));
		m_oParams.GetParameterAsString("-mode");
	}
}
