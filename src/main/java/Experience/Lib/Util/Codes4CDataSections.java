package Experience.Lib.Util;

import Experience.Corba.StructuresDefinition.CGUID;

/**
 * GUID che identificano il tipo di ogni sezione dati di una sorgente.
 */
public class Codes4CDataSections
{
	public static final CGUID CGUID_CLogData = new CGUID(0x3F1C2A7E5B6D4E01L, 0x9A8B7C6D5E4F3A01L);
	public static final CGUID CGUID_CProcInfoTable = new CGUID(0x3F1C2A7E5B6D4E02L, 0x9A8B7C6D5E4F3A02L);
	public static final CGUID CGUID_ExpDate = new CGUID(0x3F1C2A7E5B6D4E03L, 0x9A8B7C6D5E4F3A03L);
}
