package Experience.Lib.API;

import Experience.Lib.Exceptions.ExpException;

/**
 * Parametri della riga di comando, a coppie "-nome valore".
 */
public class CommandLineParameters
{
	private String[] m_asArgs;

	public CommandLineParameters(String[] args)
	{
		m_asArgs = args;
	}

	public boolean Contains(String sName)
	{
		return IndexOf(sName) >= 0;
	}

	/**
	 * Valore del parametro senza le virgolette che lo racchiudono (Runtime.exec le lascia).
	 * @throws ExpException se il parametro o il suo valore mancano.
	 */
	public String GetParameterAsString(String sName) throws ExpException
	{
		int i = IndexOf(sName);
		if (i < 0 || i + 1 >= m_asArgs.length)
			throw new ExpException("Parametro non trovato: " + sName);
		String sValue = m_asArgs[i + 1];
		if (sValue.length() > 1 && sValue.startsWith("\"") && sValue.endsWith("\""))
			sValue = sValue.substring(1, sValue.length() - 1);
		return sValue;
	}

	private int IndexOf(String sName)
	{
		for (int i = 0; i < m_asArgs.length; i++)
		{
			if (m_asArgs[i].equalsIgnoreCase(sName))
				return i;
		}
		return -1;
	}
}
