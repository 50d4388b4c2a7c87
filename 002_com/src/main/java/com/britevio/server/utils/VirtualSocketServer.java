package com.britevio.server.utils;

import com.britevio.log.RTLogger;
import com.britevio.sa.VirtualSocket;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class VirtualSocketServer extends VirtualSocket
{
	protected HttpServletResponse    m_response     = null;
	
	public VirtualSocketServer(String sessionid)
	{
		super(sessionid);
	}

	public void setHttpResponse(HttpServletResponse response)
	{
		m_response = response;
	}
	
	@Override
	protected void sendResponseNow()
	throws IOException
	{
		//now send over HTTP the response
		try
		{
			if ( m_response == null )
			{
				throw new IOException("HTTPResponse not set!");
			}

			m_response.setStatus(HttpServletResponse.SC_OK);
			m_response.setContentType(MIME_DEFAULT_BINARY);
			m_response.setHeader("BOOMAGENTSESSIONID", m_sockID);

			if (getOs().getOutputStream() instanceof ByteArrayOutputStream)
			{
				ByteArrayOutputStream bos = (ByteArrayOutputStream)getOs().getOutputStream();
				byte[] tosend = bos.toByteArray();
				m_response.setContentLength(tosend.length);
				m_response.setBufferSize(tosend.length);
				m_response.getOutputStream().write(tosend, 0, tosend.length);
			}

			//release Response
			m_response.flushBuffer();
			
			//now detach the streams
			getOs().detachOutputStream();
			getIs().detachInputSteam();
			
			//notify waiters on this response that you are done
			synchronized (m_response) {
				m_response.notifyAll();
			}
			
			//dereference the response
			m_response = null;
		
			RTLogger.print(5, "Session sendRequest: " + m_sockID);
		}
		catch(Throwable e)
		{
			RTLogger.print(3, "", e);
			
			//notify waiters on this response even when sending failed
			HttpServletResponse response = m_response;
			if ( response != null )
			{
				synchronized (response) {
					response.notifyAll();
				}
			}
			
			if ( e instanceof IOException )
			{
				throw (IOException)e;
			}
		}
	}
	
	@Override
	public boolean isSendResponseOnCloseState()
	{
		//send the response on close only while a response is still attached
		return m_response != null;
	}
}
