package Experience.Bin.Experience.BaseServices.Auth;

import Experience.Bin.Experience.BaseServices.Auth.CredentialAgent.Agent;
import Experience.Bin.Experience.BaseServices.Auth.CredentialAgent.AgentException;
import Experience.Corba.Auth.IAuthPOA;
import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.Capability;
import Experience.Corba.StructuresDefinition.UserInfo;
import Experience.Lib.Services.Service;
import Experience.Lib.Util.O;

import java.util.Vector;

public class CAuth
						extends
						IAuthPOA
						implements
						Service
{
	// attributi di configurazione
	private final String	DBSERVER_PARAMETER_NAME				= "dbserver";
	private final String	DBNAME_PARAMETER_NAME					= "dbname";
	private final String	DBUSER_PARAMETER_NAME					= "dbuser";
	private final String	DBPWD_PARAMETER_NAME					= "dbpwd";

	// dati database
	public static String	DBServer											= null;
	public static String	DBName												= null;
	public static String	DBUser												= null;
	public static String	DBPwd													= null;

	public static String	ALL_USER_CAPABILITIES					= "all";

	public CAuth(Vector<CAttribute> voConfigParams)
	{
		// leggo la configurazione
		for (CAttribute oAttr : voConfigParams)
		{
			// server DB
			if (oAttr.m_name.equalsIgnoreCase(DBSERVER_PARAMETER_NAME))
				DBServer = oAttr.m_value;
			// nome DB
			if (oAttr.m_name.equalsIgnoreCase(DBNAME_PARAMETER_NAME))
				DBName = oAttr.m_value;
			// nome utente DB
			if (oAttr.m_name.equalsIgnoreCase(DBUSER_PARAMETER_NAME))
				DBUser = oAttr.m_value;
			// password utente DB
			if (oAttr.m_name.equalsIgnoreCase(DBPWD_PARAMETER_NAME))
				DBPwd = oAttr.m_value;
		}
	}

	// metodi CORBA
	/////////////////////////////////////////////////////////////////////////////////

	// Autentica utente
	@Override
	public UserInfo Authenticate(String sUser, String sPassword)
	{

		UserInfo oUser = null;

		try
		{
			// creo l'agente
			Agent oAgent = new Agent(sUser, sPassword);
			oUser = oAgent.GetUserInfo();
		}
		catch (AgentException e)
		{
			O.log(e);
		}

		return oUser;
	}

	// restituisce le capabilities dell'utente con id uid
	// data una certo gruppo di risorse
	@Override
	public Capability[] GetUserCapabilities(int uid, String sGroup)
	{

		Capability[] aoCapabilities = null;

		try
		{
			// creo l'agente
			Agent oAgent = new Agent(uid);
			aoCapabilities = oAgent.GetCapabilities(sGroup);
		}
		catch (AgentException e)
		{
			O.log(e);
		}

		return aoCapabilities;
	}

	// assegna capability a utente
	@Override
	public int AssignCapabilityToUser(int uid, String sGroup, String sResourceId)
	{

		int iRes = -1;

		try
		{
			// creo l'agente
			Agent oAgent = new Agent(uid);
			oAgent.AssignCapabilityToUser(sGroup, sResourceId);
			iRes = 0;
		}
		catch (AgentException e)
		{
			O.log(e);
		}

		return iRes;
	}

	// restituisce il parametro di fitness del servizio
	@Override
	public int GetFitness()
	{
		// il servizio parte sempre
		return 100;
	}
}
