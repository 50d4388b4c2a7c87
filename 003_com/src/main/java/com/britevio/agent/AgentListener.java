/*
 * Accepts agent connections on a plain server socket and, when TLS is activated, on a second one.
 * Each client is checked by address against an allow map, and accepted sockets go to a bounded
 * worker pool. The constructor binds both sockets, retrying until a configured deadline.
 * runPlainSocket and runTlsSocket each start one accept thread, and both loops share the isRun
 * flag, which shutdown clears before closing the sockets. The two allow maps start as separate
 * copies of the given hosts, and addValidHost and removeHost keep them in step.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.BMThreadFactory;
import com.britevio.shared.BM;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Listens for incoming connections on a plain and an optional TLS server socket
 * and hands accepted clients over to AgentWorker threads.
 */
public class AgentListener implements IAgentListener
{
    /**
     * server socket instance for IP address connection
     */
    private ServerSocket serverSocket;

    /**
     * server socket instance for TLS (SSL) address connections
     */
    private ServerSocket tlsServerSocket = null;

    /**
     * A flag to indicate that the thread should be continually running
     */
    private volatile boolean isRun;

    /**
     * configured allowedip hosts
     */
    private final Map<String,String> hosts;
    /**
     * configured allowedip hosts for TLS connections
     */
    private final Map<String,String> tlsHosts;

    /**
     * thread pool with AgentWorker threads
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, //minimum 2 threads
            20, // max Threads
            5L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    /**
     * Whether the TLS connection should be accepted without trusted client certificate.
     */
    private final boolean deActivateTlsClientAuth = "false".equalsIgnoreCase(System.getenv("BOOMTLSCLIENTAUTH"));

    /**
     * When true, the plain socket binds only to the loopback address and its allow map is replaced
     * by local host names; the TLS socket and its map are unaffected.
     */
    private final boolean isPlainSocketOnlyLocalIP;

    /**
     * C'tor.
     * Init server sockets (IP and TLS if configured).
     * @param hosts list allowed hosts
     * @param plainSocketOnlyLocalIP flag if plain socket connections is allowed to the localhost only
     */
    public AgentListener(Map<String,String> hosts, boolean plainSocketOnlyLocalIP)
    {
        this.isPlainSocketOnlyLocalIP = plainSocketOnlyLocalIP;
        // Two independent copies, so clearing the plain map in local-IP mode still leaves the
        // configured hosts in the TLS map; lookups in this class use only the keys.
        this.hosts = Collections.synchronizedMap(new HashMap<>(hosts));
        this.tlsHosts = Collections.synchronizedMap(new HashMap<>(hosts));
        // Taken once, so the plain and TLS bind retries share one deadline: time spent waiting for
        // the plain port also counts against the TLS wait.
        long startWaitingSocketTime = System.currentTimeMillis();
        executor.setThreadFactory(new BMThreadFactory("agentWorker_"));
        //open plain socket
        serverSocket = null;
        int port = AgentEngine.getInstance().getAgentPort();
        // A port of zero or below leaves serverSocket null, and runPlainSocket then starts
        // nothing.
        if (port > 0)
        {
            initServerSocket(port, startWaitingSocketTime);
        }
        else
        {
            RTLogger.print(1,"Server socket not started: " + port);
        }
        //open TLS socket if configured so
        if (AgentEngine.getInstance().getAgentProperties().isTlsActivated())
        {
            Integer tlsPort = AgentEngine.getInstance().getAgentProperties().getAgentTlsPort();
            // A missing TLS port ends the process rather than running without the TLS listener.
            if (null==tlsPort)
            {
                RTLogger.print(1,"Communication type defined as 'TLS', but property " +
                        "AGENT_TLS_PORT is not set or invalid port number! ");
                RTLogger.print(1,"Agent stops.");
                System.exit(31);
            }
            initTlsServerSocket(tlsPort,startWaitingSocketTime);
        }
        else
        {
            RTLogger.print(1, "TLS server socket not started.");
        }
    }

    private void initServerSocket(int port, long startWaitingSocketTime)
    {
        int waitServerSocketSec = AgentEngine.getInstance().getAgentProperties().getMaxWaitServerSocketSec();
        // Each attempt creates a fresh socket, and after a failure the loop waits about a second
        // and closes it; with a limit of zero or less it retries forever. Example: with a limit of
        // 30, the first failure more than 30000 ms after the constructor started ends the process.
        while(true)
        {
            try
            {
                serverSocket = new ServerSocket();
                // Must be set before bind to take effect; it lets the port bind while an earlier
                // connection on it is still in TIME_WAIT.
                serverSocket.setReuseAddress(true);
                InetSocketAddress endpoint = new InetSocketAddress(port);
                if (isPlainSocketOnlyLocalIP)
                {
                    //bind to localhost (127.0.0.1 or IPv6 ::1)
                    endpoint = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
                    //only localhost is accepted
                    hosts.clear();
                    hosts.put("127.0.0.1", null);
                    hosts.put("localhost", null);
                    hosts.put("0:0:0:0:0:0:0:1", null);
                    hosts.put("::1 ", null);
                }
                serverSocket.bind(endpoint);
                RTLogger.print(1,"Listener Port: " + port + " is started");
                break;
            }
            catch (Exception e)
            {
                RTLogger.print(1,"Required Agent port: " + port + " is busy...");
                RTLogger.print(5, "", e);
                try
                {
                    // wait needs this object's monitor, hence the synchronized block; it paces
                    // retries at roughly one second.
                    synchronized (this)
                    {
                        wait(1000);
                    }
                    // Releases the unbound socket before the next attempt creates a new one.
                    serverSocket.close();
                }
                catch (Exception e1)
                {
                }
                if (waitServerSocketSec > 0 && (System.currentTimeMillis() - startWaitingSocketTime) > (waitServerSocketSec * 1000L))
                {
                    RTLogger.print(1,"Server socket is not available in maximum wait seconds specified: " + waitServerSocketSec);
                    RTLogger.print(1,"Agent stops.");
                    System.exit(23021);
                }
            }
        }
    }

    /**
     * Same retry and deadline logic as initServerSocket, but it always binds on all interfaces. It
     * is an ordinary ServerSocket, and TLS is applied to each accepted connection in run.
     */
    private void initTlsServerSocket(int port,long startWaitingSocketTime)
    {
        int waitServerSocketSec = AgentEngine.getInstance().getAgentProperties().getMaxWaitServerSocketSec();
        while(true)
        {
            try
            {
                tlsServerSocket = new ServerSocket();
                tlsServerSocket.setReuseAddress(true);
                InetSocketAddress endpoint = new InetSocketAddress(port);
                tlsServerSocket.bind(endpoint);
                RTLogger.print(1,"Listener (TLS) Port: " + port + " is started.");
                break;
            }
            catch (Exception e)
            {
                RTLogger.print(1,"Required TLS Agent port: " + port + " is busy...");
                try
                {
                    synchronized (this)
                    {
                        wait(1000);
                    }
                    tlsServerSocket.close();
                }
                catch (Exception e1)
                { //ignore
                }
                if (waitServerSocketSec > 0 && (System.currentTimeMillis() - startWaitingSocketTime) > (waitServerSocketSec*1000L))
                {
                    RTLogger.print(1,"TLS Server socket is not available in maximum wait seconds specified: " + waitServerSocketSec);
                    RTLogger.print(1,"Agent stops.");
                    System.exit(23031);
                }
            }
        }
    }

    /**
     * Run Plain Socket (unsecure IP)
     */
    @Override
    public void runPlainSocket()
    {
        if (serverSocket!=null)
        {
            new Thread(new Runnable(){
                @Override
                public void run()
                {
                    AgentListener.this.run(serverSocket,hosts,false);
                }
            },"AgentServerSocket").start();
        }
    }

    /**
     * Run TLS (SSL) Socket.
     */
    @Override
    public void runTlsSocket()
    {
        if (tlsServerSocket!=null)
        {
            new Thread(new Runnable(){
                @Override
                public void run()
                {
                    AgentListener.this.run(tlsServerSocket,tlsHosts,true);
                }
            },"AgentTlsServerSocket").start();
        }
    }


    /**
     * Accept loop used by both listeners. When shutdown closes the server socket, a blocked accept
     * throws; the error is logged and the loop then exits on the cleared flag.
     */
    private void run(ServerSocket serverSocket,Map<String,String> hosts, boolean isTLS)
    {
        RTLogger.print(1,"Port " + serverSocket.getLocalPort() + " hosts: " + hosts.keySet());
        Socket clientSocket = null;
        isRun = true;
        while (isRun)
        {
            try
            {
                // Wait for a connection from the client
                clientSocket = serverSocket.accept();
                // Set socket timeout
                clientSocket.setSoTimeout(isRun?BM.agent_timeout:1);
                // Disables Nagle buffering. A linger of one second makes close wait up to that
                // long for unsent data.
                clientSocket.setTcpNoDelay(true);
                clientSocket.setSoLinger(true, 1);
                // Test if the client is from a valid host
                InetAddress ia = clientSocket.getInetAddress();
                // Loopback clients are accepted without consulting the allow map, on the TLS
                // listener as well.
                if (ia.isLoopbackAddress())
                {
                    // accept localhost
                    RTLogger.print(6,"Client from " + ia.getHostAddress() + " accepted.");
                }
                else
                {
                    // getHostName may do a reverse lookup and returns the IP text when no name is
                    // found; in that case the canonical name is tried as a second lookup.
                    String ipIncoming = ia.getHostAddress();
                    String hostnameIncoming = ia.getHostName().toLowerCase();
                    //if ipIncoming != hostnameIncoming, the incoming address is a DNS name
                    if (ipIncoming.equals(hostnameIncoming))
                    {
                        //we have an incoming IP address, so we should search for a DNS name
                        hostnameIncoming = ia.getCanonicalHostName().toLowerCase();
                    }

                    // A client passes if either its IP text or its lower-cased name is a key, so
                    // map keys must be exact IP strings or lower-case names.
                    if (!hosts.containsKey(ipIncoming) && !hosts.containsKey(hostnameIncoming))
                    {
                        //reject this client
                        RTLogger.print(1,"Client from " + hostnameIncoming + " - " + ipIncoming + " rejected.");
                        // Sends a plain-text denial before closing; closing the socket's stream
                        // also closes the socket.
                        try (OutputStream os = clientSocket.getOutputStream())
                        {
                            String reject = "!Access Denied from IP:" + ipIncoming + ' ';
                            reject += ("time=" + System.currentTimeMillis());
                            os.write(reject.getBytes());
                            os.flush();
                        }
                        SocketUtils.closeSocketServerSide(clientSocket);
                        continue;
                    }
                    else
                    {
                        //accept the client
                        RTLogger.print(3,"Client from " + hostnameIncoming + " - " + ipIncoming);
                    }
                }
                // The handshake runs on this accept thread, before the worker starts, using the
                // agent's certificate manager. Client certificates are required unless
                // BOOMTLSCLIENTAUTH is set to false.
                if (isTLS)//do SSL Handshake
                {
                    clientSocket = TlsUtils.upgradeServerSocket(clientSocket,
                            AgentEngine.getInstance().getCertManager(),!deActivateTlsClientAuth, false);
                }
                runClient(clientSocket,hosts);
                // The worker now owns the socket, so clearing the reference keeps the catch block
                // and the final close from closing it.
                clientSocket = null;
            }
            catch (Exception e)
            {
                // A failure in accept, in the host checks or in the handshake closes only that
                // client's socket, and the loop goes on.
                RTLogger.print(2, "Error creation Client Socket", e);
                SocketUtils.closeSocketServerSide(clientSocket);
            }
        }
        SocketUtils.closeSocketServerSide(clientSocket);
    }

    /**
     * With a SynchronousQueue, a task is accepted only if a pool thread can take it at once. Up to
     * 20 threads run, threads beyond two end after 5 s idle, and a 21st concurrent client makes
     * execute throw, which closes its socket.
     */
    public void runClient (Socket clientSocket, Map<String,String> hosts)
    {
        try
        {
            AgentWorker client = new AgentWorker (clientSocket, hosts);
            executor.execute(client);
        }
        catch (Exception e)
        {
            if (RTLogger.getCurrentLevel() >= 4)
                RTLogger.print(5,"error staring AgentWorker. " + e.getMessage());
            SocketUtils.closeSocketServerSide(clientSocket);
        }
    }

    /**
     * shutdown the server socket to stop accepting connections
     */
    @Override
    public void shutdown()
    {
        // Cleared first so that loops woken by the socket closes below exit instead of accepting
        // again.
        isRun = false;
        stopServerSocket(serverSocket);
        stopServerSocket(tlsServerSocket);
        try
        {
            // shutdownNow interrupts running workers; the SynchronousQueue holds no waiting tasks
            // to return.
            executor.shutdownNow();
        }
        catch (Exception e)
        {
            //ignore
        }
    }

    private void stopServerSocket(ServerSocket serverSocket)
    {
        try
        {
            if (serverSocket!=null)
            {
                // A one-millisecond timeout is set before close; the close is what makes a blocked
                // accept throw.
                serverSocket.setSoTimeout(1);
                serverSocket.close();
                RTLogger.print(1,"server socket closed: " + serverSocket.getLocalPort());
            }
        }
        catch (Exception e)
        {
            RTLogger.print(1,"error closing server socket: " + serverSocket.getLocalPort(), e);
        }
    }
    @Override
    public void addValidHost(String hostName)
    {
        // putIfAbsent keeps any existing entry; both maps get the name, including the plain map in
        // local-IP mode.
        hosts.putIfAbsent(hostName,null);
        tlsHosts.putIfAbsent(hostName,null);
    }
    public void removeHost(String hostName)
    {
        hosts.remove(hostName);
        tlsHosts.remove(hostName);
    }

    @Override
    public Map<String, String> getHosts() {
        // Returns the live synchronized plain-socket map, not a copy and not the TLS map.
        return hosts;
    }
}
