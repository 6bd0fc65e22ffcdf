/*
 * Compares CGUIDs by value, both 64-bit halves, not by object identity.
 */
package Experience.Lib;

import Experience.Corba.StructuresDefinition.CGUID;

/**
 * Operazioni sui CGUID.
 */
public class CGuidManager
{
	public static boolean AreEquals(CGUID oFirst, CGUID oSecond)
	{
		return oFirst.m_lMostSig == oSecond.m_lMostSig && oFirst.m_lLeastSig == oSecond.m_lLeastSig;
	}
}
