/*
 * Builds a tree from an XML element: its name attribute, child "key" elements as subkeys and child
 * "attribute" elements as name/value pairs, both kept in document order. Lookups walk that tree by
 * backslash-separated path or by attribute name.
 */
package Experience.Lib.API.Registry;

import Experience.Lib.Exceptions.ExpException;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Chiave del registro: nome, sottochiavi e attributi nell'ordine del file.
 */
public class CRegistryKey
{
	private String m_sName;
	private Vector<CRegistryKey> m_aoSubKeys = new Vector<CRegistryKey>();
	private Vector<CRegistryAttribute> m_aoAttributes = new Vector<CRegistryAttribute>();

	CRegistryKey(Element oElement)
	{
		// DOM getAttribute returns an empty string, not null, when "name" is absent.
		m_sName = oElement.getAttribute("name");
		for (Node oNode = oElement.getFirstChild(); oNode != null; oNode = oNode.getNextSibling())
		{
			// Skips text, comments and other non-element nodes; elements with other tag names are
			// ignored as well.
			if (!(oNode instanceof Element))
				continue;
			Element oChild = (Element)oNode;
			if (oChild.getTagName().equals("key"))
				m_aoSubKeys.add(new CRegistryKey(oChild));
			else if (oChild.getTagName().equals("attribute"))
				m_aoAttributes.add(new CRegistryAttribute(oChild.getAttribute("name"), oChild.getAttribute("value")));
		}
	}

	/**
	 * Sottochiave dal percorso relativo "a\\b\\c"; i nomi si confrontano ignorando maiuscole e minuscole.
	 */
	public CRegistryKey GetSubKeyFar(String sPath) throws ExpException
	{
		CRegistryKey oKey = this;
		// Splits on a single backslash, so "Machines\PC1" gives "Machines" then "PC1"; each step
		// takes the first matching child.
		for (String sName : sPath.split("\\\\"))
		{
			CRegistryKey oFound = null;
			for (CRegistryKey oSubKey : oKey.m_aoSubKeys)
			{
				if (oSubKey.m_sName.equalsIgnoreCase(sName))
				{
					oFound = oSubKey;
					break;
				}
			}
			if (oFound == null)
				throw new ExpException("Chiave di registro non trovata: " + sPath);
			oKey = oFound;
		}
		return oKey;
	}

	public int GetSubKeysCount()
	{
		return m_aoSubKeys.size();
	}

	public CRegistryKey GetSubKey(int i)
	{
		return m_aoSubKeys.get(i);
	}

	public String GetKeyName()
	{
		return m_sName;
	}

	public int GetAttributesCount()
	{
		return m_aoAttributes.size();
	}

	public CRegistryAttribute GetAttribute(int i)
	{
		return m_aoAttributes.get(i);
	}

	/**
	 * Primo attributo con il nome dato (ignorando maiuscole e minuscole), altrimenti null.
	 */
	public CRegistryAttribute GetAttribute(String sName)
	{
		// As with subkeys, the first match wins among duplicates.
		for (CRegistryAttribute oAttr : m_aoAttributes)
		{
			if (oAttr.m_name.equalsIgnoreCase(sName))
				return oAttr;
		}
		return null;
	}
}
