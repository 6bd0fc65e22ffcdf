/*
 * Wraps simple values as ISerializableForMessage so they can travel inside an
 * ExpMessageWithSerializable.
 */
package Experience.Lib.Util;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ISerializableForMessage;

import java.nio.ByteBuffer;

/**
 * Tipi semplici che possono viaggiare dentro un messaggio.
 */
public class SerializableTypes
{
	/**
	 * Una stringa (anche null) serializzabile in un messaggio.
	 */
	public static class SerString implements ISerializableForMessage
	{
		private String m_sString;

		/**
		 * Needed to rebuild the value by reflection when a message is decoded.
		 */
		public SerString()
		{
		}

		public SerString(String sString)
		{
			m_sString = sString;
		}

		public String GetString()
		{
			return m_sString;
		}

		public boolean fromByteBuffer(ByteBuffer oData) throws ExpException
		{
			m_sString = ByteBufferManager.ReadStringFromByteBuffer(oData);
			return true;
		}

		public ByteBuffer toByteBuffer() throws ExpException
		{
			// Exactly getSize bytes, since the enclosing message copies the whole backing array.
			ByteBuffer oBuffer = ByteBuffer.allocate(getSize());
			ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_sString);
			return oBuffer;
		}

		public int getSize()
		{
			return ByteBufferManager.GetStringSize(m_sString);
		}
	}
}
