/*
 * Runs a service process on behalf of an external service. ExpMain loads HolderSettings for the
 * -id parameter and builds a connection string. It registers the stop-command hook, runs the start
 * command and waits for it to finish. It then signals started and blocks in WaitExperience. Every
 * exception is printed rather than rethrown, and ExitExperience always runs in finally, so ExpMain
 * returns 0 on every path. Subclasses decide IsServiceRunning.
 */
package Experience.Bin.Experience.Holders;

import Experience.Bin.Experience.BaseServices.Proc.OutStreamThread;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.SingleService;
import Experience.Lib.Util.O;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class SingleExternalServiceHolder extends SingleService {
	
	public static final String ID_QUALIFIER = "-id";
	
	private HolderSettings		m_settings;
	
	@Override
	protected int ExpMain(String[] args) {
		super.ExpMain(args);

		try {
			m_settings = new HolderSettings(m_parameters.GetParameterAsString(ID_QUALIFIER));
			m_serviceId = m_settings.getId();
			
			m_connectionString = m_settings.getProtocol();
			if (m_settings.getIPAddress() != null) {
				m_connectionString += m_settings.getIPAddress();
			} else {
				// With no configured ip, this machine's own address is used.
				m_connectionString += InetAddress.getLocalHost().getHostAddress();
			}
			
			if (m_settings.getPort() > 0) {
				m_connectionString += ":" + m_settings.getPort();
			}  
			m_connectionString += (m_settings.getUserName() != null ? ("|" + m_settings.getUserName()) : "");
			m_connectionString += (m_settings.getPassword() != null ? ("|" + m_settings.getPassword())  : "");
			// la password non viene scritta nel log
			O.log("CONNECTION: " + (m_settings.getPassword() != null
					? m_connectionString.substring(0, m_connectionString.length() - m_settings.getPassword().length()) + "****"
					: m_connectionString));
			
			// The hook is registered before the start command runs, so the stop command still runs
			// at JVM exit if starting fails.
			AddServiceDestructor();
			
			if (m_settings.hasStartCommand()) {
				Process oProc = Runtime.getRuntime().exec(m_settings.getStartCommand());
				// Both the output and error streams are drained on their own threads, so the child
				// cannot stall on a full pipe while waitFor blocks.
				new OutStreamThread(m_settings.getStartCommand(), oProc.getInputStream()).start();
				new OutStreamThread(m_settings.getStartCommand(), oProc.getErrorStream()).start();
				// A non-zero exit code skips SignalStarted; the catch prints the error and finally
				// still calls ExitExperience.
				if (oProc.waitFor() != 0)
					throw new ExpException("Comando di avvio fallito: " + m_settings.getStartCommand());
			}
			
			SignalStarted();
			WaitExperience();
		} catch (ExpException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {		
			ExitExperience();
		}
		
		return 0;
	}

	private void AddServiceDestructor() {
		// The hook is added only when the subclass says the service is not already running and a
		// stop command is configured. An IOException from the stop command is ignored.
		if (IsServiceRunning() == false && m_settings.hasStopCommand()) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						Runtime.getRuntime().exec(m_settings.getStopCommand());
					} catch (IOException e) {
					}
				}
			});
		}
	}

	protected String GetServiceID() {
		return m_serviceId;
	}
}
