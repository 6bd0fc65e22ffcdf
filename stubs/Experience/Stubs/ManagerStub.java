package Experience.Stubs;

import Experience.Bin.Experience.ExperienceConstants;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.API.ExpMessageListener;
import Experience.Lib.Messages.Message.ExpMessage;
import Experience.Lib.Messages.Message.ExpMessageWithApplicationRef;
import Experience.Lib.Messages.Message.ExpViewManagerMessage;
import Experience.Lib.Util.O;
import Experience.Lib.Util.SerializableTypes.SerString;

/**
 * STAND-IN: sostituisce ViewManager, UpdateManager e LoginManager, programmi del sistema piu'
 * ampio che il nodo lancia e a cui spedisce messaggi, ma che non fanno parte di questo progetto.
 * Scrive nel log i riferimenti e i comandi che riceve; lanciato come UpdateManager (con
 * -UpdateTempDir) termina dopo aver ricevuto i due riferimenti.
 */
public class ManagerStub extends ExpApplication
{
	private int	m_iRefs	= 0;

	protected int ExpMain(String[] args)
	{
		final boolean bUpdateManager = m_parameters.Contains(ExperienceConstants.UPDATE_TEMPDIR_QUALIFIER);
		ExpMessageListener oRefListener = new ExpMessageListener(ExpMessageId.ViewManagerRef.GetId())
		{
			public void ProcMsg(ExpMessage msg)
			{
				LogRef("ViewManagerRef", msg, bUpdateManager);
			}
		};
		AddListener(oRefListener);
		AddListener(new ExpMessageListener(ExpMessageId.ApplicationManagerRef.GetId())
		{
			public void ProcMsg(ExpMessage msg)
			{
				LogRef("ApplicationManagerRef", msg, bUpdateManager);
			}
		});
		AddListener(new ExpMessageListener(ExpMessageId.ViewManagerCommand.GetId())
		{
			public void ProcMsg(ExpMessage msg)
			{
				ExpViewManagerMessage oCmd = (ExpViewManagerMessage) msg;
				String sText = oCmd.GetData() instanceof SerString ? ((SerString) oCmd.GetData()).GetString() : String.valueOf(oCmd.GetData());
				O.log("Comando " + oCmd.GetCommand() + " per " + oCmd.GetTarget() + ": " + sText);
			}
		});
		WaitExperience();
		return 0;
	}

	private synchronized void LogRef(String sName, ExpMessage msg, boolean bUpdateManager)
	{
		ExpMessageWithApplicationRef oMsg = (ExpMessageWithApplicationRef) msg;
		O.log(sName + ": " + (oMsg.GetApplicationRef() == null ? "nessuno" : oMsg.GetApplicationRef().m_procId + "@" + oMsg.GetApplicationRef().m_machine));
		if (bUpdateManager && ++m_iRefs == 2)
			ExitExperience();
	}

	public static void main(String[] args)
	{
		new ManagerStub().InitAndStart(args);
	}
}
