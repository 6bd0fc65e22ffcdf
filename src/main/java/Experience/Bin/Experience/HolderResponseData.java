package Experience.Bin.Experience;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Services.ServiceTableEntry;

/**
 * An instance of this class holds the created services received from an holder in a responde message and the respondent's reference.
 */
public class HolderResponseData 
{
	/**
	 * Pairs a created service entry with the holder that reported it. Neither value can be
	 * replaced after construction.
	 */
	private ServiceTableEntry m_tableEntry;
	private ExpApplicationRef m_holderRef;
	
	/**
	 * Creates a new instance of HolderResponseData to keep the created services received from a holder.
	 * @param entry A table entry representing the created service.
	 * @param ref The responding holder.
	 */
	public HolderResponseData(ServiceTableEntry entry, ExpApplicationRef ref)
	{
		// Both references are kept as passed, without checks, and the getters return the same
		// objects.
		m_tableEntry = entry;
		m_holderRef = ref;
	}
	
	/**
	 * The holder referenced by this instance.
	 * @return the holder referenced by this instance.
	 */
	public ExpApplicationRef getHolderRef()
	{
		return m_holderRef;
	}
	/**
	 * The holder's paired service table entry instance.
	 * @return the holder's paired service table entry instance.
	 */
	public ServiceTableEntry getTableEntry()
	{
		return m_tableEntry;
	}
}
