/*
 * Reads and writes log records through JDBC against the MySQL tables Books, LogMessages and
 * LogAttributes. Each public method opens its own connection with Connect and closes it in a
 * finally block. Insert resolves the book id and then writes the message and its attributes in one
 * transaction, keyed by the GUID's bytes. SelectGUID returns the ids that match the filters, and
 * GetRecord joins a message with its attributes and returns it serialized as a CLogData. The
 * methods report 0 on success and -1 on failure; exceptions are logged or dropped, not rethrown.
 */
package Experience.Bin.Experience.BaseServices.Log;

import Experience.Corba.StructuresDefinition.CAttribute;
import Experience.Corba.StructuresDefinition.CGUID;
import Experience.Corba.StructuresDefinition.CGuidVectorHolder;
import Experience.Corba.StructuresDefinition.CSorgenteHandle;
import Experience.Corba.StructuresDefinition.CSorgenteHandleHolder;
import Experience.Data.CDataAttributes;
import Experience.Data.ConnectionManager;
import Experience.Data.DBServerDrivers;
import Experience.Data.ExpDate;
import Experience.Lib.CSorgenteManager;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.Converter;
import Experience.Lib.Util.O;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CLogDataServer {

	/**
	 * The source has the form server/dbname, as assembled by CLog.
	 */
	private String m_sDBSource = null;
	private String m_sDBUser = null;
	private String m_sDBPwd = null;

	// ------------------------------------------------------------ //
	public CLogDataServer(String sSource, String sUser, String sPwd) {
		m_sDBSource = sSource;
		m_sDBUser = sUser;
		m_sDBPwd = sPwd;
	}

	// ------------------------------------------------------------ //		
	private Connection Connect() throws ExpException
	{
		// Each call builds a new manager and a new MySQL connection; nothing is cached between
		// calls.
		ConnectionManager oConnectionManager = new ConnectionManager(m_sDBSource, m_sDBUser, m_sDBPwd);

		oConnectionManager.OpenConnection(DBServerDrivers.MySql);

		return oConnectionManager.GetConnection();
	}

	// ------------------------------------------------------------ //
	private void Disconnect(Connection connection) {
		// Accepts null, for when Connect threw, and already closed connections; a SQLException
		// from close is only logged.
		try {
			if (connection != null && !connection.isClosed())
				connection.close();
		} catch (SQLException e) {
			O.log(e);
		}
	}

	/**
	 * If success returns 0
	 */
	public int Insert(CSorgenteHandle sorgente, CGUID guid) {

		// Left null until Connect succeeds, so the finally block can pass it to Disconnect in
		// every case.
		Connection oConn = null;

		try {

			oConn = Connect();
			// messaggio e attributi si salvano insieme o per niente: senza commit la chiusura annulla
			oConn.setAutoCommit(false);

			CLogData oCLogData = new CLogData();

			// Prelevare oCLogData dalla sorgente...
			CSorgenteManager.Deserialize(sorgente, oCLogData);

			////////////////////////////////////////////////////////
			// PREPARAZIONE DATI

			
			// MESSAGE
			String sMessage = oCLogData.m_message;
			// APPNAME
			String sAppName = oCLogData.m_appName;
			// LEVEL
			int iLevel = oCLogData.m_level;
			// GUID
			byte[] abGuid = Converter.CGuidToBytes(guid);
			// DATE
			long lDate = oCLogData.m_date.GetTime();
			// ExpDate time is in seconds and Timestamp wants milliseconds, so 86400 s becomes
			// 86,400,000 ms.
			lDate *= 1000;
			Timestamp oSQLDate = new Timestamp(lDate);
			
			// Cerchiamo nella tabella dei Book l'id
			// di quello a cui fa capo il messaggio
			String sBookName = oCLogData.m_sBookName;
			// The -1 sentinel marks a book that was not found.
			int iBookFk = -1;
			
	    	String sQuery = "SELECT * FROM Books ";
	        sQuery += "WHERE bookName = ?";
			try {
				PreparedStatement oStatement = oConn.prepareStatement(sQuery);
				oStatement.setString(1, sBookName);
				ResultSet oResultSet = oStatement.executeQuery();
				// If several rows share the book name, the last one read wins.
				while (oResultSet.next())
					iBookFk = oResultSet.getInt("bookId");
			} catch (Exception e) {
				return -1;
			}
			
			// An unknown book name reaches the outer catch, which returns -1 before any commit.
			if (iBookFk == -1)
			    throw new IllegalArgumentException("CLogDataServer.Insert: iBook == -1, valore non concesso, la query di ricerca non ha trovato un valore accettabile");
			
			//////////////////////////////////////////////////
			// INSERIMENTO DEL MESSAGGIO IN LogMessages
			//////////////////////////////////////////////////
	        try {
	            
	            String sQuery1 = "INSERT INTO LogMessages (messageId, logLevelFK, bookFK, applicationName, logMessage, logDate)";
	            // Level and book id are concatenated as integers; the GUID bytes, application,
	            // message and date are bound as parameters.
	            sQuery1+= " VALUES (?, "+iLevel+", "+iBookFk+", ?, ?, ?)";
	            
	            PreparedStatement oPreparedStatement = oConn.prepareStatement(sQuery1);
	            oPreparedStatement.setBytes(1, abGuid);
	            oPreparedStatement.setString(2, sAppName);
	            oPreparedStatement.setString(3, sMessage);
	            oPreparedStatement.setTimestamp(4, oSQLDate);
	            oPreparedStatement.executeUpdate();
	            oPreparedStatement.close();
	            
	        } catch (SQLException e) {
	            O.log(e);
	            return -1;
	        }
	        
	        // Dopo aver inserito il messaggio salviamo gli attributi
	        for(int i=0; i<oCLogData.m_columns.GetAttributes().size(); i++) {
	            CAttribute oCAttribute = oCLogData.m_columns.GetAttributes().get(i);
	            
	            // Every attribute row references its message through the same GUID bytes; a
	            // failure here returns before the commit.
	            String sQuery2 = "INSERT INTO LogAttributes (messageFK, name, value) ";
	            sQuery2 += "VALUES (? ,?,";
	            sQuery2 += "?)";

	            try {
	                PreparedStatement oPreparedStatement = oConn.prepareStatement(sQuery2);
	                oPreparedStatement.setBytes(1, abGuid);
	                oPreparedStatement.setString(2, oCAttribute.m_name);
	                oPreparedStatement.setString(3, oCAttribute.m_value);
	                oPreparedStatement.executeUpdate();
	            } catch (SQLException e) {
	                O.log(e);
	                return -1;
	            }
	        }

			// Only reached after the message and every attribute have been written.
			oConn.commit();
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			Disconnect(oConn);
		}
	}

	/**
	 * appName
	 * date1
	 * date2
	 * level
	 */
	public int SelectGUID(CAttribute[] filters, CGuidVectorHolder result) {
		Connection oConn = null;
		try {
			oConn = Connect();

			CDataAttributes oCDataAttributes = new CDataAttributes(filters);

			String sApplicationName = oCDataAttributes.GetValue("app");
			String sDate1 = oCDataAttributes.GetValue("dt1");
			// dt1 and dt2 are seconds; for example, "86400" becomes 86,400,000 ms. lTime is a
			// long, so the multiplication is done in long arithmetic.
			long lTime = Integer.parseInt(sDate1);
			lTime *= 1000;
			Timestamp oSQLDate1 = new Timestamp(lTime);
			String sDate2 = oCDataAttributes.GetValue("dt2");
			lTime = Integer.parseInt(sDate2);
			lTime *= 1000;
			Timestamp oSQLDate2 = new Timestamp(lTime);
			int iLevel = Integer.parseInt(oCDataAttributes.GetValue("level"));

			// Query construction...
			String sQuery = "SELECT * FROM LogMessages ";
			sQuery += "WHERE applicationName = ? ";
			sQuery += "AND logDate >= ? ";
			sQuery += "AND logDate <= ? ";
			// Both date bounds are inclusive, while the level test is strictly greater.
			sQuery += "AND logLevelFK > "+iLevel;

			Vector<CGUID> oCGuidVector = new Vector<CGUID>();

			try {
				PreparedStatement oPreparedStatement = oConn.prepareStatement(sQuery);
				oPreparedStatement.setString(1, sApplicationName);
				oPreparedStatement.setTimestamp(2, oSQLDate1);
				oPreparedStatement.setTimestamp(3, oSQLDate2);
				ResultSet oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next()) {
					// Turns the stored messageId bytes back into a CGUID.
					CGUID oCGUID = Converter.BytesToCGuid(oResultSet.getBytes("messageId"));
					oCGuidVector.add(oCGUID);
				}
				oPreparedStatement.close();
			} catch (Exception e) {
				// On a query failure result.value is left unassigned.
				return -1;
			}

			CGUID[] aoCGUID = new CGUID[oCGuidVector.size()];
			for(int i=0; i<oCGuidVector.size(); i++)
				aoCGUID[i] = oCGuidVector.get(i);
			result.value = aoCGUID;

			return 0;

		}
		catch(Exception e) {
			return -1;
		}
		finally {
			Disconnect(oConn);
		}
	}

	/**
	 * Each joined row carries at most one attribute. The message fields are rewritten with the
	 * same values on every row, and each row with an attribute adds one column. m_sBookName keeps
	 * its default because the book is not selected.
	 */
	public int GetRecord(CGUID guid, CSorgenteHandleHolder result) {
		Connection oConn = null;
		try {
			oConn = Connect();
			CLogData oCLogData = new CLogData();

			PreparedStatement oPreparedStatement;
			try {
			    
			    // With the LEFT JOIN, a message yields one row per attribute, or a single row with
			    // null attribute columns when it has none.
			    String sQuery = "SELECT LogMessages.applicationName, LogMessages.logDate, LogMessages.logMessage, LogMessages.logLevelFK, LogAttributes.name, LogAttributes.value ";
			    sQuery += "FROM LogMessages LEFT JOIN LogAttributes ON LogMessages.messageId = LogAttributes.messageFK ";
			    sQuery += "WHERE LogMessages.messageId = ?";
			    
				oPreparedStatement = oConn.prepareStatement(sQuery);
				byte[] abGuid = Converter.CGuidToBytes(guid);
				oPreparedStatement.setBytes(1, abGuid);
				ResultSet oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next()) {
					
					oCLogData.m_appName = oResultSet.getString("LogMessages.applicationName");
					// Rebuilds the ExpDate from the stored Timestamp.
					oCLogData.m_date = new ExpDate(oResultSet.getTimestamp("LogMessages.logDate"));
					oCLogData.m_level = oResultSet.getInt("LogMessages.logLevelFK");
					oCLogData.m_message = oResultSet.getString("LogMessages.logMessage");
					
					// un messaggio senza attributi da' una sola riga con name nullo
					if (oResultSet.getString("LogAttributes.name") == null)
						continue;
					CAttribute oCAttribute = new CAttribute();
					oCAttribute.m_name = oResultSet.getString("LogAttributes.name");
					oCAttribute.m_value = oResultSet.getString("LogAttributes.value");
					oCLogData.m_columns.Add(oCAttribute);
				}
				
			} catch (Exception e) {
			    O.log(e);
				return -1;
			}
			// A failure closing the statement returns -1 and leaves result unassigned.
			try {
				oPreparedStatement.close();
			} catch (SQLException e) {
				return -1;
			}
			result.value = CSorgenteManager.Serialize(oCLogData);

		}
		catch(Exception e) {
			return -1;
		}
		finally {
			Disconnect(oConn);
		}

		return 0;
	}

	/**
	 * Only opens and closes a connection: it returns 0 if Connect succeeds and -1 otherwise, and
	 * never touches result.
	 */
	public int GetIndex(CGUID guid, CSorgenteHandleHolder result) {
		Connection oConn = null;
		try {
			oConn = Connect();
		}
		catch(Exception e) {
			return -1;
		}
		finally {
			Disconnect(oConn);
		}

		return 0;
	}

}
