package Experience.Bin.Experience.BaseServices.Auth.CredentialAgent;

import Experience.Bin.Experience.BaseServices.Auth.CAuth;
import Experience.Corba.StructuresDefinition.Capability;
import Experience.Corba.StructuresDefinition.UserInfo;
import Experience.Data.ConnectionManager;
import Experience.Data.DBServerDrivers;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class Agent
{
	/**************************************************************************
	 * PRIVATE DATA *
	 *************************************************************************/

	// database connection manager
	private ConnectionManager	m_oConnectionManager	= null;

	// identità utente
	private int								m_iUserId;
	private String						m_sUserName;

	// stringhe di connessione
	// nome server di autenticazione
	private String						m_sAuthServer;
	// nome dominio
	private String						m_sDomainName;

	/**************************************************************************
	 * PUBLIC CONSTRUCTORS *
	 *************************************************************************/

	// costruisco l'oggetto autenticando l'utente
	// user deve contenere lo username e il dominio (utente@dominio)
	// pwd contiene la password
	public Agent(String sUserName, String sPassword) throws AgentException
	{
		if (sUserName == null)
			throw new AgentException("CAuths.Authenticate: user == null");

		if (sPassword == null)
			throw new AgentException("CAuths.Authenticate: password == null");

		// apro la connessione
		m_oConnectionManager = new ConnectionManager(CAuth.DBServer + "/" + CAuth.DBName, CAuth.DBUser, CAuth.DBPwd);

		// setto il server che validera' l'utente
		// utente@dominio => sUserData[0] = utente
		// sUserData[1] = dominio
		String sUserData[] = sUserName.split("@");

		// verifico il nome
		if (sUserData.length != 2)
			throw new AgentException("Nome utente non corretto!");

		// imposto l'agent per l'autenticazione
		SetAuthServer(sUserData[1]);

		// autentico l'utente
		Authenticate(sUserData[0], sPassword);
	}

	// costruisco l'oggetto con l'id dell'utente
	public Agent(int iUserId) throws AgentException
	{
		// apro la connessione
		m_oConnectionManager = new ConnectionManager(CAuth.DBServer + "/" + CAuth.DBName, CAuth.DBUser, CAuth.DBPwd);

		// imposto il server per autenticazione
		SetAuthServer(iUserId);

		m_iUserId = iUserId;
	}

	/**************************************************************************
	 * PUBLIC METHODS *
	 *************************************************************************/

	// assegna una capability (gruppo e risorsa) ad un utente
	public void AssignCapabilityToUser(String sGroup, String sResourceId) throws AgentException
	{
		String sQuery;

		// preparo la query
		sQuery = "INSERT INTO usersresources VALUES(?, ?, ?)";

		try
		{
			try
			{
				// verifico la connessione
				Connect();

				// preparo l'interrogazione
				PreparedStatement oStatement = m_oConnectionManager.GetConnection().prepareStatement(sQuery);

				// setto i parametri della query
				oStatement.setInt(1, m_iUserId);
				oStatement.setString(2, sGroup);
				oStatement.setString(3, sResourceId);

				// eseguo la query
				oStatement.executeUpdate();
			}
			finally
			{
				// chiudo la connessione
				Disconnect();
			}
		}
		catch (Exception e)
		{
			O.log(e);
			throw new AgentException("Agent.AssignCapabilityToUser: impossible assegnare la risorsa all'utente");
		}
	}

	// restituisce le capabilities dell'utente
	// per un certo gruppo di risorse
	public Capability[] GetCapabilities(String sGroup)
	{
		Capability[] aoCapabilities = null;
		String sQuery;

		// verifico se ho un gruppo di capacities o tutto quelle
		// assegnate all'utente
		boolean bHasGroup = !sGroup.equalsIgnoreCase(CAuth.ALL_USER_CAPABILITIES);

		try
		{
			if (m_sAuthServer == null)
				throw new AgentException("Agent.GetCapabilities: m_sAuthServer == null");

			// preparo la query
			sQuery = "SELECT ResourceGroup, ResourceId FROM " + "Auth.usersresources WHERE " + "UserId = ?";

			// aggiungo eventualmente il controllo sul gruppo di risorse
			if (bHasGroup)
				sQuery += " AND ResourceGroup = ?";

			try
			{
				// apro la connessione
				Connect();

				// preparo l'interrogazione
				PreparedStatement oStatement = m_oConnectionManager.GetConnection().prepareStatement(sQuery);

				// setto i parametri della query
				oStatement.setInt(1, m_iUserId);

				// eventualmente il controllo sul gruppo di capabilities
				if (bHasGroup)
				{
					oStatement.setString(2, sGroup);
				}

				// eseguo la query
				ResultSet oResultSet = oStatement.executeQuery();

				Vector<Capability> voCapabilities = new Vector<Capability>();

				// ottengo le capabilities
				while (oResultSet.next())
				{
					// leggo i dati della singola risorsa
					voCapabilities.add(new Capability(oResultSet.getString("ResourceGroup"), oResultSet.getString("ResourceId")));
				}

				// creo l'array da restituire al chiamante
				aoCapabilities = voCapabilities.toArray(new Capability[voCapabilities.size()]);

			}
			finally
			{
				// chiudo la connessione al db server
				Disconnect();
			}
		}
		catch (Exception e)
		{
			O.log(e);
		}

		return aoCapabilities;
	}

	// restituisce l'id dell'utente
	public int GetUserId()
	{
		return m_iUserId;
	}

	// restituisce i dati dell'utente
	public UserInfo GetUserInfo()
	{
		return new UserInfo(m_iUserId, m_sUserName, m_sDomainName);
	}

	/**************************************************************************
	 * PRIVATE METHODS *
	 *************************************************************************/

	// autentica l'utente
	// se autenticato imposta id e nome dell'utente,
	// altrimenti registra l'errore nel log e lancia AgentException
	private void Authenticate(String sUsername, String sPassword) throws AgentException
	{
		String sQuery;

		try
		{
			// controllo che il server di autenticazione sia stato impostato
			if (m_sAuthServer == null)
				throw new AgentException("Agent.Authenticate: m_sAuthServer == null");

			// preparo la query
			sQuery = "SELECT * FROM users WHERE UserName = ? AND Password = ?";

			try
			{
				// verifico la connessione
				Connect();

				// preparo l'interrogazione
				PreparedStatement oStatement = m_oConnectionManager.GetConnection().prepareStatement(sQuery);

				// setto i parametri della query
				oStatement.setString(1, sUsername);
				oStatement.setString(2, sPassword);

				// eseguo la query
				ResultSet oResultSet = oStatement.executeQuery();

				// controllo se l'utente esiste
				if (oResultSet.next())
				{
					m_iUserId = oResultSet.getInt("UserId");
					m_sUserName = sUsername;
				}

				else
					// autenticazione fallita
					throw new AgentException("Agent.Authenticate: Authentication failed");
			}
			finally
			{
				// chiudo la connessione
				Disconnect();
			}
		}
		catch (Exception e)
		{
			O.log(e);
			throw new AgentException("Agent.Authenticate: Authentication failed");
		}

	}

	private void SetAuthServer(String sDomainName) throws AgentException
	{
		String sQuery;

		// preparo la query
		sQuery = "SELECT AuthServer FROM domainschema WHERE DomainName = ?";

		try
		{
			try
			{
				// verifico la connessione
				Connect();

				// preparo l'interrogazione
				PreparedStatement oStatement = m_oConnectionManager.GetConnection().prepareStatement(sQuery);

				// setto i parametri della query
				oStatement.setString(1, sDomainName);

				// eseguo la query
				ResultSet oResultSet = oStatement.executeQuery();

				// controllo se il dominio esiste
				if (oResultSet.next())
				{
					// setto l'agente per l'autenticazione
					m_sAuthServer = oResultSet.getString("AuthServer");
					m_sDomainName = sDomainName;
				}
			}
			finally
			{
				// chiudo la connessione
				Disconnect();
			}
		}
		catch (Exception e)
		{
			O.log(e);
			throw new AgentException("Agent.SetAuthServer: m_sAuthServer == null");
		}
	}

	// imposta il server per eseguire l'autenticazione
	private void SetAuthServer(int iUserID) throws AgentException
	{
		String sQuery;

		// preparo la query
		sQuery = "SELECT AuthServer FROM domainschema WHERE DomainId = ?";

		try
		{
			// ricavo l'id del dominio dall'id dell'utente
			// il primo byte
			// [8Bit dominio][24Bit utente]
			byte bDomainId = (byte) ((iUserID & 0xff000000) >> 24);

			try
			{

				// verifico la connessione
				Connect();

				// preparo l'interrogazione
				PreparedStatement oStatement = m_oConnectionManager.GetConnection().prepareStatement(sQuery);

				// setto i parametri della query
				oStatement.setInt(1, bDomainId & 0xff);

				// eseguo la query
				ResultSet oResultSet = oStatement.executeQuery();

				// controllo se il dominio esiste
				if (oResultSet.next())
				{
					// setto l'agente per l'autenticazione
					m_sAuthServer = oResultSet.getString("AuthServer");
				}
			}
			finally
			{
				// chiudo la connessione
				Disconnect();
			}
		}
		catch (Exception e)
		{
			O.log(e);
			throw new AgentException("Agent.SetAuthServer: m_sAuthServer == null");
		}

	}

	// apre la connessione al db
	private void Connect() throws ExpException
	{
		// se il gestore della connessione non esiste lo creo
		if (m_oConnectionManager == null)
		{
			m_oConnectionManager = new ConnectionManager(CAuth.DBServer + "/" + CAuth.DBName, CAuth.DBUser, CAuth.DBPwd);
		}

		if (!m_oConnectionManager.IsConnected())
		{
			m_oConnectionManager.OpenConnection(DBServerDrivers.MySql);
		}
	}

	// chiude la connessione al database server
	private void Disconnect()
	{
		if (m_oConnectionManager != null)
			m_oConnectionManager.CloseConnection();
	}
}
