/*
 * Checks how ServiceTableEntry rows sort, and how ServiceTable keeps the global table when
 * UpdateGlobalTable messages arrive. Also checks that base-service lookup by id rejects unknown
 * names.
 */
package Experience.Lib.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Experience.Bin.Experience.ServiceTable;
import Experience.Lib.API.STSMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.STSMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Righe della tabella dei servizi come le usa ServiceTable.
 */
public class ServiceTableEntryTest
{
	@Test
	public void SortsByIdThenHigherFitness()
	{
		// Sorting orders rows by id ascending, then by fitness descending: B5, A1, A9 becomes A9,
		// A1, B5.
		ServiceTableEntry oA1 = new ServiceTableEntry("m", "A", "c1", 1);
		ServiceTableEntry oA9 = new ServiceTableEntry("m", "A", "c9", 9);
		ServiceTableEntry oB5 = new ServiceTableEntry("m", "B", "c5", 5);
		List<ServiceTableEntry> oList = Arrays.asList(oB5, oA1, oA9);
		Collections.sort(oList);
		assertEquals(Arrays.asList(oA9, oA1, oB5), oList);
	}

	@Test
	public void GlobalTableReplacesRowsOfSameMachineAndService() throws Exception
	{
		ServiceTable oTable = new ServiceTable(null);
		Update(oTable, new ServiceTableEntry("m1", "Db", "vecchia", 50));
		Update(oTable, new ServiceTableEntry("m2", "Db", "altra", 40));
		// The lookup with "db" finds the rows stored as "Db", and the higher fitness wins: m1 with
		// 50 beats m2 with 40.
		assertEquals("db-->vecchia", oTable.GetServiceRef("db"));
		// A new row for the same machine and service replaces m1's old row. Its fitness of 30 now
		// loses to m2's 40.
		Update(oTable, new ServiceTableEntry("m1", "Db", "nuova", 30));
		assertEquals("db-->altra", oTable.GetServiceRef("db"));
	}

	@Test(expected = ExpException.class)
	public void UnknownBaseServiceIsRefused() throws Exception
	{
		// The lookup matches "log" to Log regardless of case, while a non-base name such as Db
		// throws.
		assertEquals(BaseServiceId.Log, BaseServiceId.GetById("log"));
		assertFalse(BaseServiceId.IsBaseService("Db"));
		BaseServiceId.GetById("Db");
	}

	/**
	 * Wraps a single row in an UpdateGlobalTable message, the same path the table uses for updates
	 * from other nodes.
	 */
	private void Update(ServiceTable oTable, ServiceTableEntry oEntry)
	{
		STSMessage oMsg = new STSMessage(STSMessageId.UpdateGlobalTable.GetId());
		oMsg.AddRow(oEntry);
		oTable.ProcSTSMessage(oMsg);
	}
}
