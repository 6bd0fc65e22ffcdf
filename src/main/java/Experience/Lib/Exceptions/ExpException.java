package Experience.Lib.Exceptions;

/**
 * Eccezione applicativa di Experience.
 */
public class ExpException extends Exception
{
	public ExpException(String sMessage)
	{
		super(sMessage);
	}
}
