/*
 * Runs one remote action through the local server as a background Eclipse Job. run first does the
 * socket exchange in runInUIThread, which logs in, sends the action command and keeps the reply in
 * m_text. It then queues a UIJob that writes m_text into the text widget and enables the optional
 * control. Last, it starts any follow-up server clients. m_text is shared between the network step
 * and the UI step, so the exchange must finish before the UI job reads it.
 */
package com.britevio.boom.engine;

import com.britevio.boom.exception.ConnectionException;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class ActionClient extends Job
{
    public static final String CMD_ACTION = "ACTION";  
    public String m_action = null;
    public String m_nodes = null;
    public Text m_textWidget = null;
    public Control m_buttonToActivate = null;
    /**
     * Holds the server reply, or "Error: ..." after a failure; it stays "failed" if neither is
     * ever written.
     */
    public String m_text = "failed";
    /**
     * Sent to the server with the action, and also used to size the socket read timeout.
     */
    public int m_timeoutSeconds = 120;
    /**
     * Optional follow-ups, started after the UI job is queued whether or not the action worked.
     */
    private ServerClient m_followUpAction = null;
    private  com.britevio.ctrl.sc.ServerClient m_followUpActionNew = null;

    public ActionClient(String name, String action, String nodes, int timeoutSeconds, Text textWidget, String actionID, Control activateOnFinish)
    {
      this(name, action, nodes, timeoutSeconds, textWidget, actionID);
      m_buttonToActivate = activateOnFinish;
    }

    public ActionClient(String name, String action, String nodes, int timeoutSeconds, Text textWidget, String actionID)
    {
      super(name);

      m_actionID = actionID;
      m_action = action;
      m_nodes = nodes;
      m_textWidget = textWidget;
      m_timeoutSeconds = timeoutSeconds;
    }

    /**
     * Optional; it is written to the server only when non-null.
     */
    public String m_actionID = null;
    public void setFollowUpAction(ServerClient sc) {
      m_followUpAction = sc;
    }
    
    public void setFollowUpAction(com.britevio.ctrl.sc.ServerClient sc) {
      m_followUpActionNew = sc;
    }
    
    /**
     * The network exchange runs on the job's own thread. Only the widget updates go through the UI
     * job manager, because SWT widgets may only be touched on the UI thread. The returned status
     * is the one from the exchange.
     */
    protected IStatus run(IProgressMonitor monitor)
    {
      final IStatus st = runInUIThread(monitor);
      UIJob job = new UIJob("Agent remote action")
      {
        public IStatus runInUIThread(IProgressMonitor monitor)
        {
              if (m_textWidget != null)
              {
                // Any Throwable from the widget is swallowed so that the button below is still
                // enabled.
                try
                {
                  // NUL characters are removed from the reply before it is shown.
                  m_text = m_text.replace("\000", "");
                  m_textWidget.setText(m_text);
                  m_textWidget.redraw();
                }
                catch (Throwable e)
                {
                }
              }
              if (m_buttonToActivate != null)
              {
                try
                {
                  m_buttonToActivate.setEnabled(true);
                }
                catch (Throwable e)
                {
                }
              }
            return Status.OK_STATUS;
          }
      };
      
      Repository.getUIJobManager().schedule(job);
      
      if(m_followUpAction != null) {
        m_followUpAction.start();
      }
      if(m_followUpActionNew != null) {
        m_followUpActionNew.start();
      }
      
      return st;
    }

    /**
     * The name is misleading: this does blocking socket I/O on the calling thread. Failures return
     * a status of severity 2, which IStatus defines as WARNING.
     */
    public IStatus runInUIThread(IProgressMonitor monitor)
    {
      Socket sock = null;
      SDataInputStream is = null;
      SDataOutputStream os = null;
      try
      {
        sock = new Socket();
        sock.bind(null);
        // The read timeout is the action timeout plus one minute, so 120 seconds gives 180000 ms.
        // This leaves the server time to finish the action before the reply read gives up.
        sock.setSoTimeout(m_timeoutSeconds * 1000 + 60000);
        sock.setTcpNoDelay(true);
        sock.setSoLinger(true, 1);
        // The connect attempt itself waits at most 10 seconds.
        sock.connect(new InetSocketAddress(BMUI.localhost, BMUI.port.intValue()), 10000);
        is = new SDataInputStream(sock.getInputStream());
        os = new SDataOutputStream(sock.getOutputStream(), ServerClient.getDetectedServerProtocolVersion().intValue());
        // The TLS upgrade replaces the socket, so both streams are rebuilt on it, keeping the
        // protocol version of the first output stream.
        if (BMUI.m_activateTls)
        {
          sock = TlsUtils.upgradeToTLS(sock);
          is = new SDataInputStream(sock.getInputStream());
          os = new SDataOutputStream(sock.getOutputStream(), os.getVersion());
        }
        // get question
        String str = is.readUTF();
        // process question
        int res = processServerQuestion(str, os, is);
        if(res != 0) {
          return new Status(2, "com.britevio.boom.gui", "Server connection failed 2.");
        }
        // The field order is CMD_ACTION, the optional action ID, the action, the nodes and the
        // timeout, and the server reads them in that order.
        os.writeUTF(CMD_ACTION);
        if (m_actionID != null)
        {
          os.writeUTF(m_actionID);
        }
        os.writeUTF(m_action);
        os.writeUTF(m_nodes);
        os.writeInt(m_timeoutSeconds);
        try
        {
          Thread.sleep(1000L);
        }
        catch (RuntimeException e)
        {
        }
        // The first reply string is the result shown to the user. The second is read and discarded
        // before EXIT is sent.
        m_text = is.readUTF();
        RTLogger.print(2, m_text + " nodes: " + m_nodes);
        is.readUTF();
        os.writeUTF("EXIT");
      }
      catch (Throwable e)
      {
        // The message replaces m_text so the UI job shows the error instead of a reply.
        m_text = new StringBuilder("Error: ").append(e.getMessage()).toString();
        return new Status(2, "com.britevio.boom.gui", "Server connection failed.");
      }
      finally
      {
        // Each close sits in its own try so that one failure doesn't skip the rest. If connecting
        // failed, the streams are still null and the resulting exception is swallowed.
        try
        {
          os.write(0);
          os.close();
        }
        catch (Throwable e)
        {
        }
        try
        {
          is.close();
        }
        catch (Throwable e)
        {
        }
        try
        {
          sock.close();
        }
        catch (Throwable e)
        {
        }
      }
      return Status.OK_STATUS;
    }
        
    /**
     * On "login" it sends the user and session UUID joined by U+25BA, expects "password", sends
     * the password and requires "OK", throwing ConnectionException otherwise. On "valid" nothing
     * is sent. Any other question is ignored, and the method returns 0 whenever it does not throw.
     */
    public int processServerQuestion(String question, SDataOutputStream os, SDataInputStream is) throws IOException, ConnectionException {
        if(question.equalsIgnoreCase("login")) {
            os.writeUTF(Repository.m_user + '\u25ba' + Repository.m_sessionUUID);
            // get next question
            String nextToken = is.readUTF();
            if(!nextToken.equalsIgnoreCase("password")) {
                throw new ConnectionException("login name unknown");
            }
            // send password
            os.writeUTF(Repository.m_pass);
            // read response
            String response = is.readUTF();
            if(!response.equals("OK")) {
                throw new ConnectionException(response);
            } // OK is the default response - send nothing in this case.
        } else if(question.equalsIgnoreCase("valid")) {
            // login still valid
          RTLogger.print(2, "Login is still valid");
        }
        return 0;
    }
}
