package Experience.Bin.Experience.BaseServices.Log;

import Experience.Corba.StructuresDefinition.CGUID;

import java.util.Vector;

public class CLogIterator {
	/*
	 * Iterator used by CLog in order to permit the access to
	 * the records stored in the DB.
	 * 
	 * Every open method is going to select the interested records.
	 * Those records will be stored in a vector of the iterator. 
	 * 
	 * Methods which use the iterator are: first and next. First is going
	 * to move to the first record, while Next to the next one, 
	 * if possible.
	 **/
	
    private Vector<CGUID> m_GUIDs;
    private int m_pos;
    
    /**
     * Keeps the given Vector itself, not a copy, and rejects null.
     */
    public CLogIterator(Vector<CGUID> GUIDs) throws IllegalArgumentException {
        if (GUIDs == null)
            throw new IllegalArgumentException("CLogIterator.CLogIterator: GUIDs == null");
        m_GUIDs = GUIDs;
    }
    
    /**
     * At the end of the list it returns false and leaves m_pos unchanged.
     */
    public boolean next(CGUID guid) {
        if (m_pos+1 >= m_GUIDs.size())
            return false;
        
        m_pos++;
        guid.m_lMostSig = m_GUIDs.get(m_pos).m_lMostSig;
        guid.m_lLeastSig = m_GUIDs.get(m_pos).m_lLeastSig;
        return true;
    }
    
    /**
     * On an empty list, Vector.get(0) throws ArrayIndexOutOfBoundsException.
     */
    public void first(CGUID guid) {
        m_pos = 0;
        guid.m_lMostSig = m_GUIDs.get(m_pos).m_lMostSig;
        guid.m_lLeastSig = m_GUIDs.get(m_pos).m_lLeastSig;
    }
    
	
}
