package Experience.Lib.API.Registry;

/**
 * Percorsi noti del registro, relativi alla radice della macchina.
 */
public enum RegistryPaths
{
	ServicesToLaunch;

	public String getPath()
	{
		return name();
	}
}
