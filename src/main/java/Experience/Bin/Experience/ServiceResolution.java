package Experience.Bin.Experience;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ISerializableForMessage;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * This class represents a service resolution, that is the association between a service name and the connection string to reach it.
 */
public class ServiceResolution implements ISerializableForMessage 
{
	/**
	 * The name of this ServiceResolution object.
	 */
	private String m_name;
	
	/**
	 * The connection string to this service's service.
	 */
	private String m_serviceConnectionString;
	
	/**
	 * Creates a new ServiceResolution object.
	 * @param name The name of this ServiceResolution_s instance.
	 * @param connectionString The connection string to this service's service.
	 */
	public ServiceResolution(String name, String connectionString)
	{
		// Both strings are stored as given, without checks.
		m_name = name;
		m_serviceConnectionString = connectionString;
	}
	
	/**
	 * Creates a new ServiceResolution. To use with message deserialization.
	 */
	public ServiceResolution()
	{
	}
	
	/**
	 * @return the name of this ServiceResolution_s instance.
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * @return this ServiceResolution item's connection string to use to reach the referenced service.
	 */
	public String getServiceConnectionString()
	{
		return m_serviceConnectionString;
	}
	
	/**
	 * See ISerializableForMessage.fromByteBuffer(ByteBuffer)
	 */
	@Override
	public boolean fromByteBuffer(ByteBuffer data) throws ExpException 
	{
		// The name is read first and the connection string second. This must match the order
		// toByteBuffer writes, or the two fields are swapped.
		m_name = ByteBufferManager.ReadStringFromByteBuffer(data);
		m_serviceConnectionString = ByteBufferManager.ReadStringFromByteBuffer(data);
		return true;
	}  
	
	/**
	 * See  ISerializableForMessage.toByteBuffer()
	 */
	@Override
	public ByteBuffer toByteBuffer() throws ExpException
	{
		// The buffer is allocated at exactly getSize bytes, so the two encoded strings fill it
		// with no spare room.
		ByteBuffer ret = ByteBuffer.allocate(getSize());
		
		// Write values
		ByteBufferManager.WriteStringToByteBuffer(ret, m_name);
		ByteBufferManager.WriteStringToByteBuffer(ret, m_serviceConnectionString);
		
		return ret;
	}
	
	/**
	 * See ISerializableForMessage.getSize
	 */
	public int getSize()
	{
		// The sum of both encoded string sizes, for example GetStringSize(name) +
		// GetStringSize(connection string). Any change to the fields written must change this too.
		return ByteBufferManager.GetStringSize(m_name) + ByteBufferManager.GetStringSize(m_serviceConnectionString);
	}
	
	/**
	 * Builds a new ServiceResolution instance from a serialized buffer.
	 * @param buf The serialized buffer containing the instance's values to build.
	 * @return a properly initialized instance.
	 * @throws ExpException if the instance cannot be deserialized from the given parameter.
	 */
	public static ServiceResolution Build(ByteBuffer buf) throws ExpException
	{
		ServiceResolution ret = new ServiceResolution();
		// The result of fromByteBuffer is not checked. It always returns true, so errors surface
		// only as exceptions.
		ret.fromByteBuffer(buf);
		return ret;
	}
}
