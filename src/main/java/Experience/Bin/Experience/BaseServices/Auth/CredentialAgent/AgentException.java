/*
 * Checked exception with only a message; Agent throws it and CAuth catches and logs it.
 */
package Experience.Bin.Experience.BaseServices.Auth.CredentialAgent;

public class AgentException
																					extends
																					Exception
{
	public AgentException(String message)
	{
		super(message);
	}
}
