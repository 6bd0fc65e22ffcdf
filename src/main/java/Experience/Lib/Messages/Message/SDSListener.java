package Experience.Lib.Messages.Message;

/**
 * Riceve i messaggi di tipo SDSMessage.
 */
public interface SDSListener
{
	void ProcSDSMessage(SDSMessage msg);
}
