package Experience.Bin.Experience.BaseServices;

import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Lib.API.CMediatore;
import Experience.Lib.API.CProcesses;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Services.BaseServiceId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.Servant;

/**
 * Per i test: crea un servizio di base come lo crea Experience1, lo pubblica e lo raggiunge
 * dall'ORB di un client attraverso la sua IOR (database di sql/schema.sql).
 */
public class BaseServiceClient
{
	private static ORB m_oClientORB = null;

	public static org.omg.CORBA.Object Publish(BaseServiceId eId, String sDBName) throws Exception
	{
		Vector<CAttribute> voParams = new Vector<CAttribute>();
		voParams.add(new CAttribute("dbserver", "127.0.0.1"));
		voParams.add(new CAttribute("dbname", sDBName));
		voParams.add(new CAttribute("dbuser", "experience"));
		voParams.add(new CAttribute("dbpwd", "experience"));
		Servant oServant = (Servant) Class.forName(eId.getServiceClassPath()).getConstructor(Vector.class).newInstance(voParams);
		CProcesses.NetAdress = new IPAddress("127.0.0.1");
		String sIOR = CMediatore.PublishService(oServant, eId.getId());

		if (m_oClientORB == null)
		{
			Properties oProps = new Properties();
			oProps.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
			oProps.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
			m_oClientORB = ORB.init(new String[0], oProps);
		}
		return m_oClientORB.string_to_object(sIOR);
	}

	// connessione diretta per controllare le righe scritte dal servizio
	public static Connection Connect(String sDBName) throws Exception
	{
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1/" + sDBName, "experience", "experience");
	}
}
