/*
 * Drives the Auth servant through a client ORB against the database named "Auth". It checks that
 * the schema's admin user authenticates, that a wrong password or an unknown domain is refused,
 * and that capabilities can be assigned and looked up. Publish runs once before the tests, and
 * every test shares the narrowed IAuth stub.
 */
package Experience.Bin.Experience.BaseServices.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Experience.Bin.Experience.BaseServices.BaseServiceClient;
import Experience.Corba.Auth.IAuth;
import Experience.Corba.Auth.IAuthHelper;
import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.Capability;
import Experience.Corba.StructuresDefinition.UserInfo;
import Experience.Lib.Services.BaseServiceId;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.UNKNOWN;

/**
 * Servizio Auth chiamato attraverso l'ORB, con il dominio e l'utente di sql/schema.sql.
 */
public class CAuthTest
{
	/**
	 * The id the service must return for admin@local, which is also the user that receives
	 * capabilities; (1 << 24) + 1 evaluates to 16777217.
	 */
	private static final int	USER_ID	= (1 << 24) + 1;
	private static IAuth		m_oAuth;

	@BeforeClass
	public static void Publish() throws Exception
	{
		m_oAuth = IAuthHelper.narrow(BaseServiceClient.Publish(BaseServiceId.Auth, "Auth"));
	}

	@Test
	public void AuthenticateGivesTheUser()
	{
		UserInfo oUser = m_oAuth.Authenticate("admin@local", "admin");
		assertEquals(USER_ID, oUser.m_id);
		assertEquals("admin", oUser.m_name);
		assertEquals("local", oUser.m_domain);
	}

	@Test
	public void WrongPasswordDoesNotAuthenticate()
	{
		// Checked twice: remotely, where a refusal surfaces as an exception, and on a servant
		// built from an empty attribute vector, which returns null directly.
		AssertRefused("admin@local", "sbagliata");
		// l'agente rifiuta l'utente: CAuth non restituisce alcun utente
		assertNull(new CAuth(new Vector<CAttribute>()).Authenticate("admin@local", "sbagliata"));
	}

	@Test
	public void UnknownDomainDoesNotAuthenticate()
	{
		AssertRefused("admin@nessuno", "admin");
	}

	private void AssertRefused(String sUser, String sPassword)
	{
		try
		{
			m_oAuth.Authenticate(sUser, sPassword);
			fail("autenticato " + sUser);
		}
		catch (UNKNOWN e)
		{
			// CAuth restituisce null, che l'ORB non sa trasmettere
		}
	}

	@Test
	public void AssignedCapabilitiesAreReturned()
	{
		// A nanoTime suffix makes the group new on every run, so capabilities written by earlier
		// runs cannot change the count of one checked below.
		String sGroup = "g" + System.nanoTime();
		assertEquals(0, m_oAuth.AssignCapabilityToUser(USER_ID, sGroup, "r1"));
		assertEquals(0, m_oAuth.AssignCapabilityToUser(USER_ID, sGroup + "b", "r2"));

		Capability[] aoGroup = m_oAuth.GetUserCapabilities(USER_ID, sGroup);
		assertEquals(1, aoGroup.length);
		assertEquals(sGroup, aoGroup[0].m_group);
		assertEquals("r1", aoGroup[0].m_resourceId);

		Set<String> asAll = new HashSet<String>();
		// "all" returns capabilities across groups, possibly including rows from older runs, so
		// the test only checks that both new group/resource pairs are present.
		for (Capability oCap : m_oAuth.GetUserCapabilities(USER_ID, "all"))
			asAll.add(oCap.m_group + "/" + oCap.m_resourceId);
		assertTrue(asAll.contains(sGroup + "/r1"));
		assertTrue(asAll.contains(sGroup + "b/r2"));
	}
}
