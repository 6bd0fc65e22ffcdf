package Experience.Lib.Messages.Message;

import Experience.Lib.Exceptions.ExpException;

import java.nio.ByteBuffer;

/**
 * Dati che viaggiano dentro un messaggio.
 */
public interface ISerializableForMessage
{
	/**
	 * Legge i valori dal buffer, dalla sua posizione corrente.
	 */
	boolean fromByteBuffer(ByteBuffer data) throws ExpException;

	/**
	 * Scrive i valori in un buffer grande esattamente getSize() byte.
	 */
	ByteBuffer toByteBuffer() throws ExpException;

	int getSize();
}
