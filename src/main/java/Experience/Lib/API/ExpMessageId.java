/*
 * Ids are enum ordinals, so inserting or reordering constants renumbers every later id for all
 * processes exchanging messages.
 */
package Experience.Lib.API;

/**
 * Id dei messaggi tra applicazioni (ExpMessage).
 */
public enum ExpMessageId
{
	SessionId, ApplicationStarted, ServiceStarted, Exit, ServiceDataHolderRequest, ServiceDataHolderResponse,
	BaseServiceConnectionRequest, BaseServiceConnectionResponce, ServiceConnectionRequest, ServiceConnectionResponse,
	SDSBaseServiceDisovered, ViewManagerRef, ApplicationManagerRef, EventHappened, ViewManagerCommand;

	public int GetId()
	{
		return ordinal();
	}
}
