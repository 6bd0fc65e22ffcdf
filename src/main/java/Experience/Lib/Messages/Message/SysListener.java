package Experience.Lib.Messages.Message;

/**
 * Riceve i messaggi di tipo SysMessage.
 */
public interface SysListener
{
	void ProcSysMessage(SysMessage msg);
}
