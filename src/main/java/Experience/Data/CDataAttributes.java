/*
 * Keeps name/value attributes in insertion order: built empty, from an array or by Add, then read
 * by name, as the live vector or as a fresh array.
 */
package Experience.Data;

import Experience.Corba.StructuresDefinition.CAttribute;

import java.util.Arrays;
import java.util.Vector;

/**
 * Elenco ordinato di coppie nome/valore.
 */
public class CDataAttributes
{
	private Vector<CAttribute> m_attributes = new Vector<CAttribute>();

	public CDataAttributes()
	{
	}

	public CDataAttributes(CAttribute[] aoAttributes)
	{
		m_attributes.addAll(Arrays.asList(aoAttributes));
	}

	public void Add(CAttribute oAttribute)
	{
		m_attributes.add(oAttribute);
	}

	public Vector<CAttribute> GetAttributes()
	{
		return m_attributes;
	}

	/**
	 * Valore del primo attributo con quel nome, null se manca.
	 */
	public String GetValue(String sName)
	{
		// Linear scan, so with duplicate names the earliest added wins; names compare
		// case-sensitively.
		for (CAttribute oAttribute : m_attributes)
			if (oAttribute.m_name.equals(sName))
				return oAttribute.m_value;
		return null;
	}

	public CAttribute[] ConvertToArrayOfCAttribute()
	{
		return m_attributes.toArray(new CAttribute[0]);
	}
}
