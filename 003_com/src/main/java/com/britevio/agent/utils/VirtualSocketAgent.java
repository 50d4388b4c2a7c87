/*
 * Carries a virtual socket's traffic over HTTP requests. Bytes written to the socket collect in an
 * in-memory buffer, and a state change from 2 to 1, or to 3, posts that buffer through the
 * HTTPOut. The HTTP response body then becomes the socket's input stream. Every setState call
 * renews the timeouts on both streams.
 */
package com.britevio.agent.utils;

import com.britevio.agent.HTTPOut;
import com.britevio.log.RTLogger;
import com.britevio.sa.VirtualSocket;
import com.britevio.shared.io.SDataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VirtualSocketAgent extends VirtualSocket {
	HTTPOut m_out=null;
	String m_url=null;
	public VirtualSocketAgent(String sessionid,HTTPOut out,String url) {
		super(sessionid);
		m_out=out;
		m_url=url;
	}
@Override
	public void setState(int state) throws IOException {
		getOs().setTimeoutTime(System.currentTimeMillis()+m_SOTimeout);
		getIs().setTimeoutTime(System.currentTimeMillis()+m_SOTimeout);
		// Apart from 3, states move only by compare-and-set from 0 or between 1 and 2. A repeated
		// request such as setState(1) while already 1 matches no branch and only renews the
		// timeouts.
		if (state == 2 && m_state.compareAndSet(1, state)) {
			getOs().setTimeoutTime(System.currentTimeMillis()+m_SOTimeout);
		}
		else if (state == 1 && m_state.compareAndSet(2, state)) {
			// start receiving
			sendResponseNow();
			getIs().setTimeoutTime(System.currentTimeMillis()+m_SOTimeout);
		}
		else if (state == 1 && m_state.compareAndSet(0, state)) {
			// nothing, good enough
		}
		else if (state == 2 && m_state.compareAndSet(0, state)) {
			// nothing, good enough
		}
		else if (state == 3) {
			// State 3 is stored whatever the current state, but only after pending output has been
			// flushed.
			sendResponseNow();
			m_state.set(state);
		}
	}
@Override
	protected void sendResponseNow() throws IOException {
		if (getOs().getOutputStream() instanceof ByteArrayOutputStream) {
			ByteArrayOutputStream bos=(ByteArrayOutputStream) getOs().getOutputStream();
			// The buffer is copied and then cleared before the request, so the next batch of
			// writes starts empty.
			byte[] tosend=bos.toByteArray();
			try {
			bos.reset();
			SDataInputStream sis=null;
			try {
			    sis=m_out.sendData(m_url,m_out.getLastSessionID(),tosend);
			} catch(Throwable e) {
			    RTLogger.print(3,"HTTPOut error ",e);
			    // On a send failure the bytes are written back into the cleared buffer, so a later
			    // flush resends them.
			    bos.write(tosend,0,tosend.length);
			    throw new IOException("HTTPOut error "+e,e);
			}
			// A status of 500 or more turns the whole response body, prefixed by "<", into the
			// exception message instead of feeding it to the input.
			if (m_out.getLastResponse() >= 500) {
			    StringBuffer sb=new StringBuffer("<");
			    byte[] arr=new byte[64000];
			    int count=-1;
			    InputStream is=sis.getInputStream();
			    while((count=is.read(arr)) != -1) {
				sb.append(new String(arr,0,count));
			    }
			    throw new IOException(sb.toString());
			}
			if (!getIs().isClosed()) {
				getIs().setInputStream(sis.getInputStream());
			}
			} catch(Throwable e) {
				// Every failure, including the one above, is rethrown as an IOException carrying
				// the message and the cause.
				throw new IOException(e.getMessage(),e);
			}
		}
	}

	@Override
	public boolean isSendResponseOnCloseState() {		
		return false;
	}

}
