package Experience.Lib.API;

/**
 * Id dei messaggi di scoperta dei servizi (SDSMessage).
 */
public enum SDSMessageId
{
	ServiceRequest;

	public int GetId()
	{
		return ordinal();
	}
}
