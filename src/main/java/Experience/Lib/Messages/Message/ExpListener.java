package Experience.Lib.Messages.Message;

import Experience.Lib.Exceptions.ExpException;

/**
 * Riceve i messaggi di tipo ExpMessage.
 */
public interface ExpListener
{
	void ProcExpMessage(ExpMessage msg) throws ExpException;
}
