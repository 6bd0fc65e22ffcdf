/*
 * Stores events in a MySQL "events" table, pushes each new event's id to the browsers registered
 * for its type, and reads events back by id or by type and time range. The constructor only
 * records the database settings. Every database method opens its own connection through Connect
 * and closes it in a finally block through Disconnect. The shared state is the registration map,
 * which RegisterBrowser and DeRegisterBrowser change under the object lock and DoEvent reads.
 * Times cross the interface as int seconds and become millisecond Timestamps by multiplying by
 * 1000.
 */
package Experience.Bin.Experience.BaseServices.Event;

import Experience.Corba.Event.IEventPOA;
import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.Event;
import Experience.Corba.StructuresDefinition.EventHolder;
import Experience.Corba.StructuresDefinition.EventProperties;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Data.ConnectionManager;
import Experience.Data.DBServerDrivers;
import Experience.Data.ExpDate;
import Experience.Lib.API.CEvents;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpMessageWithInt;
import Experience.Lib.Services.Service;
import Experience.Lib.Util.O;

import java.io.File;
import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class CEvent extends IEventPOA implements Service
{
	/**
	 * BETWEEN includes both ends of the range, and rows come oldest first; this query returns only
	 * ids, while the next one returns whole rows for GetEventFromResultSet.
	 */
	private static final String QUERY_GET_EVENT_IDS = "SELECT EventId FROM events WHERE EventType = ? AND (CreationDate BETWEEN ? AND ?) ORDER BY CreationDate";
	private static final String QUERY_GET_EVENTS = "SELECT * FROM events WHERE EventType = ? AND (CreationDate BETWEEN ? AND ?) ORDER BY CreationDate";
	/**
	 * The placeholder order here must match the setter indices 1 to 9 in DoEvent.
	 */
	private static final String QUERY_INSERT_EVENT = "INSERT INTO events (Description, Destination, Source, Severity, CreationDate, EventType, EventData, Lat, Lon) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The constructor compares attribute names to these case-insensitively.
	 */
	private final String DBSERVER_PARAMETER_NAME = "dbserver";
	private final String DBNAME_PARAMETER_NAME = "dbname";
	private final String DBUSER_PARAMETER_NAME = "dbuser";
	private final String DBPWD_PARAMETER_NAME = "dbpwd";

	/**
	 * These stay null until a matching attribute arrives, and Connect concatenates them into the
	 * connection string as they are.
	 */
	private String DBServer = null;
	private String DBName = null;
	private String DBUser = null;
	private String DBPwd = null;

	/**
	 * Keys are event types, or CEvents.AllEvents for browsers that want every event. One ref may
	 * appear under several keys, and because RegisterBrowser does not check, more than once under
	 * the same key.
	 */
	private ConcurrentHashMap<String, Vector<ExpApplicationRef>> m_oRegisteredBrowsersMap = new ConcurrentHashMap<String, Vector<ExpApplicationRef>>();

/**
 * A null vector leaves every setting null, unknown names are ignored, and if a name repeats, the
 * last value wins.
 */
public CEvent(Vector<CAttribute> parameters)
{
	if(parameters != null){
		Iterator<CAttribute> iter = parameters.iterator();
		while (iter.hasNext()){
			CAttribute attr = iter.next();
			if (attr.m_name.equalsIgnoreCase(DBSERVER_PARAMETER_NAME)) DBServer = attr.m_value;
			if (attr.m_name.equalsIgnoreCase(DBNAME_PARAMETER_NAME)) DBName = attr.m_value;
			if (attr.m_name.equalsIgnoreCase(DBUSER_PARAMETER_NAME)) DBUser = attr.m_value;
			if (attr.m_name.equalsIgnoreCase(DBPWD_PARAMETER_NAME)) DBPwd = attr.m_value;
		}
	}
}

/**
 * Sends one EventHappened message carrying the event id from this process to a single browser.
 * ExpException is caught and logged here, so a failure for one browser does not stop the loops in
 * DoEvent.
 */
private void NotifyNewEvent(int eventId, ExpApplicationRef expApplicationRef) throws ExpException
{
	ExpMessageWithInt	message;
	try {
		message = new ExpMessageWithInt(ExpMessageId.EventHappened.GetId(), CProcesses.MyRef, expApplicationRef, eventId);
		ExpApplication.SendMessage(message);
	} catch (ExpException oExc) {
		O.log("EVENT: Eccezione nella NotifyNewEvent");
		oExc.printStackTrace();
	}
}

/**
 * Inserts the event with the server's current time as CreationDate, reads the generated id, then
 * notifies the browsers. Returns 0 on success and -1 on any failure; if the insert or the key
 * lookup fails, nobody is notified.
 */
public int DoEvent(EventProperties eventProperties)
{
	Connection oConnection = null;
	ResultSet oRs;
	int iEventId;

	try{
		oConnection = Connect();

		oRs = null;

		PreparedStatement oStmt = oConnection.prepareStatement(QUERY_INSERT_EVENT);

		ExpDate oExpDateNow = ExpDate.Now();
		// GetTime is multiplied by 1000, so it is taken as seconds; for example 1,000 s becomes
		// 1,000,000 ms for the Timestamp.
		Timestamp oNow = new Timestamp(oExpDateNow.GetTime() * 1000L);

		oStmt.setString(1, eventProperties.m_description);
		oStmt.setString(2, eventProperties.m_destination);
		oStmt.setString(3, eventProperties.m_source);
		oStmt.setInt(4, eventProperties.m_severity);
		oStmt.setTimestamp(5, oNow);

		oStmt.setString(6, eventProperties.m_eventType);
		oStmt.setString(7, eventProperties.m_eventData);
		oStmt.setFloat(8, eventProperties.m_lat);
		oStmt.setFloat(9, eventProperties.m_lon);

		iEventId = -1;
		try	{
			oStmt.executeUpdate();
			// The id comes from the driver's generated keys; if no key row is returned, the
			// inserted row stays but the method returns -1 without notifying.
			oRs = oStmt.getGeneratedKeys();
			if (oRs.next()) {
				iEventId = oRs.getInt(1);
				O.log("CEvent.DoEvent: generato evento " + eventProperties.m_description + ". Sorgente: " + eventProperties.m_source);
				oRs.close();
				oRs = null;
			}
			else {
				O.log("CEvent.DoEvent: Impossibile recuperare l'id dell'evento");
				return -1;
			}
		}
		catch(Exception e) {
			O.log("CEvent.DoEvent: Eccezione nella DoEvent");
			O.log(e);
			return -1;
		}
		//------------------------------------------------
		// Notifica l'evento a tutti i browser che lo hanno richiesto
		// - per tutti quelli che sono in ascolto di tutti gli eventi
		Vector<ExpApplicationRef> aoBrowsers4All = null;
		// Browsers registered for all events are notified first, and this list is kept so the next
		// loop can skip them.
		if(m_oRegisteredBrowsersMap.containsKey(CEvents.AllEvents)) {
			aoBrowsers4All = m_oRegisteredBrowsersMap.get(CEvents.AllEvents);

			for (ExpApplicationRef oAppRef: aoBrowsers4All)	{
				O.log("CEvent.DoEvent: Notifico l'evento " + iEventId + " a " + oAppRef.m_procId + "@" + oAppRef.m_machine + " (REG PER TUTTI)");
				NotifyNewEvent(iEventId, oAppRef);
			}
		}

		// - per tutti quelli che sono in ascolto di eventi specifici
		if(m_oRegisteredBrowsersMap.containsKey(eventProperties.m_eventType)) {
			Vector<ExpApplicationRef> aoBrowsers = m_oRegisteredBrowsersMap.get(eventProperties.m_eventType);

			for (ExpApplicationRef oAppRef: aoBrowsers ) {
				// Controlla che non sia già stato notificato
				if ((aoBrowsers4All != null) && aoBrowsers4All.contains(oAppRef)) continue;
				
				O.log("CEvent.DoEvent: Notifico l'evento " + iEventId + " a " + oAppRef.m_procId + "@" + oAppRef.m_machine);
				NotifyNewEvent(iEventId, oAppRef);
			}
		}
	}
	catch(Exception e)
		{
		O.log(e);
		return -1;
		}
	finally
		{
		// This runs on every path, including the early returns inside the inner try.
		Disconnect(oConnection);
		}

	return 0;
}

/**
 * Returns -1 for null arguments and 0 otherwise. A BrowserCleaner is built and started only when
 * the ref is not yet in any list, so the check must happen before the ref is added below.
 */
public synchronized int RegisterBrowser(ExpApplicationRef expApplicationRef, String sEventType)
{
	// Parametri non validi
	if (expApplicationRef == null || sEventType == null) return -1;

	// Prima iscrizione di un browser
	if (!IsBrowserRegistered(expApplicationRef)) {
		BrowserCleaner oCleaner = new BrowserCleaner(expApplicationRef, this);
		oCleaner.start();
	}

	// sEventType e' il tipo di evento per cui va mantenuta la registrazione (tutti o per tipo)
	if(m_oRegisteredBrowsersMap.containsKey(sEventType)) {
		Vector<ExpApplicationRef> aoBrowsers =
			m_oRegisteredBrowsersMap.
				get(sEventType);
		// Registering the same ref twice for one type appends a second copy, so DoEvent then
		// notifies it twice for that type.
		aoBrowsers.add(expApplicationRef);
	}
	else {
		Vector<ExpApplicationRef> aoBrowsers =
			new Vector<ExpApplicationRef>();
		aoBrowsers.add(expApplicationRef);
		m_oRegisteredBrowsersMap.put(sEventType, aoBrowsers);
	}
	return 0;
}

/**
 * Linear scan of every list using equals; it is only called from RegisterBrowser, under that
 * method's lock.
 */
private boolean IsBrowserRegistered(ExpApplicationRef expApplicationRef)
{
	for (Map.Entry<String, Vector<ExpApplicationRef>> oEntry : m_oRegisteredBrowsersMap.entrySet()) {
		Vector<ExpApplicationRef> aoBrowsers = oEntry.getValue();
		for (ExpApplicationRef oAppRef: aoBrowsers ) {
			if (oAppRef.equals(expApplicationRef)) return true;
		}
	}
	return false;
}

/**
 * AllEvents, matched case-insensitively, removes the ref from every list, including specific
 * types; any other type removes it from that type's list only. Lists that become empty lose their
 * key. Returns -1 for null arguments or a type with no list.
 */
public synchronized int DeRegisterBrowser(ExpApplicationRef oAppRef,	String sEventType)
{
	Vector<String>	asKeyToRemove;
	Vector<ExpApplicationRef>	aoToRemove;

	if(oAppRef == null || sEventType == null){
		return -1;
	}

	if(sEventType.equalsIgnoreCase(CEvents.AllEvents)) {
		// Deregistrare per tutti significa scorrere tutti i registri e cancellare
		// da tutti il browser richiesto
		asKeyToRemove = new Vector<String>();
		for (Map.Entry<String, Vector<ExpApplicationRef>> oEntry : m_oRegisteredBrowsersMap.entrySet()) {
			// Rimuovi tutti i browser uguali a quello richiesto
			Vector<ExpApplicationRef> aoBrowsers = oEntry.getValue();
			// Matches are collected and removed after the loop, so the vector is not changed while
			// it is being iterated.
			aoToRemove = new Vector<ExpApplicationRef>();
			for (ExpApplicationRef oRef: aoBrowsers ) {
				if (oRef.equals(oAppRef)) {
					aoToRemove.add(oRef);
				}
				O.log("CEvent: Deregistro " + oRef.m_procId + "@" + oRef.m_machine + " per " + oEntry.getKey());
			}
			aoBrowsers.removeAll(aoToRemove);
			// Empty keys are likewise gathered first and removed from the map after the entry-set
			// loop ends.
			if (aoBrowsers.isEmpty()) asKeyToRemove.add(oEntry.getKey());
		}
		for (String sKey: asKeyToRemove) {
			m_oRegisteredBrowsersMap.remove(sKey);
		}
		return 0;
	}
	else if(m_oRegisteredBrowsersMap.containsKey(sEventType)) {
		Vector<ExpApplicationRef> aoBrowsers = m_oRegisteredBrowsersMap.get(sEventType);
		// Vector.remove drops only the first equal element, and the method still returns 0 when
		// the ref was not in the list.
		aoBrowsers.remove(oAppRef);
		O.log("CEvent: Deregistro " + oAppRef.m_procId + "@" + oAppRef.m_machine + " per " + sEventType);
		if (aoBrowsers.isEmpty()) {
			m_oRegisteredBrowsersMap.remove(sEventType);
		}
		return 0;
	}
	return -1;
}

/**
 * Reads the current row only and does not advance the cursor. The constructor argument order
 * (description, source, destination, type, data, severity, lat, lon) differs from the insert
 * column order. Returns null on any failure, and callers treat that as not found or skip the row.
 */
protected Event GetEventFromResultSet(ResultSet oResultSet)
{
	try
		{
		Event oResultEvent = new Event();

		long lDate = oResultSet.getTimestamp("CreationDate").getTime();
		// Milliseconds are cut to whole seconds, for example 5,250 ms becomes 5.
		oResultEvent.m_CreationDate = (int) (lDate / 1000);
		oResultEvent.m_eventProperties =
			new EventProperties(
				oResultSet.getString("Description"),
				oResultSet.getString("Source"),
				oResultSet.getString("Destination"),
				oResultSet.getString("EventType"),
				oResultSet.getString("EventData"),
				oResultSet.getInt("Severity"),
				oResultSet.getFloat("Lat"),
				oResultSet.getFloat("Lon"));
		return oResultEvent;
		}
	catch(Exception e)
		{
		O.log("CEvent.GetEventFromResultSet: Eccezione nella conversione dell'evento", e);
		return null;
		}
}

/**
 * Returns 0 and puts the event in the holder only when the row is found and the read is traced,
 * either by the stored procedure or by the fallback file. Otherwise it returns -1 and, once
 * connected, leaves the empty placeholder in the holder.
 */
public int GetEvent(int iEventId, int uid, EventHolder event) {
	int iResult;
	Event oEvent = null;

	iResult = -1;

	if (event == null) {
		O.log("CEvent.GetEvent: l'EventHolder è null, torno FailedOperation");
		return iResult;
	}

	Connection oConnection = null;
	try {
		oConnection = Connect();
		// Gives the holder a non-null value for every return after a successful connection.
		event.value = new Event(0, new EventProperties("", "", "", "", "", 0, 0f, 0f));
		try {
			Statement oStatement = oConnection.createStatement();
			ResultSet oResultSet = oStatement.executeQuery("SELECT * FROM events WHERE EventId = " + iEventId);
			if(oResultSet.next()) {
				O.log("CEvent.GetEvent: Trovato un evento");
				oEvent = GetEventFromResultSet(oResultSet);
			}
			else {
				O.log("CEvent.GetEvent: Non è stato trovato nessun evento");
			}
		}
		catch(Exception e) {
			O.log("CEvent.GetEvent: Eccezione");
			O.log(e);
		}

		if (oEvent != null) {
		// Registra la ricezione, se non e' stato possibile registrare scrivi
		//	la traccia su file
		try	{
			// Records that user uid read this event, passing the event's own creation time; the
			// parameters are bound by name.
			CallableStatement oCallStatement = oConnection.prepareCall("{ CALL event.spTraceEvent(?,?,?) }");
			oCallStatement.setInt("pEventId", iEventId);
			oCallStatement.setInt("pUserId", uid);
			oCallStatement.setTimestamp("pEventStamp", new Timestamp((long)oEvent.m_CreationDate * 1000));
			oCallStatement.execute();

			iResult = 0;
		} catch (SQLException e) {	// ERRORE NELL'ACCESSO AL DATABASE
			O.log(e);
			try {
				FileWriter oBpwFileWriter = null;
				String sDirectoryName = "tmpTraceability";
				// mkdir returns false when the directory already exists, so isDirectory also
				// accepts an existing directory.
				boolean bCreated = (new File(sDirectoryName)).mkdir() || (new File(sDirectoryName)).isDirectory();
				if (bCreated) {
					try {
						oBpwFileWriter = new FileWriter(sDirectoryName + "/" + ExpDate.Now().GetDate().getTime());
						oBpwFileWriter.write(iEventId + "\n" + uid + "\n" + new Date((long) oEvent.m_CreationDate * 1000));
						iResult = 0;
					}
					finally {
						if (oBpwFileWriter != null) {
							oBpwFileWriter.flush();
							oBpwFileWriter.close();
						}
					}
				}
			}
			catch(Exception e1)
			{
				O.log("EVENT: eccezione nella GetEvent");
				O.log(e1);
			}
		}
		}
	}
	catch(Exception oEx) {
		O.log("EVENT: eccezione nella GetEvent");
		O.log(oEx);
	}
	finally {
		Disconnect(oConnection);
	}
	// The holder gets the real event only on success, replacing the placeholder.
	if(iResult == 0) event.value = oEvent;
	return iResult;
}

/**
 * Each call opens a new MySQL connection to server/dbname, which the caller must release with
 * Disconnect.
 */
private Connection Connect() throws ExpException
{
	//  Connessione al server
	ConnectionManager oConnectionManager = new ConnectionManager(this.DBServer + "/" + this.DBName, this.DBUser, this.DBPwd);
	oConnectionManager.OpenConnection(DBServerDrivers.MySql);
	return oConnectionManager.GetConnection();
}

/**
 * Accepts null and already-closed connections; a close error is logged and not thrown.
 */
private void Disconnect(Connection oConnection)
{
	try
		{
		if (oConnection != null && !oConnection.isClosed())
			oConnection.close();
		}
	catch(SQLException e)
		{
		O.log(e);
		}
}

/**
 * Always reports a fixed fitness of 100.
 */
public int GetFitness()
{
	return 100;
}

/**
 * Returns the ids of matching events, oldest first. No match and any exception both give an empty
 * array, never null.
 */
public int[] GetEventIds(String sType, int iDtFrom, int iDtTo) {
	Connection oConn = null;

	try {
		// The long cast before multiplying avoids int overflow; for example 3,000,000 * 1000 =
		// 3,000,000,000, which is above the int maximum of 2,147,483,647.
		Timestamp oFrom = new Timestamp((long)iDtFrom * 1000);
		Timestamp oTo = new Timestamp((long)iDtTo * 1000);

		O.log("CEvent.GetEventIds: Cerco eventi");
		O.log("\t\tTIPO: " + sType);
		O.log("\t\tDA: " + oFrom.toString());
		O.log("\t\tA: " + oTo.toString());

		oConn = Connect();
		PreparedStatement oStatement = oConn.prepareStatement(QUERY_GET_EVENT_IDS);

		oStatement.setString(1, sType);
		oStatement.setTimestamp(2, oFrom);
		oStatement.setTimestamp(3, oTo);

		ResultSet oResultSet = oStatement.executeQuery();
		Vector<Integer> aoId = new Vector<Integer>();

		while(oResultSet.next()) {
			aoId.add(oResultSet.getInt(1));
		}

		O.log("Trovati " + aoId.size() + " Eventi");

		if(aoId.size() > 0) {
			int aiId[] = new int[aoId.size()];

			for(int j = 0; j < aiId.length; j++)
				aiId[j] = aoId.elementAt(j).intValue();

		O.log("Torno i codici");

		return aiId;
		}
	else {
		O.log("Torno null");
		return new int[0];
		}
	}
catch(SQLException e) {
	O.log("EVENT: eccezione sql nella GetEventIds");
	O.log(e);
}
catch(Exception oEx) {
	O.log("EVENT: eccezione nella GetEventIds");
	O.log(oEx);
}
finally {
	Disconnect(oConn);
}

O.log("Torno null dopo eccezione");
return new int[0];
}

/**
 * Same range and type contract as GetEventIds, but it returns whole events; it gives an empty
 * array on no match or any exception.
 */
public Event[] GetEvents(String sType, int iDtFrom, int iDtTo) {
	Connection oConn = null;

	try
	{
		Timestamp oFrom = new Timestamp((long)iDtFrom * 1000);
		Timestamp oTo = new Timestamp((long)iDtTo * 1000);

		O.log("CEvent.GetEvents: Cerco eventi");
		O.log("\t\tTIPO: " + sType);
		O.log("\t\tDA: " + oFrom.toString());
		O.log("\t\tA: " + oTo.toString());

		oConn = Connect();
		PreparedStatement oStatement = oConn.prepareStatement(QUERY_GET_EVENTS);
		oStatement.setString(1, sType);
		oStatement.setTimestamp(2, oFrom);
		oStatement.setTimestamp(3, oTo);

		ResultSet oResultSet = oStatement.executeQuery();
		Vector<Event> aoEvents = new Vector<Event>();

		while(oResultSet.next())
		{
			Event oEvent = GetEventFromResultSet(oResultSet);

			// Rows that fail conversion are dropped, so the result can be shorter than the number
			// of matched rows.
			if(oEvent != null)
				aoEvents.add(oEvent);
		}

		O.log("Trovati " + aoEvents.size() + " Eventi");

		if(aoEvents.size() > 0)
			{
			Event aoEventsArray[] = new Event[aoEvents.size()];

			for(int i = 0; i < aoEventsArray.length; i++)
				aoEventsArray[i] = aoEvents.elementAt(i);

			O.log("Torno gli eventi");

			return aoEventsArray;
			}
		else
			{
				O.log("Torno null");
				return new Event[0];
			}
	}
	catch(SQLException e)
	{
		O.log("EVENT: eccezione sql nella GetEvents");
		O.log(e);
	}
	catch(Exception oEx)
	{
		O.log("EVENT: eccezione nella GetEvents");
		O.log(oEx);
	}
	finally
	{
		Disconnect(oConn);
	}

	O.log("Torno null dopo eccezione");
	return new Event[0];
}
}
