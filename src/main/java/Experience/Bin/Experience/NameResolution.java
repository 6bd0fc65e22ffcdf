package Experience.Bin.Experience;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.IPAddress;
import Experience.Lib.Messages.Message.ISerializableForMessage;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;

/**
 * This class represents a name resolution, that is the association between a name and a machine IP address.
 */
public class NameResolution implements ISerializableForMessage 
{
	/**
	 * The name of this NameResolution_s instance.
	 */
	private String m_name;
	
	/**
	 * The IP address of this NameResolution_s instance.
	 */
	private IPAddress m_ip;
	
	/**
	 * Creates a new NameResolution object.
	 * @param name The name of this NameResolution_s instance.
	 * @param ip The IP address of this NameResolution_s instance.
	 */
	public NameResolution(String name, IPAddress ip)
	{
		m_name = name;
		m_ip = ip;
	}
	
	/**
	 * Creates a new NameResolution. To use with message deserialization.
	 */
	public NameResolution()
	{
	}
	
	/**
	 * Builds a new NameResolution instance from a serialized buffer.
	 * @param buf The serialized buffer containing the instance's values to build.
	 * @return a properly initialized instance.
	 * @throws ExpException if the instance cannot be deserialized from the given parameter.
	 */
	public static NameResolution Build(ByteBuffer buf) throws ExpException
	{
		NameResolution ret = new NameResolution();
		// The boolean from fromByteBuffer is not checked. Here it is always true, so failures only
		// arrive as exceptions.
		ret.fromByteBuffer(buf);
		return ret;
	}
	
	/**
	 * See ISerializableForMessage.fromByteBuffer(ByteBuffer)
	 */
	@Override
	public boolean fromByteBuffer(ByteBuffer data) throws ExpException 
	{
		m_name = ByteBufferManager.ReadStringFromByteBuffer(data);
		
		// The address is exactly four bytes and comes after the name, the same order toByteBuffer
		// writes. ByteBuffer.get throws BufferUnderflowException if fewer than four bytes remain.
		byte[] ip = new byte[4];
		data.get(ip);
		
		m_ip = new IPAddress(ip);
		return true;
	}  
	
	/**
	 * See  ISerializableForMessage.toByteBuffer()
	 */
	@Override
	public ByteBuffer toByteBuffer() throws ExpException
	{
		// The buffer is sized by getSize, so the name and the address bytes fill it exactly. The
		// write order must match fromByteBuffer.
		ByteBuffer ret = ByteBuffer.allocate(getSize());
		
		// Write values
		ByteBufferManager.WriteStringToByteBuffer(ret, m_name);
		ret.put(m_ip.getIP());
		
		return ret;
	}
	
	/**
	 * See ISerializableForMessage.getSize
	 */
	public int getSize()
	{
		// Four address bytes plus the encoded name size, for example GetStringSize(name) + 4. m_ip
		// must already be set.
		return m_ip.getIP().length + ByteBufferManager.GetStringSize(m_name);
	}
	
	/**
	 * @return the IP address of this NameResolution_s instance.
	 */
	public IPAddress getIp()
	{
		return m_ip;
	}
	
	/**
	 * @return the name of this NameResolution_s instance.
	 */
	public String getName()
	{
		return m_name;
	}
}
