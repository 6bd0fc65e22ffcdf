/*
 * Serializes a CProcInfoTable holding two children of one parent and checks that the copy read
 * back answers lookups by reference and by parent.
 */
package Experience.Bin.Experience.BaseServices.Proc;

import static org.junit.Assert.assertEquals;

import Experience.Corba.StructuresDefinition.CProcInfo;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.CSorgenteManager;

import org.junit.Test;

/**
 * La tabella dei processi passa per un CSorgenteHandle e torna con tutte le sue righe.
 */
public class CProcInfoTableTest
{
	@Test
	public void TableWithTwoProcessesComesBack() throws Exception
	{
		// Add takes a live Process, and one process running "true" serves for both rows.
		Process oProcess = new ProcessBuilder("true").start();
		ExpApplicationRef oParent = new ExpApplicationRef("node1", "100");
		CProcInfoTable oTable = new CProcInfoTable();
		// The last constructor value is read back as m_systemPID.
		oTable.Add(new CProcInfo(new ExpApplicationRef("node1", "201"), "java Primo", oParent, 0), oProcess);
		oTable.Add(new CProcInfo(new ExpApplicationRef("node1", "202"), "java Secondo", oParent, 1), oProcess);

		CProcInfoTable oRead = new CProcInfoTable();
		CSorgenteManager.Deserialize(CSorgenteManager.Serialize(oTable), oRead);

		assertEquals(2, oRead.GetSize());
		// The lookup builds a new reference with the same fields, so it matches by value.
		CProcInfo oSecond = oRead.GetByRef(new ExpApplicationRef("node1", "202"));
		assertEquals("java Secondo", oSecond.m_name);
		assertEquals(1, oSecond.m_systemPID);
		assertEquals(oParent, oSecond.m_parentRef);
		assertEquals(2, oRead.GetChilds(oParent).size());
	}
}
