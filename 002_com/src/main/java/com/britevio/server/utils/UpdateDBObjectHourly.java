package com.britevio.server.utils;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.Interval;
import com.britevio.shared.SEventFwd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateDBObjectHourly extends SchedulerTask
{
	private long lastIndicationTimeChecked = 0;
	
	public UpdateDBObjectHourly()
	{
		super("UpdateDBObjectHourly");
		
		//set the time interval
		setInterval(Interval.getSimpleInterval(600));
	}

	@Override
	public boolean onGetData()
	{
		//get the SEvents from the SEvent Repository
		long tempMaxTime = 0;
		Iterator<SEventFwd> itE = 
				ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveAndInsertedAsClosedIterator();
		while(itE != null && itE.hasNext())
		{
			SEventFwd se = itE.next();
			if (se.getSTime() >= lastIndicationTimeChecked)
			{
				//the indication has not been already checked
				//and the origination was external => node != agentNode
				if (!se.getNode().equals(se.getAgentNode()))
				{
					//the message came from an external host to one of the agents
					
					//get the agent cards from the list
					List<AgentCard> externalHosts = 
							ServerEngine.getInstance().getAgentRepository().getExternalHosts(se.getNode());
					
					for(AgentCard ac : externalHosts)
					{
						//this will happen ONLY for local agents
						if (ac.isLocalAgent())
						{
							if (ac.getLastTimeOnline() < se.getSTime())
							{
								//yes, indicaton from external host is found from this agent later than existing lit.
								//update it in memory
								ac.setLastTimeOnline();
								
								//print
								if (RTLogger.getCurrentLevel() >= 6)
								{
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									RTLogger.print(6, "AC External {} LIT = %s", ac, sdf.format(new Date(ac.getLastTimeOnline())));
								}
							}
						}
					}
					
					tempMaxTime = Math.max(tempMaxTime, se.getSTime());
				}
			}
		}
		
		//save in mem
		lastIndicationTimeChecked  = tempMaxTime;
		
		Map<String, AgentCard> map = 
			ServerEngine.getInstance().getAgentRepository().getAgentCards();
		Iterator<Map.Entry<String, AgentCard>> it = map.entrySet().iterator();
		while(it != null && it.hasNext())
		{
			Map.Entry<String, AgentCard> en = it.next();
			AgentCard ac = en.getValue();
			
			if (ac.isLocalAgent() && ac.getLastTimeOnline() > 0)
			{
				//some indication has been found from this agent atleast once
				//update LIT to disk
				
				try
				{
					AgentCardCM acm = 
							ServerEngine.getInstance().getAgentRepository().getAgentCardCM(ac.getAgentID());
					if (acm == null)
					{
						acm = new AgentCardCM(ac.getAgentID());
						acm.add("LIT", ac.getLastTimeOnline());
						ServerEngine.getInstance().getAgentRepository().saveAgentCardCM(acm);
						continue;
					}
					
					//get old value
					Long time = 0l;
					try
					{
						Object value = acm.getValue("LIT");
						if (value != null)
							time = Long.parseLong(value+"");
					}
					catch(Throwable e)
					{
						RTLogger.print(6, "Error parsing agent {} LIT: {}", ac, acm.getValue("LIT"));
					}
					
					if (time == null || time < ac.getLastTimeOnline())
					{
						//time is now no longer consistent
						//update to make it consistent
						acm.add("LIT", ac.getLastTimeOnline());
						ServerEngine.getInstance().getAgentRepository().saveAgentCardCM(acm);
					}
				}
				catch(Throwable e)
				{
					RTLogger.print(5, ac + "", e);
				}
			}
		}
			
		return true;
	}
	
	@Override
	public boolean onInit() throws Exception
	{
		return true;
	}

	@Override
	public boolean onStartRun()
	{
		return true;
	}

	@Override
	public boolean onStopRun()
	{
		return true;
	}

	
	@Override
	protected boolean onStopTask()
	{
		return true;
	}
	
	@Override
	public boolean refresh()
	{
		return true;
	}
}
