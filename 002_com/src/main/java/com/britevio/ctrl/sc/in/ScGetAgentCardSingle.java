package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.IResolveAgentID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one agent card by ID, creating it from the card class given to the constructor.
 */
public class ScGetAgentCardSingle extends ServerClient{

	private Class<? extends AbstractAgentCard> m_card = null;
	private List<AbstractAgentCard> m_cards = null;
	
	public ScGetAgentCardSingle(IServerAuth serverAuth, Class<? extends AbstractAgentCard> card, String agentid)
	{
		super(serverAuth);
		setCommand("GETAGENTCARD_SINGLE", agentid);
		m_card = card;
	}
	
	@Override
	public AbstractAgentCard getResultObject() {
		// Null when the server sent count 0, or when reading failed before a card was added.
		return (m_cards == null || m_cards.size() == 0) ? null : m_cards.get(0);
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// send our command to the server
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		// conversation
		int count = is.readInt();
		try {
			m_cards = new ArrayList<AbstractAgentCard>(count);
			for (int i = 0; i < count; i++) {
					// The card class needs an accessible no-argument constructor.
					AbstractAgentCard ac = m_card.newInstance();

					//collect agent card attributes
					ac.read(is);

					m_cards.add(ac);
			}
			// The result is set before the status is read, so it holds the cards even when the
			// status is not "T". Any failure here leaves isOKFinished false and is passed on
			// as an IOException.
			m_result = m_cards;

			// receive status back from the server regarding the methods completion
			String status = is.readUTF();
			if ("T".equals(status)) {
				isOKFinished = true;
			}
		}
		catch (IOException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new IOException(e);
		}
	}	
	
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	//											S E R V E R		S I D E
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------

	public void runCommandServer(SDataInputStream is, SDataOutputStream os, IResolveAgentID repo) throws IOException, InterruptedException {
		// Server side: count 1 and the card, or count 0 for an unknown ID. The status is always
		// "T".
		String id = is.readUTF();
		
		AbstractAgentCard ac = repo.getAgentCardByID(id);
		if (ac != null) {
			os.writeInt(1);
			ac.send(os);
		}
		else os.writeInt(0);
		os.writeUTF("T");
	}		
}
