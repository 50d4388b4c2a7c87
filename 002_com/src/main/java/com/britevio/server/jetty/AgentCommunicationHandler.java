/*
 * Carries agent traffic over plain HTTP requests by treating a series of requests as one session.
 * A heartbeat or submit without a session ID starts work on a new thread. That thread puts a
 * VirtualSocketServer into the static m_runningTasks map, keyed by a random session ID that is
 * returned in the BOOMAGENTSESSIONID header. Later requests that carry that header are resumed:
 * their body becomes the virtual socket's input. The servlet thread then waits on the response
 * monitor for up to 30 seconds while the processing thread produces the reply. The instance fields
 * are overwritten from the headers on every handle call, so concurrent calls on one instance would
 * share them.
 */
package com.britevio.server.jetty;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.server.AgentCard;
import com.britevio.server.DeployClient;
import com.britevio.server.IRemoteProcessing;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerWorker;
import com.britevio.server.utils.VirtualSocketServer;
import com.britevio.shared.AgentInventoryCard;
import com.dalsano.AgentInfo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AgentCommunicationHandler {
    /**
     * These fields hold values from the current request's headers. sendBadRequest reads
     * m_agentSessionID to decide which session to drop.
     */
    public String m_agentID;

    public String m_agentOSname;
    public String m_agentHost;
    public String m_agentPort;
    public String m_agentVersion;
    public String m_agentSessionID;
    public String m_agentIPLocal;
    public String m_agentProxyHost;
    public static String MIME_DEFAULT_BINARY = "application/octet-stream";
    /**
     * The map is static and concurrent, so a session registered by one instance or worker thread
     * can be resumed by a request that arrives on another instance. Worker finally blocks remove
     * entries, and so does sendBadRequest.
     */
    public static Map<String, VirtualSocketServer> m_runningTasks = new ConcurrentHashMap<String, VirtualSocketServer>();

    public void handle(String url, Properties headers, HttpServletRequest request, HttpServletResponse response) {
        try {
            m_agentID = headers.getProperty("BOOMAGENTID");
            // Without an agent ID no other header is read, and the request is rejected with status
            // 490.
            if(m_agentID==null){
                sendBadRequest(response,490);
                return;
            }
            m_agentOSname = headers.getProperty("BOOMAGENTOSNAME");
            m_agentHost = headers.getProperty("BOOMAGENTHOST");

            m_agentIPLocal = headers.getProperty("BOOMAGENTIPLOCAL");

            m_agentPort = headers.getProperty("BOOMAGENTPORT");

            m_agentVersion = headers.getProperty("BOOMAGENTVERSION");
            m_agentSessionID = headers.getProperty("BOOMAGENTSESSIONID");
            m_agentProxyHost = headers.getProperty("BOOMAGENTPROXY");// firewall ip

            if (m_agentSessionID != null) {
            }

            // Requests are routed by URL prefix. A request that carries a session ID continues an
            // existing exchange, and one without a session ID starts a new one.
            if (url.startsWith("/comm/agent/hb")) {
                if (m_agentSessionID == null) {
                    // new session
                    handleHB(request, response);
                } else {
                    // On a continued heartbeat, the online time is refreshed only if the agent has
                    // a card. The session is resumed in either case.
                    AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(m_agentID);
                    if(ac!=null) {
                      ac.setLastTimeOnline();
                    }
                    resumeVirtualSocketServer(m_agentSessionID, request, response);
                }
            } else if (url.startsWith("/comm/agent/submit")) {
                // Submits are accepted only from agents that have a card in the repository.
                // Unknown agents get status 403.
                AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(m_agentID);
                if (ac == null) {
                    sendBadRequest(response,403);
                } else {
                    if (m_agentSessionID == null) {
                        // new session
                        handleSubmit(ac, request, response);
                    } else {
                        resumeVirtualSocketServer(m_agentSessionID, request, response);
                    }
                }
            } else if (url.startsWith("/comm/agent/test")) {
                // test requests are accepted without processing
            } else {
                // Any other path gets status 501.
                sendBadRequest(response,501);
            }
        } catch (Throwable e) {
            // Every throwable is logged at level 3 and swallowed, so no error from here reaches
            // the servlet container.
            RTLogger.print(3, "", e);
        }
    }

    /**
     * Continues a session. The request body is read whole and set as the virtual socket's new
     * input, and the output buffer is replaced with an empty one. This thread then blocks on the
     * response monitor. An unknown session ID drains the body and answers 410. Because
     * sendBadRequest then removes that ID from m_runningTasks, later requests with the same ID
     * also get 410.
     */
    private void resumeVirtualSocketServer(String sessionID, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (RTLogger.getCurrentLevel() >= 5)
            RTLogger.print(5, "Session continue: " + sessionID);
        VirtualSocketServer vs = m_runningTasks.get(sessionID);
        if (vs != null) {
            vs.setHttpResponse(response);


            byte[] arr = read(request.getInputStream());


            vs.getOs().setOutputStream(new ByteArrayOutputStream()); // reset

            request.getInputStream().close();
            if (RTLogger.getCurrentLevel() >= 5) {
                StringBuilder sb = new StringBuilder("Session bytes: ");
                sb.append(arr.length).append(" ConLen:").append(request.getContentLength());
                if (request.getContentType() != null)
                    sb.append(" ConType: ").append(request.getContentType());
                RTLogger.print(5, sb.toString());
            }

            vs.getIs().setInputStream(new ByteArrayInputStream(arr));
            try {
                // the response is sent from the processing thread
                synchronized (response) {
                    // wait releases the monitor while it blocks. It returns on a notify on this
                    // response or after 30000 ms, and the release is logged in both cases.
                    response.wait(30000);
                }

            } catch (InterruptedException e) {
                RTLogger.print(3, "", e);
            }
            if (RTLogger.getCurrentLevel() >= 5)
                RTLogger.print(5, "Temp Response released " + sessionID);
        } else {
            if (RTLogger.getCurrentLevel() >= 5)
                RTLogger.print(4, "ERROR bad request session: "+sessionID);
            read(request.getInputStream());

            sendBadRequest(response,410);
        }
    }

    /**
     * Reads in 16000-byte chunks until end of stream and returns every byte. An empty body gives
     * an empty array.
     */
    protected byte[] read(InputStream inputStream) throws IOException {
        byte arr[] = new byte[16000];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = -1;
        while ((len = inputStream.read(arr)) != -1) {
            bos.write(arr, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * Sends the status with an empty body and flushes it, which commits the response. If the
     * current request carried a session ID, that session is also removed from m_runningTasks.
     */
    public void sendBadRequest(HttpServletResponse response, int responseCode)
            throws IOException {
      RTLogger.print(5, "bad request ");
      int status = responseCode;
      response.setStatus(status);
      response.setContentLength(0);
      response.flushBuffer();
      if(m_agentSessionID!=null)
       {
         RTLogger.print(5, "FORCED remove session: "+m_agentSessionID);
         m_runningTasks.remove(m_agentSessionID);
       }
    }

    /**
     * An echo loop over a virtual socket. Each UTF string read is answered with PONG followed by
     * the input from its first '-' onward, until EXIT arrives. For example, "PING-7" gives
     * "PONG-7". An input without '-' makes substring throw, which ends the loop through the catch.
     */
    public void handleTest(String session, Properties headers, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        response.addHeader("BOOMAGENTSESSIONID", session);
        try (VirtualSocketServer vsock = new VirtualSocketServer(session)) {
            byte[] arr = read(request.getInputStream());
            request.getInputStream().close();

            vsock.setHttpResponse(response);
            vsock.getIs().setInputStream(new ByteArrayInputStream(arr));
            vsock.getOs().setOutputStream(new ByteArrayOutputStream());
            // The session is registered so that follow-up requests carrying this session ID can
            // resume it.
            m_runningTasks.put(session, vsock);
            String input = null;
            while (true) {
                input = vsock.getIs().readUTF();
                if ("EXIT".equals(input))
                    break;
                String output = "PONG" + input.substring(input.indexOf('-'));
                vsock.getOs().writeUTF(output);
            }
        } catch (Throwable t) {
            RTLogger.print(3, "", t);
        } finally {
            // The session is removed whatever the outcome, and try-with-resources closes the
            // virtual socket.
            if (session != null)
                m_runningTasks.remove(session);
            RTLogger.print(5, "Handler stopped");
        }
    }

    /**
     * Runs on its own thread for a submit that has no session. It creates a random session ID,
     * returns it in the header and sets the request body as the first input. It then registers the
     * session and hands the virtual streams to a ServerWorker for the agent card. Further submits
     * carrying that ID feed more input through resumeVirtualSocketServer.
     */
    private class ProcessSubmit implements Runnable {
        private final HttpServletResponse m_response;
        private final HttpServletRequest m_request;
        private final AgentCard m_ac;

        private ProcessSubmit(HttpServletResponse response, HttpServletRequest request, AgentCard ac) {
            m_response = response;
            m_request = request;
            m_ac = ac;
        }

        @Override
        public void run() {
            VirtualSocketServer vsock = null;
            String session = UUID.randomUUID().toString();
            try {
                // The header is added before anything is written, because headers cannot change
                // once a servlet response is committed.
                m_response.addHeader("BOOMAGENTSESSIONID", session);
                vsock = new VirtualSocketServer(session);
                byte[] arr = read(m_request.getInputStream());
                m_request.getInputStream().close();

                vsock.setHttpResponse(m_response);
                vsock.getIs().setInputStream(new ByteArrayInputStream(arr));
                vsock.getOs().setOutputStream(new ByteArrayOutputStream());

                m_runningTasks.put(session, vsock);
                if (RTLogger.getCurrentLevel() >= 5)
                    RTLogger.print(5, "Submit Session started: " + session);

                ServerWorker sw = new ServerWorker(m_ac);
                sw.processIncomingData(vsock.getOs(), vsock.getIs(), "127.0.0.127");// VirtualSocketServer streams are
                                                                                    // passed in place of a socket
            } catch (Throwable t) {
                RTLogger.print(3, "", t);
            } finally {
                // session is assigned before the try, so removal always happens. The socket is
                // then closed, and any error from closing is ignored.
                if (session != null) {
                    m_runningTasks.remove(session);
                    if (RTLogger.getCurrentLevel() >= 5)
                        RTLogger.print(5, "Submit Session finished: " + session);

                }
                if (vsock != null) {
                    try {
                        vsock.close();
                    } catch (Throwable t1) {
                    }
                }
            }
        }
    }

    /**
     * Handles a heartbeat without a session. An unknown agent is queued as pending, using its
     * port, OS, host and local@proxy address, and gets byte 0x07. For a known agent, the online
     * time is set, then the address and HTTP flag are checked and the reported version is stored.
     * At most one pending item is then started per heartbeat: a remote-processing task first,
     * otherwise a deployment if none is running. With nothing to do, the answer is byte 0x00.
     */
    public void handleHB(HttpServletRequest request, HttpServletResponse response) {
        String sessionID = UUID.randomUUID().toString();
        try {

            AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(m_agentID);
            if (ac == null) {
                AgentInfo agtInfo = new AgentInfo("HTTP", true, null, null);
                // Integer.parseInt throws if BOOMAGENTPORT is missing or not numeric. The outer
                // catch then logs the error, and no answer is written here.
                agtInfo.setPort(Integer.parseInt(m_agentPort));
                agtInfo.setOs(m_agentOSname);
                agtInfo.setId(m_agentID);
                agtInfo.setHostname(m_agentHost);
                agtInfo.setRemoteIP(m_agentIPLocal + "@" + m_agentProxyHost);

                ServerEngine.getInstance().getAgentRepository().addPendingIP(agtInfo);
                sendAnswer(response, new byte[] { 0x07 });
            } else {
                ac.setLastTimeOnline();
                String ip = m_agentProxyHost != null ? m_agentIPLocal + "@" + m_agentProxyHost : m_agentIPLocal;

                // If the address changed or the card is not an HTTP agent, the card is updated and
                // saved and a GETAGENTCARDS command is queued for all. Failures in this step are
                // ignored so the heartbeat is still answered.
                if (!ac.getAgentIP().equals(ip) || ac.isHttpAgent() == false) {
                    // broadcast
                    try {
                        ac.setSingleFlagON(32);
                        ac.setNewAgentIP(ip);
                        ServerEngine.getInstance().getAgentRepository().saveAgentCard_notifySingle(ac);
                        ServerEngine.getInstance().getEventsRouter().addPendingToALL(new CMD("GETAGENTCARDS", ac.getAgentID(), null));
                    } catch (Throwable t) {
                    }
                }

                // A reported version that differs from the inventory card's VERSION is written
                // straight to the card. It does not go through the save and broadcast used above.
                if (ac.getAgentInventoryCard()!=null && m_agentVersion!=null &&
                        !m_agentVersion.equals(ac.getAgentInventoryCard().getAttribute("VERSION")))
                 {
                   // no broadcast into cluster
                   try {
                       // direct set version
                ac.getAgentInventoryCard().setAttribute(AgentInventoryCard.getPath("VERSION"), m_agentVersion);
                    } catch (Throwable t) {
                    }
                 }

                if (ac.pendingUpdates() == false && 
                    ac.isPendingDeployments4Firewalled() == false) {// PING PONG
                    sendAnswer(response, new byte[] { 0x00 });
                } else {
                    if (ac.pendingUpdates()) {
                        // The keys are copied so the first task can be picked outside the lock;
                        // only the removal is synchronized on the pending map. The task is removed
                        // before it runs, so a failed run is not picked again from this map.
                        List<IRemoteProcessing> policies = new ArrayList<IRemoteProcessing>(ac.getPendingMap_Unsynchronized().keySet());
                        Iterator<IRemoteProcessing> it = policies.iterator();
                        IRemoteProcessing irTask = null;
                        if (it.hasNext()) {
                            irTask = it.next();
                            synchronized (ac.getPendingMap_Unsynchronized()) {
                                ac.getPendingMap_Unsynchronized().remove(irTask);
                            }
                            ProcessAction pa = new ProcessAction(response, irTask, sessionID);
                            Thread tr = new Thread(pa, "JettyPA");

                            try {
                                // The thread is started while this thread holds the response
                                // monitor. A worker that notifies under the same monitor therefore
                                // cannot do so before wait has been entered and released it.
                                synchronized (response) {
                                    tr.start();
                                    response.wait(30 * 1000);
                                }

                            } catch (InterruptedException e) {
                                RTLogger.print(3, "", e);
                            }
                        }

                    } else if (ac.isPendingDeployments4Firewalled() && ac.m_deploymentTask == null) {
                        response.addHeader("BOOMAGENTSESSIONID", sessionID);
                        DeployClient dc = ac.getDeploymentQueue().poll();
                        if (dc != null) {
                            // m_deploymentTask marks a deployment in progress, and the branch
                            // condition blocks new deployments while it is set. ProcessDeployments
                            // clears it in its finally block.
                            ac.m_deploymentTask = dc; // single upload thread

                            ProcessDeployments pd = new ProcessDeployments(response, ac, dc, sessionID);
                            Thread tr = new Thread(pd, "JettyPD");

                            try {
                                synchronized (response) {
                                    tr.start();
                                    response.wait(30 * 1000);
                                }

                            } catch (InterruptedException e) {
                                RTLogger.print(3, "", e);
                            }
                        }

                    } else {
                        sendAnswer(response, new byte[] { 0x00 });
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            RTLogger.print(5, "HTTPS HB handler failed. ", t);
        }
    }

    /**
     * Sends one queued deployment to an agent. It registers the session, writes command byte 1
     * into the output buffer, then lets the DeployClient work over the virtual streams. The card's
     * deployment marker is cleared and the session removed even when this fails.
     */
    private final class ProcessDeployments implements Runnable {
        private HttpServletResponse m_response;
        private AgentCard m_ac;
        private DeployClient m_dc;
        private String m_sessionID = null;

        private ProcessDeployments(HttpServletResponse response, AgentCard ac, DeployClient dc, String sessionID) {
            m_response = response;
            m_ac = ac;
            m_dc = dc;
            m_sessionID = sessionID;
        }

        @Override
        public void run() {
            try (VirtualSocketServer vsock = new VirtualSocketServer(m_sessionID)) {
                vsock.setHttpResponse(m_response);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                vsock.getOs().setOutputStream(bos);
                AgentCommunicationHandler.m_runningTasks.put(m_sessionID, vsock);
                RTLogger.print(5, "Deployment Session started: " + m_sessionID);
                vsock.getOs().write(1);// cmd 0x01 DEPLOY
                m_dc.setInputOutput(vsock.getIs(), vsock.getOs());
                m_dc.sendToFirewalled(vsock);
            } catch (Throwable e) {
                RTLogger.print(3, "", e);
                RTLogger.print(5, "Deployment processing failed. ", e);

            } finally {
                m_ac.m_deploymentTask = null;
                RTLogger.print(5, "Session finished " + m_sessionID);
                if (m_sessionID != null)
                    m_runningTasks.remove(m_sessionID);
            }
        }
    }

    /**
     * Runs one pending remote-processing task. It follows the same steps as ProcessDeployments:
     * session header, registered session and command byte 1. The task then runs over the virtual
     * streams, and its result is logged at level 5.
     */
    private final class ProcessAction implements Runnable {
        private final HttpServletResponse m_response;
        private final IRemoteProcessing m_irTask;
        private String m_sessionID = null;

        private ProcessAction(HttpServletResponse response, IRemoteProcessing irTask, String sessionID) {
            m_response = response;
            m_irTask = irTask;
            m_sessionID = sessionID;
        }

        @Override
        public void run() {
            VirtualSocketServer vsock = null;
            try {
                m_response.addHeader("BOOMAGENTSESSIONID", m_sessionID);
                vsock = new VirtualSocketServer(m_sessionID);

                vsock.setHttpResponse(m_response);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                vsock.getOs().setOutputStream(bos);
                AgentCommunicationHandler.m_runningTasks.put(m_sessionID, vsock);
                RTLogger.print(5, "Action Session started: " + m_sessionID);
                vsock.getOs().write(1);// command byte
                m_irTask.setInputOutput(vsock.getIs(), vsock.getOs());
                m_irTask.sendToFirewalled(vsock);

                RTLogger.print(5, m_irTask.getResult().toString());

            } catch (Throwable e) {
                RTLogger.print(3, "", e);

            } finally {
                if (m_sessionID != null)
                    m_runningTasks.remove(m_sessionID);
                if (vsock != null) {
                    try {
                        vsock.close();
                    } catch (Throwable t1) {
                    }
                }
            }
        }
    }

    /**
     * Starts ProcessSubmit on a new thread inside the response monitor, as handleHB does, and
     * waits up to 30 s. An interrupt ends the wait silently.
     */
    public void handleSubmit(AgentCard ac, HttpServletRequest request, HttpServletResponse response) {
        Thread t = new Thread(new ProcessSubmit(response, request, ac), "JettyPS");
        try {
            synchronized (response) {
                t.start();
                response.wait(30 * 1000);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Writes the bytes as a 200 binary body with an exact content length, then flushes, which
     * commits the response.
     */
    private void sendAnswer(HttpServletResponse response, byte[] tosend) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(MIME_DEFAULT_BINARY);
        response.setContentLength(tosend.length);
        response.getOutputStream().write(tosend, 0, tosend.length);

        response.flushBuffer();
    }
}
