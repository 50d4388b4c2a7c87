/*
 * Sends a batch of indications to the server in one command and stores the server's single reply
 * in m_result. A null or empty list sends nothing and sets a message instead.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Indications are sent in Fwd format
 *
 */
public class ScUpdateIndications extends ServerClient
{
	public ScUpdateIndications(IServerAuth auth, SEventFwd[] list)
	{
		super(auth);
		
		setCommand("UPDATE_INDICATION", null, list);
	}

	@Override
	public String getResultObject()
	{
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
	{
		if (m_events == null || m_events.length == 0)
		{
			m_result = "No indications selected";
		}
		else
		{
			os.writeUTF(m_command);
			// each event is preceded by a "more follows" flag
			os.writeBoolean(m_events.length > 0);
			for (int i = 0; i < m_events.length; i++)
			{
				SEvent se = m_events[i];
				// Forward-format events are sent with sendSv2 and other events with their own
				// sendS. After each one a flag says whether another follows, so two events go out
				// as true, event, true, event, false.
				if (se instanceof SEventFwd sef)
				{
					sef.sendSv2(os);
				}
				else
				{
					se.sendS(os);
				}
				os.writeBoolean(i + 1 < m_events.length);
			}
			m_result = is.readUTF();
		}
	}
}
