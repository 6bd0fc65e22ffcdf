package Experience.Lib.API;

/**
 * Sessione e utente del processo corrente.
 */
public class CAuths
{
	public static String	SessionId	= null;
	public static int		MyUserId	= -1;
}
