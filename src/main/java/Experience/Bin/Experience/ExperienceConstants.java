package Experience.Bin.Experience;

/**
 * This class keeps any application common literal constants.
 *
 */
public class ExperienceConstants 
{
	/**
	 * The parameter name of the qualifier '-f'.
	 */
	public static final String SETTINGS_FILE_NAME_PARAMETER_QUALIFIER = "-f";
	
	/**
	 * The magic parameter value identifying the super service.
	 */
	public static final String MAGIC_4_SUPERSERVICE = "123stella";
	
	/**
	 * The services connection separator.
	 */
	public static final String SERVICE_CONNECTION_SEPARATOR = "-->";
	
	/**
	 * The experience parameter name of the qualifier '-expPipeId'.
	 */
	public static final String EXPERIENCEID_QUALIFIER = "-expPipeId";
	
	/**
	 * The experience parameter name of the qualifier '-parentId'.
	 */
	public static final String PARENTID_QUALIFIER = "-parentId";
	
	/**
	 * The experience parameter name of the qualifier '-machine'.
	 */
	public static final String MACHINE_QUALIFIER = "-machine";
	
	/**
	 * The timeout in milliseconds to wait in order to send the keep alive message.
	 */
	public static final long KEEP_ALIVE_TIMEOUT_MILLISEC = 1000;
	
	/**
	 * The timeout in milliseconds to wait in order to get from an holder a connection string for its service.
	 */
	public static final int SERVICE_CONNECTION_STRING_TIMEOUT_MILLISEC = 2000;
	
	/**
	 * The application parameter name of the qualifier '-expSharedDir'.
	 */
	public static final String SHAREDDIR_QUALIFIER = "-expSharedDir";
	
	/**
	 * The directory, inside the shared directory, used to store large buffers.
	 */
	public static final String SHARED_BUFFERS_DIR = "buffers";
	
	/**
	 * The application parameter name of the qualifier '-RegistryCnxString'.
	 */
	public static final String REGISTRY_CNX_STRING_QUALIFIER = "-RegistryCnxString";
	
	/**
	 * The application parameter name of the qualifier '-mode'.
	 */
	public static final String MODE_QUALIFIER = "-mode";
	
	/**
	 * The application parameter name of the qualifier '-UpdateTempDir'.
	 */
	public static final String UPDATE_TEMPDIR_QUALIFIER = "-UpdateTempDir";
}
