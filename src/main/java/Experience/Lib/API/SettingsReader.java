package Experience.Lib.API;

import Experience.Lib.Exceptions.ExpException;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX per leggere impostazioni da un testo XML; la lettura avviene in Parse(), non nel costruttore.
 */
public class SettingsReader extends DefaultHandler
{
	private String m_sXML;

	public SettingsReader(String sXML)
	{
		m_sXML = sXML;
	}

	/**
	 * Legge il testo XML con questo oggetto come handler.
	 * @throws ExpException se la lettura fallisce o l'handler la rifiuta.
	 */
	public void Parse() throws ExpException
	{
		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(m_sXML)), this);
		}
		catch (SAXException e)
		{
			if (e.getException() instanceof ExpException)
				throw (ExpException)e.getException();
			throw new ExpException("Impostazioni non valide: " + e.getMessage());
		}
		catch (Exception e)
		{
			throw new ExpException("Impossibile leggere le impostazioni: " + e.getMessage());
		}
	}

	protected boolean ExistAttribute(Attributes attrs, String sName)
	{
		for (int i = 0; i < attrs.getLength(); i++)
		{
			if (attrs.getQName(i).equalsIgnoreCase(sName))
				return true;
		}
		return false;
	}

	/**
	 * Valore dell'attributo con il nome dato, ignorando maiuscole e minuscole.
	 * @throws ExpException se l'attributo manca.
	 */
	protected String SearchAttribute(Attributes attrs, String sName) throws ExpException
	{
		for (int i = 0; i < attrs.getLength(); i++)
		{
			if (attrs.getQName(i).equalsIgnoreCase(sName))
				return attrs.getValue(i);
		}
		throw new ExpException("Attributo non trovato: " + sName);
	}
}
