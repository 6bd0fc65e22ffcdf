package Experience.Lib;

import Experience.Bin.Experience.ExperienceConstants;
import Experience.Lib.API.CProcesses;
import Experience.Lib.Util.O;

import java.io.File;

/**
 * Gestione dei buffer condivisi nella cartella comune.
 */
public class CSharedBufferManager
{
	/**
	 * Avvia un thread daemon che ogni iSeconds secondi cancella i file della cartella dei buffer
	 * piu' vecchi di iSeconds secondi.
	 */
	public static void DoBufferUndertaker(final int iSeconds)
	{
		Thread oThread = new Thread("BufferUndertaker")
		{
			public void run()
			{
				while (true)
				{
					File[] aoFiles = new File(CProcesses.SharedDir, ExperienceConstants.SHARED_BUFFERS_DIR).listFiles();
					long lLimit = System.currentTimeMillis() - iSeconds * 1000L;
					if (aoFiles != null)
						for (File oFile : aoFiles)
							if (oFile.isFile() && oFile.lastModified() < lLimit && !oFile.delete())
								O.log("Impossibile cancellare il buffer " + oFile);
					try
					{
						Thread.sleep(iSeconds * 1000L);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		};
		oThread.setDaemon(true);
		oThread.start();
	}
}
