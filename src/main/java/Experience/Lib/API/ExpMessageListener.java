package Experience.Lib.API;

import Experience.Lib.Messages.Message.ExpMessage;

/**
 * Gestore dei messaggi di applicazione con un certo id.
 */
public abstract class ExpMessageListener
{
	private int	m_iMessageId;

	public ExpMessageListener(int iMessageId)
	{
		m_iMessageId = iMessageId;
	}

	public int GetMessageId()
	{
		return m_iMessageId;
	}

	public abstract void ProcMsg(ExpMessage msg);
}
