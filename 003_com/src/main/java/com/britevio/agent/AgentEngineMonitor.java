/*
 * Static wrapper around the AgentEngine singleton for a host process. run() starts the engine,
 * blocks until its scheduler thread ends, and then schedules a hard JVM halt. The other methods
 * report heartbeat status, sign of life and the current server. The shared static engine field is
 * set only by run(), so stop() must come after it, and the query methods return defaults until
 * then.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.ServerInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;

/**
 * Class providing an interface to be used for the agent engine, to 
 * provide a way to run and stop the agent  engine outside of the
 * agent engine class in a clean fashion.
 *
 */
public class AgentEngineMonitor {
    private static final String AGENT_NOT_STARTED = "Boom agent not started.";
    private static AgentEngine engine = null;

    /**
     * Starts at Integer.MAX_VALUE. run() sets it to 120 once the engine is up, and
     * readSignOfLifeDelay can drop it to 0 and later restore it to 120.
     */
    private static long signOfLife = Integer.MAX_VALUE; //default => 'yes', until the engine has started

    /**
     * start handling the agent engine.
     * @return
     */
    public static int run() {
        // A second call returns 5 and does not start the engine again.
        if (engine != null) {
            return 5;
        }
        int result = 1;
        try {
            startEngine();
            final long maxPidTracing = System.currentTimeMillis() + 3 + 60000; // ca 1 min
            // Polls every 500 ms and stops as soon as the PID is stored, the engine reports
            // started, or the deadline passes. The checks below then return 6 for no PID, 7 for a
            // PID but no start, or 0 after a normal shutdown.
            while (!AgentEngine.isPIDStored() && !AgentEngine.getIsStarted().get()
                    && maxPidTracing > System.currentTimeMillis()) {
                Thread.sleep(500L); //give engine some time to come online
            }
            if (!AgentEngine.isPIDStored()) {
                RTLogger.print(1, "[Lisa] boom agent can't store PID file");
                result = 6;
            } else if (!AgentEngine.getIsStarted().get()) {
                RTLogger.print(1, "[Lisa] boom agent can't start");
                result = 7;
            } else {
                RTLogger.print(1, "[Lisa] boom agent started. " + engine);
                signOfLife = 120L;
                // Blocks the caller for the engine's whole lifetime, and returns only when the
                // scheduler thread ends.
                engine.getSchedulerThread().join(); //infinitely wait for shutdown
                Thread.sleep(1000L);
                RTLogger.print(1, "[Lisa] boom agent stopped");
                // Logs the name, state and stack of each remaining live thread, so it shows what
                // is still running after shutdown.
                Thread.getAllStackTraces().keySet().forEach(tr -> {
                    if (Thread.currentThread() != tr) {
                        RTLogger.print(1, "not yet stopped thread: " + tr.getName() + " (" + tr.getState() + ")");
                        for (StackTraceElement ste : tr.getStackTrace()) {
                            RTLogger.print(1, "   " + ste.getClassName() + ": " + ste.getMethodName() + ":" + ste.getLineNumber());
                        }
                    }
                });
                result = 0;
            }
        } catch (Exception e) {
            RTLogger.print(1, "[Lisa] boom agent failed to run", e);
            // Any exception gives 22, including an interrupt during the waits above.
            result = 22;
        }
        // The halt is scheduled on every path, failure codes included, so the result reaches the
        // caller only about 500 ms before the JVM stops.
        delayedJvmHalt();
        return result;
    }

    /**
     * does a delayed 'hard' halt.
     */
    private static void delayedJvmHalt() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                RTLogger.print(1, "[Lisa] runtime.halt");
                // Runtime.halt ends the JVM without running shutdown hooks, unlike System.exit.
                Runtime.getRuntime().halt(0); //certainly shall exit :-)
            }
        }, 500);
    }

    /**
     * what version of engine is used?
     * @return
     */
    public static String getVersion() {
        RTLogger.print(1, "[Lisa] getVersion=5.11.0");
        return "5.11.0";
    }

    /**
     * stop agent engine. the client should handle the thread by itself
     */
    public static void stop() {
        RTLogger.print(1, "[Lisa] stopping boom agent... " + engine); 

        // Dereferences engine, so it requires an earlier run() call.
        engine.stop();
        LogManager.shutdown();
    }

    public static void lockLogs() {
        RTLogger.print(1, "[Lisa] locks logs."); 
        RTLogger.lockLogs();
    }
    public static void unlockLogs() {
        RTLogger.unLockLogs();
    }
    /**
     * @return 1 => heartbeat running, 0 => connected or not started, 3 => stopped, 2 => no connection
     */
    public static int getStatus() {
        // Precedence: running gives 1, otherwise connected gives 0, otherwise stopped gives 3,
        // else 2. When no engine or heartbeat exists, the result stays 0.
        int status = 0;
        if (engine != null && engine.getHB() != null) {
            final boolean isRunning = engine.getHB().isRunning();
            // Counts as connected only when both the heartbeat and the Netty endpoint report a
            // connection.
            final boolean isConnected = engine.getHB().isConnected()
                    && (engine.getNettyEndpoint() != null && engine.getNettyEndpoint().isNettyConnected());
            final boolean isStopped = engine.getHB().isStopped();
            if (isRunning) {
                status = 1;
            } else if (isConnected) {
                status = 0;
            } else {
                if (isStopped) {
                    status = 3;
                } else {
                    status = 2;
                }
            }
        }
        RTLogger.print(1, "[Lisa] getStatus=" + status); 
        return status;
    }

    /**
     * is engine running seriously (is not blocked)
     * @return
     */
    public static long readSignOfLifeDelay() {
        if (engine != null) {
            // A stopped scheduler forces 0 on each call, and it takes precedence over the memory
            // checks.
            if (engine.getScheduler() != null && engine.getScheduler().isStopped()) {
                RTLogger.print(1, "Scheduler is stopped. SoL=0"); 
                signOfLife = 0L;
            } else if (AgentHealth.isLowMemory()) {
                final long lmStart = AgentHealth.getLowMemoryStartTime();
                // During low memory the value is set to 0 only once the computed elapsed value
                // exceeds 2; before that it keeps its previous value.
                if (lmStart > 0) {
                    final long minutes = (System.currentTimeMillis() - lmStart) / (1000 * 60 * 60);
                    if (minutes > 2/*h*/) {
                        RTLogger.print(1, "low memory is more than 2 minutes. SoL=0"); 
                        signOfLife = 0L;
                    }
                }
            } else if (signOfLife == 0L) {
                RTLogger.print(1, "low memory state recovered. SoL=120"); 
                signOfLife = 120;
            }
        }
        RTLogger.print(1, "[Lisa] readSignOfLifeDelay=" + signOfLife); 
        return signOfLife;
    }

    public static boolean checkHost() {
        if (engine != null && engine.getHB() != null) {
            return engine.getHB().isConnected();
        }
        return false;
    }

    /**
     * getConnectionState
     * @return host:port
     */
    public static String getConnectedHost() {
        String result = AGENT_NOT_STARTED;
        if (engine != null) {
            final ServerInfo srv = engine.getServers().getCurrentServer();
            if (srv == null) {
                // Returns the literal text "null" without logging when there is no current server.
                return "null";
            } else {
                result = srv.getHost() + ":" + srv.getPort();
            }
        }
        RTLogger.print(1, "[Lisa] getConnectedHost=" + result); 
        return result;
    }

    //PRIVATE METHODS

    private static void startEngine() {
        engine = AgentEngine.getInstance();
    }

}
