/*
 * Checks that DoBufferUndertaker, given a 2-second period, deletes only files in the shared
 * directory's buffers folder that are older than that period.
 */
package Experience.Lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Experience.Lib.API.CProcesses;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Il becchino dei buffer cancella solo i file piu' vecchi del suo periodo.
 */
public class CSharedBufferManagerTest
{
	@Test
	public void DeletesOnlyStaleBuffers() throws Exception
	{
		File oShared = Files.createTempDirectory("shared").toFile();
		File oBuffers = new File(oShared, "buffers");
		oBuffers.mkdir();
		File oOld = new File(oBuffers, "vecchio");
		File oNew = new File(oBuffers, "nuovo");
		oOld.createNewFile();
		oNew.createNewFile();
		// The old file is backdated 5 seconds, past the 2-second period, while the new file's age
		// is about zero.
		oOld.setLastModified(System.currentTimeMillis() - 5000);
		CProcesses.SharedDir = oShared.getPath();

		CSharedBufferManager.DoBufferUndertaker(2);
		// The pause gives the undertaker time to act before the files are checked.
		Thread.sleep(700);

		assertFalse(oOld.exists());
		assertTrue(oNew.exists());
	}
}
