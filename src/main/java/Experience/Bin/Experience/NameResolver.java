package Experience.Bin.Experience;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.IPAddress;

/**
 * This interface is implemented by classes that can provide a network name resolution.
 */
public interface NameResolver 
{
	/**
	 * Resolves the given name if known to an IP.
	 * @param name The name to resolve.
	 * @return the IP if resolution is successful.
	 * @throws ExpException if the name is not known.
	 */
	IPAddress ResolveName(String name) throws ExpException;
}
