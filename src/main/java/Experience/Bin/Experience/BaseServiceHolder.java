package Experience.Bin.Experience;

import Experience.Lib.Services.ServiceTableEntry;

/**
 * This interface is implemented by ACR holders to make base service entries available to clients.
 */
public interface BaseServiceHolder 
{
	/**
	 * Gets the base service entry objects with the given id if any, otherwise null.
	 * @param creatorId The id of a service whose entry is requested.
	 * @return The base service entry objects with the given id if any, otherwise null.
	 */
	ServiceTableEntry GetBaseServiceData(String creatorId);
}
