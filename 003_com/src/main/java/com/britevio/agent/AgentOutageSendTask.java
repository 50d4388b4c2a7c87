/*
 * Collects outages to report to the server in two FIFO queues, one for started and one for
 * finished outages. Each non-empty queue is sent as its own 'O' command, followed by one reply
 * string. Each send takes a snapshot, frames it via sendArray, and drops the sent entries only
 * after the server answers T or N. Any other reply, or an IOException, leaves them queued for the
 * next send. getAgentOutages, getAgentOutagesFinished and remove let callers inspect and drop
 * pending entries.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AgentOutageSendTask
{
	public static final String CMD_STOPOUTAGE = "STOPOUTAGE";
	public static final String CMD_STARTOUTAGE = "STARTOUTAGE";

	protected Queue<AgentOutage> m_toSendStartOutage = new ConcurrentLinkedQueue<>();
	protected Queue<AgentOutageFinished> m_toSendFinishOutage = new ConcurrentLinkedQueue<>();

	public void markToSend(AgentOutage p)
	{
		// Finished outages extend AgentOutage, so this type check must come first to route them to
		// their own queue.
		if(p instanceof AgentOutageFinished)
			m_toSendFinishOutage.add((AgentOutageFinished)p);
		else
			m_toSendStartOutage.add(p);
	}

	public boolean needToSend()
	{
		return (needToSendFinishOutages() || needToSendStartOutages());
	}

	public boolean needToSendStartOutages()
	{
		return m_toSendStartOutage.size() > 0;
	}

	public boolean needToSendFinishOutages()
	{
		return m_toSendFinishOutage.size() > 0;
	}

	public void send(SDataOutputStream out, SDataInputStream in) throws IOException
	{
		// Start outages go first, and each block reads its own reply before the next block is
		// written.
		if(needToSendStartOutages())
			sendStartOutages(out, in);
		
		if(needToSendFinishOutages())
			sendFinishOutages(out, in);
	}
	
	public void sendFinishOutages(SDataOutputStream out, SDataInputStream in) throws IOException
	{

		out.write(79); //'O' command marker
		
		// Snapshot taken before writing; polling that many entries from the head later removes
		// these and keeps any queued in the meantime.
		AgentOutageFinished[] tosend = m_toSendFinishOutage.toArray(new AgentOutageFinished[0]);
		
		int countFinished = sendArray(CMD_STOPOUTAGE, out, tosend);
		
		
		String res = in.readUTF();
		// N means the server lacks outage support; the entries are dropped anyway, so they are not
		// resent.
		if(res.equalsIgnoreCase("T") || res.equalsIgnoreCase("N"))
		{
			if(res.equalsIgnoreCase("N"))
				RTLogger.print(2, "Server does not support outages");
			
			//delete all sent outages
			for(int i=0;i<countFinished;i++)
				m_toSendFinishOutage.poll();
		}
	}
	
	public void sendStartOutages(SDataOutputStream out, SDataInputStream in) throws IOException
	{

		out.write(79); //'O' command marker
		
		AgentOutage[] tosend = m_toSendStartOutage.toArray(new AgentOutage[0]);
		
		int countNew = sendArray(CMD_STARTOUTAGE, out,tosend);
		
		
		String res = in.readUTF();
		if(res.equalsIgnoreCase("T") || res.equalsIgnoreCase("N"))
		{
			if(res.equalsIgnoreCase("N"))
				RTLogger.print(2, "Server does not support outages");
			
			//delete all sent outages
			for(int i=0;i<countNew;i++)
				m_toSendStartOutage.poll();
		}
	}
	
	/**
	 * The body is buffered first so its byte length can precede it. The layout is the command, an
	 * int length, then for each outage a true flag and its fields, a false terminator, and a
	 * trailing -1. Example: two outages give true, record, true, record, false inside the counted
	 * body.
	 */
	private int sendArray(String command, SDataOutputStream out, AgentOutage[] tosend) throws IOException
	{
		int count=0;
		
		out.writeUTF(command);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SDataOutputStream outTemp = new SDataOutputStream(bos, AgentEngine.getInstance().getProtocolVersion());
		for(int i=0;i<tosend.length;i++)
		{
			outTemp.writeBoolean(true);
			AgentOutage ao = tosend[i];
			outTemp.writeUTF(ao.id);
			outTemp.writeLong(ao.duration);
			outTemp.writeLong(ao.interval);
			outTemp.writeInt(ao.action);
			outTemp.writeInt(ao.postactiion);
			outTemp.writeUTF(ao.m_filters.toString());
			count++;
		}
		outTemp.writeBoolean(false); //End of outages
		out.writeInt(bos.size());
		bos.writeTo(out.getOutputStream());
		out.writeInt(-1); //EOD
		
		return count;
	}

	/**
	 * Same framing as the start variant, but each record carries only the id.
	 */
	private int sendArray(String command, SDataOutputStream out, AgentOutageFinished[] tosend) throws IOException
	{
		int count=0;
		
		out.writeUTF(command);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SDataOutputStream outTemp = new SDataOutputStream(bos, AgentEngine.getInstance().getProtocolVersion());
		for(int i=0;i<tosend.length;i++)
		{
			outTemp.writeBoolean(true);
			AgentOutageFinished ao = tosend[i];
			outTemp.writeUTF(ao.id);
			count++;
		}
		outTemp.writeBoolean(false); //End of outages
		out.writeInt(bos.size());
		bos.writeTo(out.getOutputStream());
		out.writeInt(-1); //EOD
		
		return count;
	}
	
	public List<AgentOutage> getAgentOutages()
	{
		// Returns a new list, but the outage objects themselves are shared with the queue.
		return new ArrayList<>(Arrays.asList(m_toSendStartOutage.toArray(new AgentOutage[0])));
	}

	public List<AgentOutageFinished> getAgentOutagesFinished()
	{
		return new ArrayList<>(Arrays.asList(m_toSendFinishOutage.toArray(new AgentOutageFinished[0])));
	}

	public void remove(List<?> objects)
	{
		// removeAll matches by equals, which these classes leave as identity, so only the same
		// instances are removed; objects not in a queue are ignored.
		m_toSendStartOutage.removeAll(objects);
		m_toSendFinishOutage.removeAll(objects);
	}

}
