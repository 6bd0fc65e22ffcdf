package Experience.Bin.Experience;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Messages.Message.Message;

/**
 * This interface allows to send request messages.
 */
public interface MessageSender
{
	/**
	 * Sends a message to a remote receiver.
	 * @param oMessage The message to send.
	 * @param oDestinationIP The destination IP.
	 * @throws ExpException If the transmission failed.
	 */
	void SendRemoteMessage(Message oMessage, IPAddress oDestinationIP) throws ExpException;
	
	/**
	 * Sends a message in broadcast.
	 * @param oMessage The message to send.
	 * @throws ExpException If the transmission failed.
	 */
	void SendRemoteBroadcastMessage(Message oMessage) throws ExpException;
			
	
	/**
	 * Sends a local message.
	 * @param oMessage The message to send.
	 * @throws ExpException If the transmission failed.
	 */
	void SendLocalMessage(ExpMessage oMessage) throws ExpException;
}
