package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches all agent cards the user may see, each created from the card class given to the
 * constructor. The result maps agent ID to card.
 */
public class ScGetAgentCards extends ServerClient {

	private Class<? extends AbstractAgentCard> m_card = null;

	public ScGetAgentCards(IServerAuth auth, Class<? extends AbstractAgentCard> card) {
		super(auth);
		setCommand("GETAGENTCARDS");
		m_card = card;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, AbstractAgentCard> getResultObject() {
		return (Map<String, AbstractAgentCard>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int count = is.readInt();
		Map<String, AbstractAgentCard> cards = new HashMap<String, AbstractAgentCard>(count * 2);
		for (int i = 0; i < count; i++) {
			AbstractAgentCard ac;
			try {
				// The card class needs an accessible no-argument constructor.
				ac = m_card.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e) {
				throw new IOException("Cannot create " + m_card.getName(), e);
			}
			ac.read(is);
			cards.put(ac.getAgentID(), ac);
		}
		m_result = cards;
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
