package Experience.Lib.Messages.Message;

/**
 * Riceve i messaggi di tipo NDSMessage.
 */
public interface NDSListener
{
	void ProcNDSMessage(NDSMessage msg);
}
