package Experience.Lib.API.Registry;

/**
 * Nomi noti degli attributi del registro.
 */
public enum RegistryAttributeNames
{
	ExecutablePath,
	ExecutableParameters,
	ServiceId;

	public String getName()
	{
		return name();
	}
}
