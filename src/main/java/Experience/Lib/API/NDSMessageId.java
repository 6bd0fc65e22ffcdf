package Experience.Lib.API;

/**
 * Id dei messaggi del servizio dei nomi (NDSMessage).
 */
public enum NDSMessageId
{
	Announce, NameRequest, NameConflict, NameResolution;

	public int GetId()
	{
		return ordinal();
	}
}
