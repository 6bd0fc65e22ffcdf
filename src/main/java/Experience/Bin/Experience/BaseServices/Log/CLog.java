/*
 * Implements a CORBA log service that stores log records in a database and lets clients browse the
 * records matching a filter. WriteLog hands each record to CLogDataServer under a fresh random
 * GUID. OpenLog asks the data server for the GUIDs matching an application, a date range and a
 * level, wraps them in a CLogIterator and registers it in m_oIteratorsMap under a new integer
 * handle. Clients then call GetFirstLog and NextLog with that handle to fetch serialized records,
 * and CloseLog to drop it. If any database parameter is missing, m_dataServer stays null and the
 * data methods return -1.
 */
package Experience.Bin.Experience.BaseServices.Log;

import Experience.Corba.Log.ILogPOA;
import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.CGUID;
import Experience.Corba.StructuresDefinition.CGuidVectorHolder;
import Experience.Corba.StructuresDefinition.CSorgenteHandle;
import Experience.Corba.StructuresDefinition.CSorgenteHandleHolder;
import Experience.Data.CDataAttributes;
import Experience.Data.ExpDate;
import Experience.Lib.CSorgenteManager;
import Experience.Lib.Services.Service;

import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;
import java.util.HashMap;

import org.omg.CORBA.IntHolder;

public class CLog extends ILogPOA implements Service {

	/**
	 * Static, so every CLog instance in the JVM shares one handle sequence; each successful
	 * OpenLog advances it at least once.
	 */
	private static int m_iLastHandle = 0;

	public final static int DEBUG = -1;
	public final static int CRITICAL_ERROR = 0;
	public final static int SIMPLE_ERROR = 1;
	public final static int WARNING = 2;
	public final static int INFO = 3;
	
	/* DB Connection Params */
	private final String DBSERVER_PARAMETER_NAME = "dbserver";
	private final String DBNAME_PARAMETER_NAME = "dbname";
	private final String DBUSER_PARAMETER_NAME = "dbuser";
	private final String DBPWD_PARAMETER_NAME = "dbpwd";

	private String DBServer = null;
		private String DBName = null;
		private String DBUser = null;
		private String DBPwd = null;
	
	/**
	 * Maps each open handle to its iterator. Lookups are by the handle's value.
	 */
	private HashMap<Integer, CLogIterator> m_oIteratorsMap = new HashMap<Integer, CLogIterator>();
	/**
	 * Stays null unless the constructor received all four database parameters.
	 */
	private CLogDataServer m_dataServer = null;

	/**
	 * Parameter names are matched case-insensitively and unknown names are ignored; if a name
	 * repeats, the last value wins.
	 */
	public CLog(Vector<CAttribute> parameters) {

		Iterator<CAttribute> iter = parameters.iterator();

		while(iter.hasNext()) {
			CAttribute attr = iter.next();
			if (attr.m_name.equalsIgnoreCase(DBSERVER_PARAMETER_NAME))
				this.DBServer = attr.m_value;
			if (attr.m_name.equalsIgnoreCase(DBNAME_PARAMETER_NAME))
				this.DBName = attr.m_value;
			if (attr.m_name.equalsIgnoreCase(DBUSER_PARAMETER_NAME))
				this.DBUser = attr.m_value;
			if (attr.m_name.equalsIgnoreCase(DBPWD_PARAMETER_NAME))
				this.DBPwd = attr.m_value;
		}
		
		// All four values are required; for example, server "db1" and name "logs" give the source
		// "db1/logs".
		if (DBServer != null && DBName != null && DBUser != null && DBPwd != null)
			m_dataServer = new CLogDataServer(DBServer + "/" + DBName, DBUser, DBPwd);

    }

	/**
	 * Returns 0 when the insert succeeds, and -1 when there is no data server or Insert reports a
	 * failure.
	 */
	public int WriteLog(CSorgenteHandle logData) {
	    if (m_dataServer == null)
	        return -1;

		//////////////////////////////////////////////////
		// PRELEVO L'HANDLE
		UUID oUUID = UUID.randomUUID();
		// The 128-bit UUID is split into its two 64-bit halves, which become the stored message
		// id.
		CGUID oCGUID = new CGUID(oUUID.getMostSignificantBits(), oUUID.getLeastSignificantBits());
		//////////////////////////////////////////////////

		if (m_dataServer.Insert(logData, oCGUID) != 0)
			return -1;

		return 0;
	}

	/**
	 * On success stores a new handle in idHandle and returns 0; any exception along the way
	 * returns -1 and registers nothing.
	 */
	public int OpenLog(String appName, CSorgenteHandle date1, CSorgenteHandle date2, int level, int maxRows, IntHolder idHandle) {
	    
        // Determiniamo prima di tutto i GUID di tutte le righe del Db
        // che soddisfano i filtri.
        
        if (m_dataServer == null)
            return -1;
	    
	    try {
	        
	        CDataAttributes oCDataAttributes = new CDataAttributes();

	        CAttribute oCAttribute;
	        /*
	         * Chiave: "app"
	         * Valore: nome dell'applicazione di cui prelevare i log.
	         */
	        oCAttribute = new CAttribute();
	        oCAttribute.m_name = "app";
	        oCAttribute.m_value = appName;
	        oCDataAttributes.Add(oCAttribute);

	        /*
             * Chiave: "dt1"
             * Valore: secondi totali inizio periodo.
             */
            oCAttribute = new CAttribute();
            oCAttribute.m_name = "dt1";
            ExpDate oCDate1 = new ExpDate();
            CSorgenteManager.Deserialize(date1, oCDate1);
            // Sent as a decimal string of seconds; SelectGUID parses it back and multiplies it by
            // 1000 for a Timestamp.
            oCAttribute.m_value = String.valueOf(oCDate1.GetTime());
            oCDataAttributes.Add(oCAttribute);
	        
	        /*
             * Chiave: "dt2"
             * Valore: secondi totali fine periodo.
             */
            oCAttribute = new CAttribute();
            oCAttribute.m_name = "dt2";
            ExpDate oCDate2 = new ExpDate();
            CSorgenteManager.Deserialize(date2, oCDate2);
            oCAttribute.m_value = String.valueOf(oCDate2.GetTime());
            oCDataAttributes.Add(oCAttribute);
            
            /*
             * Chiave: "level"
             * Valore: livello di importanza del messaggio.
             */
            oCAttribute = new CAttribute();
            oCAttribute.m_name = "level";
            // SelectGUID keeps only rows whose level is strictly greater than this one, so 1
            // selects levels 2 and above.
            oCAttribute.m_value = String.valueOf(level);
            oCDataAttributes.Add(oCAttribute);
    
            // If the query fails, SelectGUID never assigns value, so the null check below turns
            // the failure into a -1 return.
            CGuidVectorHolder oCGuidVectorHolder = new CGuidVectorHolder();
            
            // carichiamo su oCGuidVectorHolder.value l'array dei GUID 
            // risultanti dalla query.
            m_dataServer.SelectGUID(oCDataAttributes.ConvertToArrayOfCAttribute(), oCGuidVectorHolder);

            // Il Log viene identificato da un Integer associato a un CLogIterator,
            // che ha come metodi:
            // - "next()" che riempie un parametro
            // - "first()" che riempie un parametro
            if (oCGuidVectorHolder.value == null)
                throw new IllegalArgumentException("CLog.OpenLogBook: oCGuidVectorHolder.value == null");
            
            // An empty result still yields an iterator and a valid handle.
            Vector<CGUID> oVector = new Vector<CGUID>();
            for(int i=0; i<oCGuidVectorHolder.value.length; i++)
                oVector.add(oCGuidVectorHolder.value[i]);
            
            CLogIterator oCLogIterator = new CLogIterator(oVector);
            int iHandle;
            // Increments until it reaches a handle that is not still open; for example, if the
            // last handle was 4 and 5 is open, the new handle is 6.
            do {
                m_iLastHandle++;
                iHandle = m_iLastHandle;
            } while (m_oIteratorsMap.containsKey(iHandle));
            
            m_oIteratorsMap.put(iHandle, oCLogIterator);
            
            idHandle.value = iHandle;
            
            
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        
	    return 0;
	}

	/**
	 * An unknown handle throws IllegalArgumentException to the caller rather than returning -1.
	 */
	public int NextLog(int hnd, CSorgenteHandleHolder logData) {
	    if (m_dataServer == null)
	        return -1;
	    
	    CLogIterator oCLogIterator = m_oIteratorsMap.get(hnd);
	    if (oCLogIterator == null)
            throw new IllegalArgumentException("CLog.NextLog: oCLogIterator == null");
	    
	    CGUID oCGUID = new CGUID();
	    // l'holder deve avere un valore anche quando si torna -1, perche' l'ORB lo trasmette
	    logData.value = new CSorgenteHandle(new byte[0]);
	    
	    // False means the iterator has no further GUID; the handle stays registered until
	    // CloseLog.
	    boolean bOperationOk = oCLogIterator.next(oCGUID);
	    if (!bOperationOk)
	        return -1;
	    
	    // Restituiamo il record successivo
	    int iRet = m_dataServer.GetRecord(oCGUID, logData);
	    
	    if (iRet != 0)
	        return -1;
	    
	    return 0;
	}

	/**
	 * Removing an unknown handle does nothing, and the result is 0 even when no data server
	 * exists.
	 */
	public int CloseLog(int hnd) {
        
        m_oIteratorsMap.remove(hnd);

	    
	    return 0;
	}

	public int GetFitness() {
		return 100;
	}

	/**
	 * Rewinds the iterator to its first GUID and fetches that record, so later NextLog calls
	 * continue from there.
	 */
	public int GetFirstLog(int hnd, CSorgenteHandleHolder logData) {
	    if (m_dataServer == null)
	        return -1;
	    
	    CLogIterator oCLogIterator = m_oIteratorsMap.get(hnd);
	    if (oCLogIterator == null)
	        throw new IllegalArgumentException("CLog.GetFirstLog: oCLogIterator == null");
	    
	    CGUID oCGUID = new CGUID();
	    logData.value = new CSorgenteHandle(new byte[0]);
	    
	    // Resets the position to 0, so the next NextLog returns the second GUID.
	    oCLogIterator.first(oCGUID);
	    
	    // Restituiamo il primo record
	    int iRet = m_dataServer.GetRecord(oCGUID, logData);
	    
	    if (iRet != 0)
	        return -1;
	    
	    return 0;
    }

}
