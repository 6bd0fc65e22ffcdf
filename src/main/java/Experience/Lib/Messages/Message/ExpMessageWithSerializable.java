/*
 * Carries an ISerializableForMessage whose concrete class name comes before its bytes, so the
 * receiver can create the right class by reflection and then let it read itself. Subclasses append
 * their own fields after the data.
 */
package Experience.Lib.Messages.Message;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * Messaggio tra applicazioni con un dato serializzabile: sul filo il nome della sua classe,
 * poi i suoi byte; chi riceve lo ricostruisce col costruttore senza argomenti e fromByteBuffer.
 */
public class ExpMessageWithSerializable extends ExpMessage
{
	private ISerializableForMessage m_data;

	public ExpMessageWithSerializable(int id, ExpApplicationRef sender, ExpApplicationRef destination, ISerializableForMessage data)
	{
		super(id, sender, destination);
		m_data = data;
	}

	public ISerializableForMessage GetSerializableData()
	{
		return m_data;
	}

	protected int GetFieldsSize()
	{
		// Serializing requires m_data to be non-null, because both its class name and its size are
		// taken from it.
		return super.GetFieldsSize() + ByteBufferManager.GetStringSize(m_data.getClass().getName()) + m_data.getSize();
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		super.WriteFields(oBuffer);
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_data.getClass().getName());
		// array() is the whole backing array, so getSize must match exactly the bytes that
		// toByteBuffer writes.
		oBuffer.put(m_data.toByteBuffer().array());
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		super.ReadFields(oBuffer);
		String sClass = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
		try
		{
			// The class needs a public no-argument constructor; a missing class or constructor
			// becomes an ExpException.
			m_data = (ISerializableForMessage) Class.forName(sClass).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new ExpException("Impossibile creare il dato " + sClass + ": " + e);
		}
		// fromByteBuffer leaves the position just after the data, where any subclass fields begin.
		m_data.fromByteBuffer(oBuffer);
	}
}
