package Experience.Lib.API;

import Experience.Lib.Exceptions.ExpException;

/**
 * Id dei messaggi di sistema (SysMessage): l'id e' la posizione nell'elenco.
 */
public enum SysMessageId
{
	Kill, KillAdvice, ServiceStatusRequest;

	public static SysMessageId FromOrdinal(int iOrdinal) throws ExpException
	{
		if (iOrdinal < 0 || iOrdinal >= values().length)
			throw new ExpException("Messaggio di sistema sconosciuto: " + iOrdinal);
		return values()[iOrdinal];
	}
}
