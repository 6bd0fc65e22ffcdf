/*
 * Loads the settings of one external-service holder from the registry key
 * ACR4Settings\Holders\<id> and exposes them through read-only getters. All reading happens once,
 * in the constructor. The protocol is read without a presence check. Every other attribute is read
 * only when ExistAttribute reports it, and otherwise keeps its default: null, or -1 for the port.
 */
package Experience.Bin.Experience.Holders;

import Experience.Lib.API.Registry.CRegistryKey;
import Experience.Lib.API.Registry.RegistryHandler;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.IPAddress;

public class HolderSettings extends RegistryHandler {
	
	private static final String ATTR_IP = "ip";
	private static final String ATTR_PORT = "port";
	private static final String ATTR_PROTOCOL = "protocol";
	private static final String ATTR_START_COMMAND = "start";
	private static final String ATTR_STOP_COMMAND = "stop";
	private static final String ATTR_USER = "user";
	private static final String ATTR_PASSWORD = "password";

	private String				m_id = null;
	private String				m_startCommand = null;
	private String				m_stopCommand = null;
	private IPAddress			m_IPAddress = null;
	/**
	 * -1 means no port is configured; SingleExternalServiceHolder appends a port only when
	 * getPort() is greater than zero.
	 */
	private int					m_port = -1;
	private String				m_protocol = null;
	private String				m_userName = null;
	private String				m_password = null;
	
	public HolderSettings(String sServiceId) throws ExpException {
		m_id = sServiceId;
		
		// The id is appended to the path, so id "db1" opens the key ACR4Settings\Holders\db1.
		CRegistryKey oKey = OpenAllMachinesKey("ACR4Settings\\Holders\\" + m_id);
		
		// Unlike the attributes below, the protocol is read unconditionally.
		m_protocol = ReadAttribute(oKey, ATTR_PROTOCOL);
		if (ExistAttribute(oKey, ATTR_IP)) {
			m_IPAddress = new IPAddress(ReadAttribute(oKey, ATTR_IP));
		}
		if (ExistAttribute(oKey, ATTR_PORT)) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
			// unchecked and leaves the constructor.
			m_port = Integer.parseInt(ReadAttribute(oKey, ATTR_PORT));
		}
		if (ExistAttribute(oKey, ATTR_START_COMMAND)) {
			m_startCommand = ReadAttribute(oKey, ATTR_START_COMMAND);
		}
		if (ExistAttribute(oKey, ATTR_STOP_COMMAND)) {
			m_stopCommand = ReadAttribute(oKey, ATTR_STOP_COMMAND);
		}
		if (ExistAttribute(oKey, ATTR_USER)) {
			m_userName = ReadAttribute(oKey, ATTR_USER);
		}
		if (ExistAttribute(oKey, ATTR_PASSWORD)) {
			m_password = ReadAttribute(oKey, ATTR_PASSWORD);
		}
	}

	public String getId() {
		return m_id;
	}
	
	public IPAddress getIPAddress() {
		return m_IPAddress;
	}

	public int getPort() {
		return m_port;
	}

	public String getProtocol() {
		return m_protocol;
	}

	public String getStartCommand() {
		return m_startCommand;
	}
	
	public String getStopCommand() {
		return m_stopCommand;
	}

	/**
	 * True only when the start attribute existed in the key; the holder runs this command only in
	 * that case.
	 */
	public boolean hasStartCommand() {
		if (m_startCommand != null) {
			return true;
		}
		
		return false;
	}
	
	public boolean hasStopCommand() {
		if (m_stopCommand != null) {
			return true;
		}
		
		return false;
	}

	public String getPassword() {
		return m_password;
	}

	public String getUserName() {
		return m_userName;
	}
}
