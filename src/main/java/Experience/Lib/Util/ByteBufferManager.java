/*
 * Writes, reads and sizes strings in the length-prefixed layout that all messages use.
 */
package Experience.Lib.Util;

import Experience.Lib.Exceptions.ExpException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stringhe nei buffer: lunghezza su 4 byte big-endian, poi un byte per carattere (ISO-8859-1).
 * Una stringa null viaggia con lunghezza -1.
 */
public class ByteBufferManager
{
	public static void WriteStringToByteBuffer(ByteBuffer oBuffer, String sString)
	{
		if (sString == null)
		{
			oBuffer.putInt(-1);
			return;
		}
		// Characters outside ISO-8859-1 are written as '?'.
		byte[] abString = sString.getBytes(StandardCharsets.ISO_8859_1);
		oBuffer.putInt(abString.length);
		// Assumes there is room; a buffer that is too small throws BufferOverflowException.
		oBuffer.put(abString);
	}

	public static String ReadStringFromByteBuffer(ByteBuffer oBuffer) throws ExpException
	{
		if (oBuffer.remaining() < 4)
			throw new ExpException("ByteBufferManager.ReadStringFromByteBuffer: buffer troncato");
		int iLength = oBuffer.getInt();
		if (iLength == -1)
			return null;
		// Rejects other negative lengths, and lengths beyond the data left, before allocating.
		if (iLength < 0 || iLength > oBuffer.remaining())
			throw new ExpException("ByteBufferManager.ReadStringFromByteBuffer: lunghezza non valida " + iLength);
		byte[] abString = new byte[iLength];
		oBuffer.get(abString);
		return Converter.BytesToString(abString);
	}

	public static int GetStringSize(String sString)
	{
		// Example: "abc" takes 4 + 3 = 7 bytes; null takes only 4.
		return 4 + (sString == null ? 0 : sString.length());
	}
}
