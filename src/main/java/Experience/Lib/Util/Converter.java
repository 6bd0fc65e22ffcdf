package Experience.Lib.Util;

import Experience.Corba.StructuresDefinition.CGUID;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Conversioni tra byte, stringhe (ISO-8859-1) e CGUID (16 byte big-endian, prima la parte alta).
 */
public class Converter
{
	public static String BytesToString(byte[] abBytes)
	{
		return new String(abBytes, StandardCharsets.ISO_8859_1);
	}

	public static byte[] CGuidToBytes(CGUID oGuid)
	{
		return ByteBuffer.allocate(16).putLong(oGuid.m_lMostSig).putLong(oGuid.m_lLeastSig).array();
	}

	public static CGUID BytesToCGuid(byte[] abBytes)
	{
		ByteBuffer oBuffer = ByteBuffer.wrap(abBytes);
		return new CGUID(oBuffer.getLong(), oBuffer.getLong());
	}
}
