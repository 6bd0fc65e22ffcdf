package Experience.Lib.API;

/**
 * Id dei messaggi della tabella globale dei servizi (STSMessage).
 */
public enum STSMessageId
{
	UpdateRequest, UpdateGlobalTable;

	public int GetId()
	{
		return ordinal();
	}
}
