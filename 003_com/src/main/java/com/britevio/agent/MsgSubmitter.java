/*
 * Routes incoming messages to queues and drains them through the message calc engine. The main
 * instance, named MSGQUEUE, runs as an endless loop: it processes its own queue, then waits up to
 * one second on m_lock, and submit wakes it when a message lands in an empty queue. Messages with
 * a POLICY_NAME option, and SNMP traps from SNMPTrapd, go instead to sub-submitters kept in
 * m_specificPool. Each sub-submitter is handed to the cached thread pool only while its isRunning
 * flag is set, and it stops once its queue is empty. getQueueSizeAll sums the backlog over this
 * queue and every sub-queue.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractPolicy;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MsgSubmitter implements Runnable {
    /**
     * Random per-JVM key for the SNMP trap sub-submitter, which makes a clash with a policy name
     * used as a pool key unlikely.
     */
    public final static String SNMPQueueID = UUID.randomUUID().toString();
    final static public String MSGQUEUE = "MSGQUEUE";
    /**
     * to save messages until they are processed
     */
    ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<Message>();
    Map<String,MsgSubmitter> m_subSubmitters = new ConcurrentHashMap<String,MsgSubmitter>();
    ExecutorService m_executors = Executors.newCachedThreadPool();
    /**
     * Sub-submitters keyed by policy name or SNMPQueueID; submit creates entries lazily, and
     * nothing in this class removes them.
     */
    private Map<String,MsgSubmitter> m_specificPool = new ConcurrentHashMap<String,MsgSubmitter>();
    private String m_name = MSGQUEUE;
    /**
     * Guards scheduling of a sub-submitter: submit hands it to the executor only when this flips
     * from false to true, so a second run is not scheduled while one is still draining.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AbstractPolicy m_policy = null;
    private Object m_lock = new Object();

    public MsgSubmitter() {}

    /** used for subpools (specific threads) */
    public MsgSubmitter(String name){
        m_name = name;
        // The policy is looked up once here, so a policy-specific queue drops messages whenever
        // that policy is disabled at runtime.
        m_policy = AgentEngine.getInstance().getPolicyRepository().getMsgPolicy(name);
    }

    public void run()
    {
        try{
            // An interrupt during the one-second wait ends the main loop; any other error from the
            // wait is ignored and the loop goes on.
            if(MSGQUEUE.equals(m_name)){
                for(;;) {
                    process();
                    synchronized(m_lock){
                        try{m_lock.wait(1000);
                        }catch(InterruptedException e){
                            Thread.currentThread().interrupt();//restore interrupt
                            break;
                        }catch(Throwable e){}
                    }
                }
            }else{
                // A sub-submitter stops as soon as its queue is empty or the calc engine is not
                // available. It then clears isRunning, so the next submit schedules it again.
                boolean ready;
                // The outer loop checks the queue again after clearing isRunning. A message
                // offered after the inner loop ended, but before the flag was cleared, found the
                // flag still true, so submit did not schedule a new run; without this check it
                // would sit unprocessed.
                do{
                    while((ready = AgentEngine.getInstance().getMsgCalcEngine() != null) && !queue.isEmpty())
                        process();
                    isRunning.set(false);
                }while(ready && !queue.isEmpty() && isRunning.compareAndSet(false, true));
            }
        }catch(Throwable e){
            isRunning.set(false);
            RTLogger.print(4, "MsgSubmitter failed", e);
            return;
        }finally{
            // Each instance owns its own executor, so this stops only the pool created for this
            // instance.
            if(m_executors != null)
                m_executors.shutdown();
        }
    }

    public void process()
    {
        Message m = null;
        try{
            MsgCalcEngine calcEngine = AgentEngine.getInstance().getMsgCalcEngine();
            if(calcEngine == null)
                return;
            // Drains everything queued right now. A RuntimeException from checkAll ends this pass,
            // and the remaining messages wait for the next process call.
            while ((m = queue.poll()) != null) // may throw RuntimeException
                calcEngine.checkAll(m);
        }catch(RuntimeException e){
            RTLogger.print(2, "Submitter exception " +e.getMessage(), e);
        }
    }

    /**
     * Synchronized, so the lookup-then-create in m_specificPool cannot build two sub-submitters
     * for one key. The message is dropped when the agent is disabled or memory is low. Otherwise
     * it is routed by POLICY_NAME first, then as an SNMP trap, then to this instance's own queue.
     */
    public synchronized void submit(Message mv)
    {
        if (AgentEngine.getInstance().getDisabled() || AgentHealth.isLowMemory()) // if disabled do nothing
                return;
        AgentHealth.m_totalIncomingIndis.incrementAndGet();
        String policyName = mv.getOptions().get("POLICY_NAME");
        MsgSubmitter mSpecific = null;
        if(policyName != null && policyName.length() > 0){
            mSpecific = m_specificPool.get(policyName);
            if(mSpecific == null){
                mSpecific = new MsgSubmitter(policyName);
                m_specificPool.put(policyName,mSpecific);
            }
            AgentHealth.countSpecific(policyName);
            // Policy queues use the throttled variant: once more than 1000 messages are queued,
            // the caller sleeps 500 ms while still holding this submitter's monitor, which delays
            // every other submit.
            mSpecific.submitInternalWithLimit(mv,1000);
            if(mSpecific.isRunning.compareAndSet(false, true))
                m_executors.execute(mSpecific); // can throw rejected execution ex
            return;
        }
        if("SNMPTrapd".equals(mv.p2_application) && "SNMP".equals(mv.p7_msg_grp)){
            mSpecific = m_specificPool.get(SNMPQueueID);
            if(mSpecific == null){
                mSpecific = new MsgSubmitter(SNMPQueueID);
                m_specificPool.put(SNMPQueueID,mSpecific);
            }
            AgentHealth.countSnmpTraps();
            // SNMP traps take the unthrottled path, so the caller never sleeps for them.
            mSpecific.submitInternal(mv);
            if(mSpecific.isRunning.compareAndSet(false, true))
                m_executors.execute(mSpecific); // can throw rejected execution ex
            return;
        }
        AgentHealth.m_nonPolicySpecificIndis.incrementAndGet();
        // Emptiness is sampled before the offer, so the waiting loop is notified only when the
        // queue goes from empty to non-empty; other messages are picked up by the current pass or
        // at the next one-second wakeup.
        boolean queueEmpty = queue.isEmpty();
        submitInternal(mv);
        if(queueEmpty)
            synchronized(m_lock){
                try{m_lock.notifyAll();
                }catch(Throwable e){}
            }
    }

    void submitInternal(Message mv)
    {
        // A message for a policy that is disabled at runtime is dropped before it is queued; the
        // main instance has no policy and accepts every message.
        if(m_policy != null && !m_policy.isEnabledCheckRuntime(Env.getInstance()))
            return;
        if(!queue.offer(mv)){
            if(RTLogger.getCurrentLevel()>=5){
                if(m_name != null)
                    RTLogger.print(5, "M QUEUE failed " + m_name);
                else
                    RTLogger.print(5, "M QUEUE failed");
            }
        }else{
        	if (queue.isEmpty()) {
        		RTLogger.print(1, "ConcurrentLinkedQueue corrupted. Recover...");
        		queue = new ConcurrentLinkedQueue<Message>();
        	}
        }
   }

    void submitInternalWithLimit(Message mv,int limit)
    {
        if(m_policy != null && !m_policy.isEnabledCheckRuntime(Env.getInstance()))
            return;
        if(!queue.offer(mv)){
            if(RTLogger.getCurrentLevel()>=5){
                if(m_name != null)
                    RTLogger.print(5, "M QUEUE failed " + m_name);
                else
                    RTLogger.print(5, "M QUEUE failed");
            }
        }
        // Throttles the caller: with limit 1000, the 1001st queued message makes it sleep 500 ms
        // before returning.
        if(queue.size()>limit)
            try{Thread.sleep(500);
            }catch(Throwable e){}
    }

    public int getQueueSize() { return queue.size(); }

    /**
     * Best-effort total: an error while reading one sub-queue is swallowed and that queue is left
     * out of the sum.
     */
    public int getQueueSizeAll()
    {
        int total = queue.size();
        Iterator<Map.Entry<String,MsgSubmitter>> it = m_subSubmitters.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,MsgSubmitter> entry = it.next();
            try{
                total += entry.getValue().queue.size();
            }catch(Throwable e){}
        }
        it = m_specificPool.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,MsgSubmitter> entry = it.next();
            try{
                total += entry.getValue().queue.size();
            }catch(Throwable e){}
        }
        return total;
    }
}
