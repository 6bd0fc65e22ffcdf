package Experience.Lib.Messages.Message;

/**
 * Riceve i messaggi di tipo STSMessage.
 */
public interface STSListener
{
	void ProcSTSMessage(STSMessage msg);
}
