/*
 * Fetches archived events in a time range that match a filter. The range bounds are kept as
 * strings in the command parameters and parsed back to longs when sent. The server answers with
 * length-prefixed blocks, each decoded as its own stream of flagged events. A trailer follows with
 * a count of remaining records, the minimum start time and a reserved string.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.ArchiveDetails;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ScGetArchived extends ServerClient
{

	public ScGetArchived(IServerAuth serverAuth, long startTime, long endTime, String filter)
	{
		super(serverAuth);

		setCommand("GET_ARCHIVED", null, new String[]
		{ "" + startTime, "" + endTime, filter });
		// Allows up to 10 × 60 × 1000 = 600000 ms for the transfer.
		setTimeout(10 * 60 * 1000); // 10 mins
	}

	public ArchiveDetails getResultObject()
	{
		return (ArchiveDetails) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
	{
		ArchiveDetails ad = new ArchiveDetails();

		os.writeUTF("GET_ARCHIVED");
		os.writeLong(Long.parseLong(m_parameters[0]));
		os.writeLong(Long.parseLong(m_parameters[1]));
		os.writeUTF(m_parameters[2]);
		
		int blockSize = -1;
        // A length of 0 or less ends the blocks. For example, 120 followed by 120 bytes and then 0
        // means one block.
        while ( ( blockSize = is.readInt()) > 0 )
        {
        	byte[] block = new byte[blockSize];
        	is.readFully(block);
			ByteArrayInputStream bis= new ByteArrayInputStream(block);
			SDataInputStream byteIS = new SDataInputStream(bis);

			// Events inside a block are each preceded by a true flag, and a false flag ends that
			// block.
			while (byteIS.readBoolean() != false)
			{
				SEventFwd e = new SEventFwd();
				e.readSv2(byteIS);
				ad.m_events.add(e);
				
			}
        }
        
		// The result is set before the trailer is read, so a failure while reading the trailer
		// leaves the events available while success stays false.
		m_result = ad;
		ad.m_restRecords = is.readInt();
		ad.m_minStime = is.readLong();
		is.readUTF(); //RESERVED
	
		isOKFinished = true;
	}
}
