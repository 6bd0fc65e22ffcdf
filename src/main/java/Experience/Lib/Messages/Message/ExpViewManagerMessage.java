/*
 * A serializable-data message whose id is fixed to ViewManagerCommand and which adds a command
 * string and a target string. On the wire these follow the serializable data, so reading goes
 * through the parent first and then takes the two strings in the same order.
 */
package Experience.Lib.Messages.Message;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * Comando per il ViewManager: comando, destinatario del comando e un dato.
 */
public class ExpViewManagerMessage extends ExpMessageWithSerializable
{
	private String m_sCommand;
	private String m_sTarget;

	public ExpViewManagerMessage(ExpApplicationRef sender, ExpApplicationRef destination, String sCommand, String sTarget, ISerializableForMessage data)
	{
		// When a message is decoded, Message.Deserialize overwrites this id with the one read from
		// the wire.
		super(ExpMessageId.ViewManagerCommand.GetId(), sender, destination, data);
		m_sCommand = sCommand;
		m_sTarget = sTarget;
	}

	public String GetCommand()
	{
		return m_sCommand;
	}

	public String GetTarget()
	{
		return m_sTarget;
	}

	public ISerializableForMessage GetData()
	{
		return GetSerializableData();
	}

	protected int GetFieldsSize()
	{
		// Either string may be null; a null string then costs 4 bytes. The parent's size still
		// needs the data to be non-null.
		return super.GetFieldsSize() + ByteBufferManager.GetStringSize(m_sCommand) + ByteBufferManager.GetStringSize(m_sTarget);
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		super.WriteFields(oBuffer);
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_sCommand);
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_sTarget);
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		super.ReadFields(oBuffer);
		m_sCommand = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
		m_sTarget = ByteBufferManager.ReadStringFromByteBuffer(oBuffer);
	}
}
