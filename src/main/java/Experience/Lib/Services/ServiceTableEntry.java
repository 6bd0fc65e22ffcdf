/*
 * One service table row that can be serialized into messages and sorted. The layout is machine,
 * service id and connection string as length-prefixed strings, then fitness as a 4-byte int;
 * getSize, toByteBuffer and fromByteBuffer all follow that order. equals and hashCode use all four
 * fields. IsSameServeiceAs matches only machine and service, so an entry can be recognized after
 * its connection string or fitness changes.
 */
package Experience.Lib.Services;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ISerializableForMessage;
import Experience.Lib.Util.ByteBufferManager;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Riga della tabella dei servizi: macchina, servizio, stringa di connessione e fitness.
 * Ordinate per id del servizio e, a parita', dalla fitness piu' alta.
 */
public class ServiceTableEntry implements ISerializableForMessage, Comparable<ServiceTableEntry>
{
	private String m_machineName;
	private String m_serviceId;
	private String m_connectionString;
	private int m_fitness;

	/**
	 * Empty instance for decoding, filled in by fromByteBuffer.
	 */
	public ServiceTableEntry()
	{
	}

	public ServiceTableEntry(String sMachineName, String sServiceId, String sConnectionString, int iFitness)
	{
		m_machineName = sMachineName;
		m_serviceId = sServiceId;
		m_connectionString = sConnectionString;
		m_fitness = iFitness;
	}

	public String getMachineName()
	{
		return m_machineName;
	}

	public String getServiceId()
	{
		return m_serviceId;
	}

	public String getConnectionString()
	{
		return m_connectionString;
	}

	public int getFitness()
	{
		return m_fitness;
	}

	/**
	 * Stesso servizio sulla stessa macchina.
	 */
	public boolean IsSameServeiceAs(ServiceTableEntry oEntry)
	{
		return Objects.equals(m_machineName, oEntry.m_machineName) && Objects.equals(m_serviceId, oEntry.m_serviceId);
	}

	@Override
	public boolean equals(Object oObject)
	{
		if (!(oObject instanceof ServiceTableEntry))
			return false;
		ServiceTableEntry oEntry = (ServiceTableEntry) oObject;
		return IsSameServeiceAs(oEntry) && Objects.equals(m_connectionString, oEntry.m_connectionString) && m_fitness == oEntry.m_fitness;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_machineName, m_serviceId, m_connectionString, m_fitness);
	}

	public int compareTo(ServiceTableEntry oEntry)
	{
		// m_serviceId must be non-null on both sides for the comparison.
		int iRet = m_serviceId.compareTo(oEntry.m_serviceId);
		// The arguments are swapped to sort fitness from high to low. With fitness 10 and 5 under
		// the same id, compare(5, 10) is negative, so the entry with 10 comes first.
		return iRet != 0 ? iRet : Integer.compare(oEntry.m_fitness, m_fitness);
	}

	public boolean fromByteBuffer(ByteBuffer oData) throws ExpException
	{
		m_machineName = ByteBufferManager.ReadStringFromByteBuffer(oData);
		m_serviceId = ByteBufferManager.ReadStringFromByteBuffer(oData);
		m_connectionString = ByteBufferManager.ReadStringFromByteBuffer(oData);
		m_fitness = oData.getInt();
		// Always returns true; reading errors are reported by exceptions instead.
		return true;
	}

	public ByteBuffer toByteBuffer() throws ExpException
	{
		// Sized by getSize, so the backing array holds exactly this row.
		ByteBuffer oBuffer = ByteBuffer.allocate(getSize());
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_machineName);
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_serviceId);
		ByteBufferManager.WriteStringToByteBuffer(oBuffer, m_connectionString);
		oBuffer.putInt(m_fitness);
		return oBuffer;
	}

	public int getSize()
	{
		// Example: "m1", "Log", a null connection string and a fitness give 6 + 7 + 4 + 4 = 21
		// bytes.
		return ByteBufferManager.GetStringSize(m_machineName) + ByteBufferManager.GetStringSize(m_serviceId)
			+ ByteBufferManager.GetStringSize(m_connectionString) + 4;
	}
}
