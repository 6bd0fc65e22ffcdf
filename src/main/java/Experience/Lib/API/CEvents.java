package Experience.Lib.API;

/**
 * Costanti del servizio eventi.
 */
public class CEvents
{
	/**
	 * Tipo di evento con cui un browser si registra per tutti gli eventi.
	 */
	public static final String	AllEvents	= "AllEvents";
}
