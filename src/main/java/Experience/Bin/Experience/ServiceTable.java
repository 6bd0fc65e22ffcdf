/*
 * Keeps this node's view of available services in three places: a global table of entries learned
 * from remote broadcasts, a list of local services each served by a holder process, and a weak map
 * of base services. Local entries are collected by sending a request to each holder and waiting
 * for the replies that OnHolderRespone puts on a blocking queue. Holders that stay silent past the
 * timeout are killed and relaunched, and the round repeats up to a retry limit. ExecuteUpdate
 * broadcasts local entries to other nodes, and ProcSTSMessage applies incoming updates or answers
 * update requests. Every access to the global table shown here takes a fair one-permit semaphore.
 */
package Experience.Bin.Experience;

import Experience.Corba.StructuresDefinition.CProcInfo;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.API.STSMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpMessageWithSerializable;
import Experience.Lib.Messages.Message.ExpMessageWithString;
import Experience.Lib.Messages.Message.ISerializableForMessage;
import Experience.Lib.Messages.Message.STSListener;
import Experience.Lib.Messages.Message.STSMessage;
import Experience.Lib.Services.BaseServiceId;
import Experience.Lib.Services.ServiceTableEntry;
import Experience.Lib.Util.O;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ServiceTable implements STSListener
{
	private MessageSender								m_messageSender;
	/**
	 * Number of request rounds RequestLocalServiceRef makes before it gives up and returns what
	 * the last round gathered.
	 */
	private int         								m_maxRequestLocalServiceRetries=10;
	/**
	 * May hold several entries with the same service id, one per machine; GetServiceRef picks
	 * among them by fitness.
	 */
	private Vector<ServiceTableEntry>					m_globalServiceTable=new Vector<ServiceTableEntry>();
	private Semaphore									m_oGlobalServiceTableSemaphore=new Semaphore(1,true);
	
	/**
	 * Holder refs in these entries are replaced in place when RequestLocalServiceRef relaunches a
	 * holder.
	 */
	private Vector<LocalServiceEntry>						m_localServiceTable=new Vector<LocalServiceEntry>();
	/**
	 * Keyed by service id; being a WeakHashMap, it holds keys weakly, so an entry can drop out
	 * once nothing else strongly references its key string.
	 */
	private WeakHashMap<String,BaseServiceEntry>			m_baseServiceMap=new WeakHashMap<String,BaseServiceEntry>();
	/**
	 * Hand-off between OnHolderRespone, which fills it, and RequestLocalServiceRef, which drains
	 * it while waiting for holder replies.
	 */
	private LinkedBlockingQueue<HolderResponseData>			m_localServiceDataQueue=new LinkedBlockingQueue<HolderResponseData>();
	
	public ServiceTable(MessageSender sender)
	{
		m_messageSender=sender;
	}
	
	/**
	 * Queues only ServiceTableEntry payloads, paired with the sender's ref so the waiting round
	 * can cross that holder off; any other payload is dropped.
	 */
	public void OnHolderRespone(ExpMessageWithSerializable msg)
	{
		try
		{
			ISerializableForMessage data=msg.GetSerializableData();
			if (data instanceof ServiceTableEntry)
				m_localServiceDataQueue.put(new HolderResponseData((ServiceTableEntry)data,msg.GetSender()));
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Base services win first, matched case-sensitively through the map key; otherwise the global
	 * table is matched case-insensitively. The result is the id, the separator and the connection
	 * string, or null when nothing matches or the semaphore wait is interrupted.
	 */
	public String GetServiceRef(String serviceId)
	{
		if (m_baseServiceMap.containsKey(serviceId))
		{
			return serviceId+ExperienceConstants.SERVICE_CONNECTION_SEPARATOR+m_baseServiceMap.get(serviceId).getConnectionString();
		}
		else
		{
			ServiceTableEntry realEntry=null;
			try	{
				m_oGlobalServiceTableSemaphore.acquire();
				
				for (Iterator<ServiceTableEntry> iter=m_globalServiceTable.iterator();iter.hasNext();)
				{
					ServiceTableEntry entry=iter.next();
					if (serviceId.equalsIgnoreCase(entry.getServiceId()))
					{
						// Strict comparison, so on equal fitness the earlier entry stays: fitness
						// values 3, 5, 5 select the first entry with 5.
						if ((realEntry==null)||(realEntry.getFitness()<entry.getFitness()))
							realEntry=entry;
					}
				}
				
				m_oGlobalServiceTableSemaphore.release();
			}
			catch (InterruptedException e) { O.log(e); }
			
			if (realEntry!=null)
				return serviceId+ExperienceConstants.SERVICE_CONNECTION_SEPARATOR+realEntry.getConnectionString();
			else
				return null;
		}
	}

	/**
	 * Each node that receives this UpdateRequest answers through ProcSTSMessage, which runs
	 * ExecuteUpdate there.
	 */
	public void RequestGlobalTable() throws ExpException
	{
		STSMessage msg=new STSMessage(STSMessageId.UpdateRequest.GetId());
		m_messageSender.SendRemoteBroadcastMessage(msg);
	}
	
	/**
	 * Writes one line per service id of each local entry, "id OK" when a holder reply in a fresh
	 * query carries that id (case-insensitive) and "id KO" otherwise. The query can block on
	 * timeouts and relaunch holders.
	 */
	public void FlushServiceStatus(String sFileName)
	{
		try
		{
			String sTempFileName=sFileName+".temp";
			File oTempFile=new File(sTempFileName);
			PrintStream oStream=new PrintStream(oTempFile);
			List<ServiceTableEntry> myEntries=RequestLocalServiceRef(null);

			for (ServiceTableEntry oServiceEntry:myEntries)
			{
				O.log("TROVATO "+oServiceEntry.getServiceId());
			}
			
			for (LocalServiceEntry oEntry:this.m_localServiceTable)
			{
				for (String sServiceId:oEntry.getServiceRef().m_servicesId)
				{
					boolean bFound=false;
					for (ServiceTableEntry oServiceEntry:myEntries)
					{
						if (sServiceId.equalsIgnoreCase(oServiceEntry.getServiceId()))
										{
								bFound=true;
								break;
							}
					}
					// Example: an entry listing services A and B, with replies naming only A,
					// yields "A OK" then "B KO".
					oStream.println(sServiceId+" "+(bFound?"OK":"KO"));
				}
				
			}
			oStream.close();
			try
			{
				// The temp file replaces the target only after it is fully written, so the target
				// keeps its previous content until this move.
				Files.move(oTempFile.toPath(), new File(sFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				O.log("Impossibile rinominare il file");
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Queries every local holder, removes the matching entries from the global table, then
	 * broadcasts them.
	 */
	public void ExecuteUpdate()
	{
		List<ServiceTableEntry> myEntries=RequestLocalServiceRef(null);
		if (myEntries==null)
			return;
		// Sorting by the entries' natural order makes entries with equal ids adjacent only if that
		// order groups by service id.
		Collections.sort(myEntries);
		
		try	{
			m_oGlobalServiceTableSemaphore.acquire();
			m_globalServiceTable.removeAll(myEntries);
			m_oGlobalServiceTableSemaphore.release();
		}
		catch (InterruptedException e1) { O.log(e1); }
		
		String serviceId=null;
		STSMessage msg=null;
		for (Iterator<ServiceTableEntry> iter=myEntries.iterator();iter.hasNext();)
		{
			ServiceTableEntry entry=iter.next();
			if (msg==null)
				msg=new STSMessage(STSMessageId.UpdateGlobalTable.GetId());
			// A row is sent only when the id differs from the previous entry's, one single-row
			// message each; with sorted ids A, A, B, messages carry the first A and the B.
			if ((serviceId==null)||(!entry.getServiceId().equals(serviceId)))
			{
				msg.AddRow(entry);
				try {
					m_messageSender.SendRemoteBroadcastMessage(msg);
				} catch (ExpException e) {
					e.printStackTrace();
				}
				// Cleared so the same message object can carry the next row.
				msg.Clear();
			}
			serviceId=entry.getServiceId();
		}
	}
	
	public void UpdateLocalServiceEntry(LocalServiceEntry entry)
	{
		
	}
	
	/**
	 * Synchronized because every round clears and drains the shared reply queue. A null id asks
	 * all holders; a base service id is answered from the base map with a single entry built from
	 * this machine's name, or an empty list.
	 */
	public synchronized List<ServiceTableEntry> RequestLocalServiceRef(String serviceId)
	{
		List<ServiceTableEntry> ret=new Vector<ServiceTableEntry>();
		if ((serviceId==null)||(!BaseServiceId.IsBaseService(serviceId)))
		{
			HolderResponseData res;
			Vector<ExpApplicationRef> holdersToExecute=new Vector<ExpApplicationRef>();
			for (int i=0;i<m_maxRequestLocalServiceRetries;++i)
			{
				ret.clear();
				holdersToExecute.clear();
				// a reply that came after an earlier round's wait is not counted in this one
				m_localServiceDataQueue.clear();
				int nHolder=0;
				for (Iterator<LocalServiceEntry> iter=m_localServiceTable.iterator();iter.hasNext();)
				{
					LocalServiceEntry entry=iter.next();
					// With a service id given, only holders whose service ref lists it are asked.
					if ((serviceId!=null)&&(!entry.getServiceRef().getServices().contains(serviceId)))
						continue;
					ExpMessageWithString msg=new ExpMessageWithString(ExpMessageId.ServiceDataHolderRequest.GetId(),CProcesses.MyRef,entry.getHolderRef(),serviceId);

					try
					{
						ExpApplication.SendMessage(msg);
						++nHolder;
						holdersToExecute.add(entry.getHolderRef());
					}
					catch (ExpException e)	{ e.printStackTrace(); }
				}
				while (nHolder>0)
				{
					try
					{
						// The timeout applies to each reply separately: with three holders and a
						// 5-second timeout, the wait can reach about 15 seconds. A null poll ends
						// the wait.
						res=m_localServiceDataQueue.poll(Experience1.m_responceTimeout,TimeUnit.SECONDS);
						if (res!=null)
						{
							ret.add(res.getTableEntry());
	
							holdersToExecute.remove(res.getHolderRef());
							--nHolder;
						}
						else
							break;
					}
					catch (InterruptedException e) { O.log(e); break; }
				}

				// Holders still listed in holdersToExecute at this point did not reply in time.
				if (nHolder==0)
					return ret;

				// Gli holder che non hanno risposto vengono terminati e rilanciati
				for (Iterator<ExpApplicationRef> iter=holdersToExecute.iterator();iter.hasNext();)
				{
					ExpApplicationRef ref=iter.next();
					CProcesses.KillProcess(ref);
					
					for (Iterator<LocalServiceEntry> entryIter=this.m_localServiceTable.iterator();entryIter.hasNext();)
					{
						LocalServiceEntry entry=entryIter.next();
						if (ref.equals(entry.getHolderRef()))
						{
							CProcInfo pInfo=new CProcInfo();
							O.log("Rieseguo l'hoder "+entry.getServiceRef().getHolder());
							try
							{
								CProcesses.CreateProcess(entry.getServiceRef().getHolderCommandLine(), "", pInfo);
								// Storing the new ref makes the next round address the relaunched
								// process; the break updates only the first entry with this
								// holder.
								entry.setHolderRef(pInfo.m_appRef);
							} catch (ExpException e) { e.printStackTrace(); }
							break;
						}

					}
				}
			}
			// After the last retry, the partial result of that round is returned.
			return ret;
		}
		else
		{
			BaseServiceEntry entry=SearchBaseService(serviceId);
			if (entry!=null)
				ret.add(new ServiceTableEntry(CProcesses.MyRef.m_machine,serviceId,entry.getConnectionString(),entry.getService().GetFitness()));
			return ret;
		}
	}
	
	/*
	 * Sostituisce nella tabella globale le entry dello stesso servizio sulla stessa
	 * macchina con quelle ricevute
	 */
	private void UpdateGlobalTable(Vector<ServiceTableEntry> rows) throws ExpException
	{
		// Rows are checked before the table is touched, so a mixed batch leaves the table
		// unchanged; an empty batch does nothing.
		String machine=null;
		String serviceId=null;
		ServiceTableEntry aEntry=null;
		
		for (Iterator<ServiceTableEntry> iter=rows.iterator();iter.hasNext();)
		{
			ServiceTableEntry entry=iter.next();
			if (aEntry==null)
				aEntry=entry;
			
			if (machine==null)
			{
				machine=entry.getMachineName();
				serviceId=entry.getServiceId();
			}
			else if (!machine.equals(entry.getMachineName())||!serviceId.equals(entry.getServiceId()))
				throw new ExpException("l'aggiornamento della tabella dei servizi può avvenire solo con entry relative allo stesso servizio sulla stessa macchina");
		}
		
		if (aEntry!=null)
		{
			try	{
				m_oGlobalServiceTableSemaphore.acquire();
				Vector<ServiceTableEntry> aoToRemove=new Vector<ServiceTableEntry>();
				for (ServiceTableEntry oEntry:m_globalServiceTable)
				{
					// Comparison is made against the first row only, which the check above makes
					// representative of the batch.
					if (aEntry.IsSameServeiceAs(oEntry))
						aoToRemove.add(oEntry);
				}
				
				m_globalServiceTable.removeAll(aoToRemove);
				
				for (Iterator<ServiceTableEntry> iter=rows.iterator();iter.hasNext();)
					m_globalServiceTable.add(iter.next());
				
				m_oGlobalServiceTableSemaphore.release();
			}
			catch (InterruptedException e) { O.log(e); }
		}
	}

	public void ProcSTSMessage(STSMessage msg)
	{
		try
		{
			// Both ids are tested independently; a message matching neither is ignored.
			if (msg.GetMessageId()==STSMessageId.UpdateGlobalTable.GetId())
				UpdateGlobalTable(msg.getRows());
			if (msg.GetMessageId()==STSMessageId.UpdateRequest.GetId())
				ExecuteUpdate();
		}
		catch (ExpException e) { e.printStackTrace(); }
	}

	/*
	 * Verifica se esiste un servizio locale gestito dall'holder indicato
	 */
	public boolean existLocalHolder(String holder)
	{
		for (Iterator<LocalServiceEntry> iter=m_localServiceTable.iterator();iter.hasNext();)
		{
			LocalServiceEntry entry=iter.next();
			// Holder names are compared exactly (case-sensitive) and the first match is enough.
			if (entry.getServiceRef().getHolder().equals(holder))
				return true;
		}
		return false;
	}

	public void AddLocalService(LocalServiceEntry entry)
	{
		// No duplicate check, so adding the same entry twice makes its holder be asked twice per
		// round.
		m_localServiceTable.add(entry);
		
	}

	public void AddBaseService(BaseServiceEntry entry)
	{
		O.log("Aggiungo il servizio di base "+entry);
		// A later service with the same id replaces the earlier map entry.
		m_baseServiceMap.put(entry.getServiceId(),entry);
	}
	
	public BaseServiceEntry SearchBaseService(String serviceId)
	{
		return m_baseServiceMap.get(serviceId);
	}	
}
