/*
 * Parses the node's XML configuration as a SAX handler and keeps the values in fields read through
 * plain getters. startElement matches tag names case-insensitively and routes each element to a
 * small reader; a parameter element attaches to whichever base or external service element opened
 * most recently. Attribute errors raised as ExpException are wrapped in SAXException. endDocument
 * rejects a configuration missing the IP, machine name or UDP port and fills in a default share
 * directory.
 */
package Experience.Bin.Experience;

import Experience.Bin.Experience.Holders.SingleExternalServiceHolder;
import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Lib.API.SettingsReader;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Services.BaseServiceId;

import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Settings extends SettingsReader
{
	private final static String	TAG_EXPERIENCE		="experience";
	private final static String	ATTR_IP				="ip";
	private final static String	ATTR_MACHINE_NAME	="name";
	private final static String	ATTR_BROADCAST_IP	="broadcast";
	private final static String	ATTR_PORT			="port";
	private final static String	ATTR_MODE			="mode";
	private final static String	TAG_SHARE_DIR		   ="shareDir";
	private final static String	ATTR_SHARE_DIR_NAME	   ="name";
	private final static String	ATTR_SHARE_DIR_CONNECT ="cmdConnect";
	private final static String	ATTR_SHARE_DIR_DISCONNECT ="cmdDisconnect";

	private final static String	TAG_BASESERVICE		="baseService";
	private final static String	ATTR_SERVICE_ID		="id";

	private final static String	TAG_EXTERNALSERVICE	="externalservice";
	private final static String	ATTR_HOLDER			="holder";
	private final static String	ATTR_CONFIG_FILE	="config";


	private final static String	TAG_UPDATE_MANAGER	="updateManager";
	private final static String	TAG_LOGIN_MANAGER	="loginManager";
	private final static String	ATTR_GUI			="GUI";

	private final static String	ATTR_EXEPATH		="exepath";

	private final static String	TAG_PARAMETER		="parameter";
	private final static String	ATTR_PAR_NAME		="name";
	private final static String	ATTR_PAR_VALUE		="value";

	private final static String	TAG_VIEW_MANAGER	="viewManager";
	private final static String  TAG_BUFFER_UNDERTAKER  = "bufferUndertaker";
	private final static String  ATTR_SECONDS	        = "seconds";

	private IPAddress					m_ip=null;
	private Vector<IPAddress>			m_aoBroadcastAddress=new Vector<IPAddress>();
	private String						m_machineName=null;
	/**
	 * -1 marks "not configured" and is rejected by endDocument.
	 */
	private int							m_UDPPort=-1;
	private Vector<BaseServiceLauncher>	m_baseServices=new Vector<BaseServiceLauncher>();
	private Vector<ExternalServiceRef>	m_externalServices=new Vector<ExternalServiceRef>();
	private String						m_sUpdateManagerExePath=null;
	private String						m_sLoginManagerExePath=null;
	private String                      m_viewManagerExePath=null;
	/**
	 * Service element that the next parameter elements attach to; null until the first service
	 * element.
	 */
	private Object						m_lastInsertedObj;
	/**
	 * -1 when the element is absent; MustDoBufferUndertaker treats zero and negative values as
	 * disabled.
	 */
	private int                         m_iBufferUndertakerSeconds= -1;
	private String						m_sShareDirCmdConnect=null;
	private String                      m_sShareDirName = null;
	private String						m_sShareDirCmdDisconnect=null;
	private boolean						m_bIsServer = false;

	@Override
	public void endDocument() throws SAXException
	{
		if (m_ip==null)
			throw new SAXException(new ExpException("Dati di configurazione insufficienti: indirizzo IP non specificato"));
		if (m_aoBroadcastAddress==null)
			throw new SAXException(new ExpException("Dati di configurazione insufficienti: netmask non specificato"));
		if (m_machineName==null)
			throw new SAXException(new ExpException("Dati di configurazione insufficienti: nome della machcina non specificato"));
		if (m_UDPPort==-1)
			throw new SAXException(new ExpException("Dati di configurazione insufficienti: porta UDP non specificata"));
		// Applied only after the whole document is read, so a share dir element anywhere in it
		// takes precedence.
		if (m_sShareDirName==null)
			m_sShareDirName="./tmp";
	}

	@Override
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException
	{
		try
		{
			// Each tag test is independent, so one element runs only the reader for its own tag.
			if (qName.equalsIgnoreCase(TAG_EXPERIENCE))
				GetExperienceAttr(attrs);
			if (qName.equalsIgnoreCase(TAG_SHARE_DIR))
				GetShareDir(attrs);
			if (qName.equalsIgnoreCase(TAG_BASESERVICE))
			{
				AddBaseService(attrs);
				// The element just appended becomes the target for following parameter elements.
				m_lastInsertedObj=m_baseServices.lastElement();
			}
			if (qName.equalsIgnoreCase(TAG_PARAMETER))
			{
				// A parameter before any service element is silently ignored, since instanceof is
				// false on null.
				if (m_lastInsertedObj instanceof BaseServiceLauncher)
					AddBaseServiceParameter(attrs,(BaseServiceLauncher)m_lastInsertedObj);
				if (m_lastInsertedObj instanceof ExternalServiceRef)
					AddExternalServiceParameter(attrs,(ExternalServiceRef)m_lastInsertedObj);
			}
			if (qName.equalsIgnoreCase(TAG_EXTERNALSERVICE))
			{
				AddExternalService(attrs);
				m_lastInsertedObj=m_externalServices.lastElement();
			}
			if (qName.equalsIgnoreCase(TAG_UPDATE_MANAGER))
				GetUpdateManager(attrs);
			if (qName.equalsIgnoreCase(TAG_LOGIN_MANAGER))
				GetLoginManager(attrs);
			if (qName.equalsIgnoreCase(TAG_VIEW_MANAGER))
				GetViewManager(attrs);
			if (qName.equalsIgnoreCase(TAG_BUFFER_UNDERTAKER))
				m_iBufferUndertakerSeconds = Integer.parseInt(SearchAttribute(attrs, ATTR_SECONDS));
		}
		catch (ExpException e)
		{
			throw new SAXException(e);
		}
	}

	private void GetShareDir(Attributes attrs) throws ExpException
	{
		// Without a name attribute the connect and disconnect commands are ignored as well.
		if (ExistAttribute(attrs,ATTR_SHARE_DIR_NAME))
		{
			m_sShareDirName=SearchAttribute(attrs,ATTR_SHARE_DIR_NAME);
			if (ExistAttribute(attrs,ATTR_SHARE_DIR_CONNECT))
				m_sShareDirCmdConnect=SearchAttribute(attrs,ATTR_SHARE_DIR_CONNECT);
			if (ExistAttribute(attrs,ATTR_SHARE_DIR_DISCONNECT))
				m_sShareDirCmdDisconnect=SearchAttribute(attrs,ATTR_SHARE_DIR_DISCONNECT);
		}
	}

	private void GetViewManager(Attributes attrs) throws ExpException { m_viewManagerExePath=SearchAttribute(attrs,ATTR_EXEPATH); }

	private void GetUpdateManager(Attributes attrs) throws ExpException
	{
		// A missing exepath resets the path to null instead of calling SearchAttribute.
		if (ExistAttribute(attrs,ATTR_EXEPATH))
			m_sUpdateManagerExePath=SearchAttribute(attrs,ATTR_EXEPATH);
		else
			m_sUpdateManagerExePath=null;

	}

	private void GetLoginManager(Attributes attrs) throws ExpException
	{
		if (ExistAttribute(attrs,ATTR_EXEPATH))
			m_sLoginManagerExePath=SearchAttribute(attrs,ATTR_EXEPATH);
		else
			m_sLoginManagerExePath=null;
	}

	private void AddExternalService(Attributes attrs) throws ExpException
	{
		ExternalServiceRef ref=new ExternalServiceRef();
		ref.setServiceId(SearchAttribute(attrs,ATTR_SERVICE_ID));
		ref.setHolder(SearchAttribute(attrs,ATTR_HOLDER));
		if (ExistAttribute(attrs,ATTR_CONFIG_FILE))
			ref.addParameter(new CAttribute(SingleExternalServiceHolder.ID_QUALIFIER,SearchAttribute(attrs,ATTR_CONFIG_FILE)));
		m_externalServices.add(ref);
	}

	private void AddBaseService(Attributes attrs) throws ExpException
	{
		BaseServiceLauncher bsl=new BaseServiceLauncher(SearchAttribute(attrs,ATTR_SERVICE_ID));
		m_baseServices.add(bsl);
	}

	private void AddExternalServiceParameter(Attributes attrs, ExternalServiceRef ref) throws ExpException
	{
		CAttribute attr=new CAttribute(SearchAttribute(attrs,ATTR_PAR_NAME),SearchAttribute(attrs,ATTR_PAR_VALUE));
		ref.addParameter(attr);
	}

	private void AddBaseServiceParameter(Attributes attrs, BaseServiceLauncher bsl) throws ExpException
	{
		CAttribute attr=new CAttribute(SearchAttribute(attrs,ATTR_PAR_NAME),SearchAttribute(attrs,ATTR_PAR_VALUE));
		bsl.addParameter(attr);
	}

	private void GetExperienceAttr(Attributes attrs) throws ExpException
	{
		m_machineName=SearchAttribute(attrs,ATTR_MACHINE_NAME);

		String sAttr;

		m_ip=new IPAddress(SearchAttribute(attrs,ATTR_IP));

		sAttr=SearchAttribute(attrs,ATTR_BROADCAST_IP);

		String[] ssBroadcastIP=sAttr.split(",|;|:");
		for (String sIP:ssBroadcastIP)
		{
			m_aoBroadcastAddress.add(new IPAddress(sIP));
		}

		// A non-numeric port throws NumberFormatException, which escapes the ExpException catch in
		// startElement.
		m_UDPPort=Integer.parseInt(SearchAttribute(attrs,ATTR_PORT));

		m_bIsServer=false;
		if (ExistAttribute(attrs,ATTR_MODE))
		{
			String sMode=SearchAttribute(attrs,ATTR_MODE);
			// Only "server", in any case, selects server mode; any other value or no attribute
			// leaves it false.
			m_bIsServer=sMode.equalsIgnoreCase("server");
		}
	}

	public Settings(String sXMLData)
	{
		super(sXMLData);
	}

	public IPAddress GetNetAddress()
	{
		return m_ip;
	}

	public Vector<IPAddress> GetBroadcastNetAddress() throws ExpException
	{
		// Returns the field itself, so changes made by the caller show up here.
		return m_aoBroadcastAddress;
	}

	public String GetMachineName()
	{
		return m_machineName;
	}

	public Vector<BaseServiceLauncher> GetBaseServiciesToStart()
	{
		return m_baseServices;
	}

	public BaseServiceLauncher GetRegistryLauncher()
	{
		for (Iterator<BaseServiceLauncher> iter=m_baseServices.iterator();iter.hasNext();)
		{
			BaseServiceLauncher l=iter.next();
			// Returns the first launcher whose id equals the registry id ignoring case, or null
			// when none is configured.
			if (l.getServideId().equalsIgnoreCase(BaseServiceId.Registry.getId()))
				return l;
		}
		return null;
	}

	public Vector<ExternalServiceRef> GetExternalServiciesToStart()
	{
		return m_externalServices;
	}

	public String GetUpdateManagerExePath()
	{
		return m_sUpdateManagerExePath;
	}

	public String GetLoginManagerExePath()
	{
		return m_sLoginManagerExePath;
	}

	public int getUDPPort()
	{
		return m_UDPPort;
	}

	public String getViewManagerExePath()
	{
		return m_viewManagerExePath;
	}

	public boolean MustDoBufferUndertaker()
	{
		// Any value of zero or below, including the -1 default, disables it.
		if (m_iBufferUndertakerSeconds>0)
			return true;
		
		return false;
	}

	public int GetBufferUndertakerSeconds()
	{
		return m_iBufferUndertakerSeconds;
	}

	public String GetShareDir()
	{
		return m_sShareDirName;
	}

	public String getShareDirCmdConnect()
	{
		return m_sShareDirCmdConnect;
	}

	public String getShareDirCmdDisconnect()
	{
		return m_sShareDirCmdDisconnect;
	}

	public boolean IsServer()
	{
		return m_bIsServer;
	}
}
