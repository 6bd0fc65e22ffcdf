/*
 * Checks that the supplied registry file is read into the node's settings: holders, services to
 * launch, base services, launcher parameters and network values. Every test first calls Init,
 * which sets the static CProcesses.MyRef and loads the registry, so each test starts from the same
 * global state. The machine name passed to Init decides the outcome: node1 is read successfully,
 * while node2 makes the RegistrySettings constructor throw ExpException.
 */
package Experience.Bin.Experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Experience.Bin.Experience.Holders.HolderSettings;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.Registry.CRegistry;
import Experience.Lib.API.Registry.CRegistryKey;
import Experience.Lib.API.Registry.RegistryAttributeNames;
import Experience.Lib.API.Registry.RegistryPaths;
import Experience.Lib.Exceptions.ExpException;

import org.junit.Test;

/**
 * Lettura del registro fornito (config/registry.xml) come la fanno Experience1 e gli holder.
 */
public class RegistrySettingsTest
{
	private static void Init(String sMachine) throws ExpException
	{
		// Both the process reference and the loaded registry are static globals, so they are reset
		// here before any settings object is built.
		CProcesses.MyRef = new ExpApplicationRef(sMachine, "x");
		CRegistry.Init("config/registry.xml");
	}

	@Test
	public void LeggeLeImpostazioniStandalone() throws Exception
	{
		Init("node1");
		RegistrySettings oSettings = new RegistrySettings("standalone");
		// The index-based checks depend on the order of entries in the file: the second holder is
		// LDAP, and the fourth base service carries dbname Log.
		assertEquals(2, oSettings.GetHoldersToStart().size());
		assertEquals("LDAP", oSettings.GetHoldersToStart().get(1).getServiceId());
		assertTrue(oSettings.GetHoldersToStart().get(1).getHolder().endsWith("Holders.LDAPHolder"));
		assertEquals("Archive", oSettings.GetSerivicesToStart().get(0).getServiceId());
		assertEquals(5, oSettings.GetBaseServiciesToStart().size());
		assertEquals("Log", oSettings.GetBaseServiciesToStart().get(3).getParameter("dbname"));
		assertEquals("LDAP", oSettings.GetRegistryLauncher().getParameter("ldapHolder"));
		// The broadcast addresses come back as a list, and this registry yields one entry.
		assertEquals("127.255.255.255", oSettings.GetBroadcastNetAddress().get(0).toString());
		assertEquals(47001, oSettings.getUDPPort());
		assertEquals("127.0.0.1", oSettings.GetNetAddress().toString());
		assertTrue(oSettings.MustDoBufferUndertaker() && oSettings.IsServer());
	}

	@Test
	public void ServizioDaLanciareHaLeSueImpostazioni() throws Exception
	{
		Init("node1");
		// Walks from the local-machine root to the first entry under the services-to-launch path.
		// That entry's ServiceId then names the holder whose settings are checked.
		CRegistryKey oKey = CRegistry.GetLocalMachineRootKey().GetSubKeyFar(RegistryPaths.ServicesToLaunch.getPath().toLowerCase()).GetSubKey(0);
		assertEquals("java", oKey.GetAttribute(RegistryAttributeNames.ExecutablePath.getName()).GetStringValue());
		HolderSettings oHolder = new HolderSettings(oKey.GetAttribute(RegistryAttributeNames.ServiceId.getName()).GetStringValue());
		assertEquals("ldap://", oHolder.getProtocol());
		assertEquals(389, oHolder.getPort());
		assertEquals("mkdir -p /tmp/experience/holders", oHolder.getStartCommand());
	}

	@Test(expected = ExpException.class)
	public void MacchinaAssente() throws Exception
	{
		// The registry file has nothing for node2, so building the settings must fail.
		Init("node2");
		new RegistrySettings("standalone");
	}
}
