/*
 * Hands monitor values to the calc engine from a background loop. submit counts each value in
 * AgentHealth and queues it unless the agent is disabled, and run calls process once a second
 * until it is interrupted. process drains the queue in order and checks each value's policy with
 * Tracker: values of unknown policies are discarded, current ones are sent and their monitor
 * unregistered, and expired ones are logged and still sent.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Submitter implements Runnable {

    /**
     * Lock-free queue: submit adds values from producer threads and process removes them from the
     * run loop.
     */
    ConcurrentLinkedQueue<IODataStream> queue = new ConcurrentLinkedQueue<>();

    public Submitter() {
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupt while sleeping ends the thread. If process returns because of an
                // interrupt, the flag has been restored, so the next sleep throws at once.
                return;
            }
        }
    }

    public synchronized void submit(IODataStream mv) {
        // The count is increased even when the agent is disabled and the value is discarded.
        AgentHealth.m_totalMonitorValues.incrementAndGet();
        if (!AgentEngine.getInstance().getDisabled()) {
            queue.offer(mv);
        }
    }

    public void process() {
        MonitorValue mv = null;
        try {
            CalcEngine calcEngine = AgentEngine.getInstance().getCalcEngine();

            // Without a calc engine the queue is left as it is for the next pass.
            if (calcEngine == null) {
                return;
            }

            for (; (mv = (MonitorValue) queue.peek()) != null;) {
                // As used here, -1 means an unknown policy, 0 a current one and any other value an
                // expired one.
                if (Tracker.checkIfExpired(mv.p2_policyName) == -1) {
                    RTLogger.print(3, "unknown monitor " + mv.p2_policyName);
                    queue.poll();
                    continue;
                }
                if (Tracker.checkIfExpired(mv.p2_policyName) == 0) {
                    try {
                        // Peek, send, then poll: if sendValue is interrupted, the value stays at
                        // the head for the next pass. The expired branch polls before sending.
                        calcEngine.sendValue(mv);
                        queue.poll();
                        // 31536000000 ms is 365 × 24 × 3600 × 1000, the year in the existing note.
                        Tracker.unregisterMonitor(mv.p2_policyName, 31536000000L); // year
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    RTLogger.print(3, "Monitor value is expired {" + mv + "} " + System.currentTimeMillis());
                    try {
                        queue.poll();
                        calcEngine.sendValue(mv);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        } catch (RuntimeException re) {
            // A RuntimeException ends this pass; the items left in the queue wait for the next
            // call.
            RTLogger.print(2, "Submitter exception ", re);
        }
    }
}
