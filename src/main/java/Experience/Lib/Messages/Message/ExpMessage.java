package Experience.Lib.Messages.Message;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;

import java.nio.ByteBuffer;

/**
 * Messaggio tra applicazioni: mittente e destinatario. Sul filo dopo l'id va il tipo
 * (posizione della classe in NewKinds), poi i due riferimenti e i campi della sottoclasse.
 */
public class ExpMessage extends Message
{
	private ExpApplicationRef m_sender;
	private ExpApplicationRef m_destination;

	public ExpMessage(int id, ExpApplicationRef sender, ExpApplicationRef destination)
	{
		super(1, id);
		m_sender = sender;
		m_destination = destination;
	}

	// un messaggio vuoto per tipo, nell'ordine dei codici di tipo
	private static ExpMessage[] NewKinds()
	{
		return new ExpMessage[] { new ExpMessage(0, null, null), new ExpMessageWithString(0, null, null, null),
			new ExpMessageWithInt(0, null, null, 0), new ExpMessageWithSerializable(0, null, null, null),
			new ExpMessageWithApplicationRef(0, null, null, null), new ExpViewManagerMessage(null, null, null, null, null) };
	}

	static ExpMessage NewByKind(int iKind)
	{
		return NewKinds()[iKind];
	}

	public ExpApplicationRef GetSender()
	{
		return m_sender;
	}

	public ExpApplicationRef GetDestination()
	{
		return m_destination;
	}

	protected int GetFieldsSize()
	{
		return 4 + GetRefSize(m_sender) + GetRefSize(m_destination);
	}

	protected void WriteFields(ByteBuffer oBuffer) throws ExpException
	{
		int iKind = 0;
		for (ExpMessage oKind : NewKinds())
		{
			if (oKind.getClass() == getClass())
				break;
			iKind++;
		}
		oBuffer.putInt(iKind);
		WriteRef(oBuffer, m_sender);
		WriteRef(oBuffer, m_destination);
	}

	protected void ReadFields(ByteBuffer oBuffer) throws ExpException
	{
		m_sender = ReadRef(oBuffer);
		m_destination = ReadRef(oBuffer);
	}
}
