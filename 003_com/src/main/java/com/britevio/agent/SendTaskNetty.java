/*
 * Sends the agent's queued monitor values, messages, finished alerts, performance records and
 * outages to the connected Netty server, with one list message per kind on each run. A run sends
 * only when the PID is stored, no heartbeat ping is pending (the two websocket-only comm types
 * skip that check), and some Netty endpoint is ready. Items are peeked, not removed. Each sent
 * list is kept in signalsInProgress under its operation id, and only the OperationOk handler
 * removes the matching items from their source. OperationFail, a send exception or a 30-second
 * timeout only forgets the operation, so the same items are peeked again on a later run.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.FA;
import com.britevio.sa.Opts;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.IODataStream;
import com.britevio.shared.Interval;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.events.AgentMessageTypes;
import com.dalsano.netty.service.events.AgentOutageList;
import com.dalsano.netty.service.events.BoomEventAgt;
import com.dalsano.netty.service.events.BoomEventList;
import com.dalsano.netty.service.events.FinishedAlertAgt;
import com.dalsano.netty.service.events.FinishedAlertAgtList;
import com.dalsano.netty.service.events.OperationFail;
import com.dalsano.netty.service.events.OperationOk;
import com.dalsano.netty.service.events.PerfAgtList;
import com.dalsano.netty.ws.mhf.MessageTypeRegistrationException;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Scheduler task that sends queued events, finished alerts, performance records
 * and outages to the server via Netty.
 */
public class SendTaskNetty extends SchedulerTask {

    /**
     * Matches whole keys made of "CA" followed only by digits, such as CA1 or CA42;
     * getBoomEventAgt uses it to decide where event attributes go.
     */
    private Pattern caAttrPattern = Pattern.compile("CA\\d+");
    /**
     * Maps operation id to its pending send. sendMessage adds entries; OK, fail, a send exception
     * or the 30-second timeout in canSendNewMessage removes them.
     */
    private Map<String, SendMessageBase> signalsInProgress = new HashMap(5);
    public SendBuffer buffer = null;
    public MsgBuffer mbuffer = null;
    public SendBufferFA fa_buffer = null;
    public SendPerfBuffer perfBuffer = null;
    /**
     * Caps the items in one list message. For events the monitor queue is peeked first and the
     * message queue fills whatever room is left.
     */
    private int maxMessagesInChunk = 100;

    private NettyEndpoint nettyEndpoint;
    private AgentEngine agentEngine;

    public SendTaskNetty(int maxMessages, AgentEngine agentEngine, NettyEndpoint nettyEndpoint) {
        super("sendTaskNetty__@@INTERNAL");
        // Scheduled with a simple interval of 1, so the queues are polled repeatedly; a single run
        // sends at most one chunk of each kind.
        this.setInterval(Interval.getSimpleInterval(1));

        this.nettyEndpoint = nettyEndpoint;
        this.agentEngine = agentEngine;
        buffer = agentEngine.getMonitorQueue();
        mbuffer = agentEngine.getMessageQueue();
        fa_buffer = agentEngine.getFAQueue();
        perfBuffer = agentEngine.getPerfQueue();

        // Registers the message types and this object as a handler, so the handle methods receive
        // server confirmations; a registration failure is only logged and construction goes on.
        ensureRegistration(nettyEndpoint.getMessageSender());
    }

    @Override
    public boolean onGetData() {
        if (!AgentEngine.isPIDStored()) {
            return true;
        }
        if (agentEngine.getHB() != null && agentEngine.getHB().isPingNecessary()
                && !"WEBSOCKET_ONLY".equals(agentEngine.getAgentProperties().getCommType()) && !"WEBSOCKET_TLS_ONLY".equals(agentEngine.getAgentProperties().getCommType())) {
            return true;
        }
        // When no endpoint can receive, nothing is peeked and every queue keeps its items for a
        // later run.
        if (!nettyEndpoint.isAnyOneReadyToReceiveDataViaNetty()) {
            return true;
        }

        // Each sender checks its own pending operation, so an unconfirmed event list does not hold
        // back alerts, perfs or outages.
        sendEvents();
        sendFAs();
        sendPerf();
        sendOutages();

        return true;
    }

    private void sendEvents() {
        MessageSender nettyClient = nettyEndpoint.getMessageSender();
        // Skipped while an event list sent less than 30 seconds ago is still unconfirmed, or when
        // both the monitor and the message queues are empty.
        if (canSendNewMessage(BoomEventList.class) && (buffer.size() > 0 || mbuffer.size() > 0)) {
            BoomEventList events = new BoomEventList(nettyEndpoint.getConnectedServerId(), UUID.randomUUID().toString());

            //messages and monitors
            List<IODataStream> objects = buffer.peek(maxMessagesInChunk);
            // Example with a chunk size of 100: if the monitor queue yields 70 items, up to 30
            // more are peeked from the message queue; if monitors fill all 100, messages wait for
            // a later run.
            if (objects.size() < maxMessagesInChunk) {
                List<IODataStream> msgObjects = mbuffer.peek(maxMessagesInChunk - objects.size());
                objects.addAll(msgObjects);
            }
            if (!objects.isEmpty()) {
                //we have still messages or monitors to send
                for (IODataStream obj : objects) {
                    // Items that are not MMObject are logged and left out of the event list, but
                    // they stay in objects, so a later OK drops them from the queues as well.
                    if (obj instanceof MMObject) {
                        events.getEvents().add(getBoomEventAgt((MMObject) obj));
                    } else {
                        RTLogger.print(5, "unsupported object in the indications queue " + obj);
                    }
                }
                // If sending throws, sendMessage forgets the operation and rethrows, so the
                // exception leaves onGetData and the later senders are skipped on this run.
                sendMessage(nettyClient, events, objects);
                RTLogger.print(3, " -- netty sending events: " + objects.size());
            }
        }
    }

    private void sendFAs() {
        MessageSender nettyClient = nettyEndpoint.getMessageSender();
        if (canSendNewMessage(FinishedAlertAgtList.class) && fa_buffer.size() > 0) {
            FinishedAlertAgtList finishedAlerts = new FinishedAlertAgtList(nettyEndpoint.getConnectedServerId(), UUID.randomUUID().toString());

            List<IODataStream> objects = fa_buffer.peek(maxMessagesInChunk);
            if (!objects.isEmpty()) {
                for (IODataStream obj : objects) {
                    // Items that are not FA are skipped silently but still travel in objects, so
                    // they are dropped on OK together with the alerts.
                    if (obj instanceof FA) {
                        finishedAlerts.getElements().add(getFA((FA) obj));
                    }
                }
                sendMessage(nettyClient, finishedAlerts, objects);
                RTLogger.print(3, " -- Sending FAs: " + objects.size());
            }
        }
    }

    private void sendPerf() {
        MessageSender nettyClient = nettyEndpoint.getMessageSender();
        if (canSendNewMessage(PerfAgtList.class) && perfBuffer.size() > 0) {
            PerfAgtList perfs = new PerfAgtList(nettyEndpoint.getConnectedServerId(), UUID.randomUUID().toString());

            List<IODataStream> objects = perfBuffer.peek(maxMessagesInChunk);
            if (!objects.isEmpty()) {
                for (IODataStream obj : objects) {
                    if (obj instanceof PerfRecord) {
                        // Only the record's rec payload goes on the wire; the PerfRecord wrapper
                        // is kept in objects for the drop on OK.
                        perfs.getRecords().add(((PerfRecord) obj).rec);
                    }
                }
                sendMessage(nettyClient, perfs, objects);
                RTLogger.print(3, " -- Sending perfs: " + objects.size());
            }
        }
    }

    private void sendOutages() {
        MessageSender nettyClient = nettyEndpoint.getMessageSender();
        // Started outages are marked start=true and finished ones start=false. Both go into one
        // list, and both kinds of original object are collected so that OK removes both from the
        // repository.
        if (canSendNewMessage(AgentOutageList.class) && agentEngine.getAgentOutageRepository().needToSend()) {
            AgentOutageList allOutages = new AgentOutageList(nettyEndpoint.getConnectedServerId(), UUID.randomUUID().toString());

            List<Object> objects = new ArrayList<Object>();

            List<AgentOutage> started = agentEngine.getAgentOutageRepository().getAgentOutages();
            for (AgentOutage ou : started) {
                com.dalsano.netty.service.events.AgentOutage toSend = new com.dalsano.netty.service.events.AgentOutage();
                toSend.start = true;
                toSend.id = ou.id;
                toSend.action = ou.action;
                toSend.duration = ou.duration;
                toSend.interval = ou.interval;
                toSend.filters = ou.m_filters.toString();
                toSend.postactiion = ou.postactiion;
                allOutages.getOutages().add(toSend);
                objects.add(ou);
            }

            List<AgentOutageFinished> finished = agentEngine.getAgentOutageRepository().getAgentOutagesFinished();
            for (AgentOutage ou : finished) {
                com.dalsano.netty.service.events.AgentOutage toSend = new com.dalsano.netty.service.events.AgentOutage();
                toSend.start = false;
                toSend.id = ou.id;
                toSend.action = ou.action;
                toSend.duration = ou.duration;
                toSend.interval = ou.interval;
                toSend.filters = ou.m_filters.toString();
                toSend.postactiion = ou.postactiion;
                allOutages.getOutages().add(toSend);
                objects.add(ou);
            }

            // Both repository lists can be empty even though needToSend returned true; in that
            // case no message is sent and no operation is tracked.
            if (!objects.isEmpty()) {
                sendMessage(nettyClient, allOutages, objects);
                RTLogger.print(3, " -- Sending outages: " + objects.size());
            }
        }
    }

    /**
     * The lifecycle hooks do nothing and report success; all sending happens in onGetData.
     */
    @Override
    public boolean onStartRun() {
        return true;
    }

    @Override
    public boolean onStopRun() {
        return true;
    }

    @Override
    protected boolean onStopTask() {
        return true;
    }

    @Override
    public boolean refresh() {
        return true;
    }

    private void sendMessage(MessageSender nettyClient, MessageBase message, List<?> objects) {
        SendMessageBase currentOperation = new SendMessageBase(message, objects);
        try {
            // The operation is put in the map before the send, so a confirmation that arrives
            // quickly can find it. On an exception the entry is removed and the exception is
            // rethrown to the caller.
            signalsInProgress.put(message.getOperationId(), currentOperation);
            nettyClient.sendMessage(currentOperation.getNettyMessage());
            RTLogger.print(4, "Send operation " + currentOperation + " started");
        } catch (Exception e) {
            dropOperation(message.getOperationId());
            throw e;
        }
    }

    @Override
    public boolean onInit() throws Exception {
        return true;
    }

    private void ensureRegistration(MessageSender messageSender) {
        try {
            messageSender.registerMessageTypes(AgentMessageTypes.BASIC_MESSAGE_TYPES);
            messageSender.registerHandler(this);
            RTLogger.print(1, "Netty client registration done.");
        } catch (MessageTypeRegistrationException e) {
            RTLogger.print(1, "Netty client registration failed.", e);
        }
    }

    /**
     * This works on a copy of msg.m_CAs: the application and group overrides, the instruction action and
     * DEDUPL_KEYONLY are removed from the copy, so they never reach the attribute maps below.
     */
    private BoomEventAgt getBoomEventAgt(MMObject msg) {
        BoomEventAgt evt = new BoomEventAgt();
        evt.uuid = msg.p00_uuid;
        // The state is the first character of p30_state; a null or empty state falls back to a
        // fixed default character.
        if (msg.p30_state != null && !msg.p30_state.isEmpty()) {
            evt.state = msg.p30_state.charAt(0);
        } else {
            evt.state = 0x2D;
        }
        evt.time = msg.p1_time;
        // Insertion order is kept in the copy, so tmpAttributes receive keys in the order that
        // iterating m_CAs gives.
        Map<String, String> cas = new LinkedHashMap<String, String>(msg.m_CAs);
        // An application override in the attributes takes precedence over p2_application; for
        // example {"<$APPLICATION>": "X"} gives application X, and the key is removed from the
        // copy.
        if (cas.containsKey("<$APPLICATION>")) {
            evt.application = cas.remove("<$APPLICATION>");
        } else {
            evt.application = msg.p2_application;
        }
        evt.object = msg.p3_object;
        evt.severity = msg.p4_severity;
        evt.text = msg.p5_msg_text;
        evt.instrId = msg.p6_instructionID;
        evt.instrAction = cas.remove(Opts.INSTRUCTION_ACTION);
        if (cas.containsKey("<$GROUP>")) {
            evt.group = cas.remove("<$GROUP>");
        } else {
            evt.group = msg.p7_msg_grp;
        }
        evt.key = msg.p8_messageKey;
        evt.closeMask = msg.p9_ackKey;
        evt.node = msg.p10_node;
        evt.autoAction = msg.p11_autoAction;
        evt.autoActionNode = msg.p11_1_autoActionNode;
        evt.autoActionTimeoutSec = msg.p11_2_autoActionTimeout;
        evt.autoActionOnDuplicate = msg.px_autoActionOnDuplicate;
        evt.source = msg.p12_source;
        evt.opAction = msg.p13_opAction;
        evt.typeA = msg.p21_typeA;
        evt.typeK = msg.p22_typeK;
        evt.dedupl = msg.p23_deduplication;
        evt.deduplKeyOnly = msg.p23_deduplicationKeyOnly;
        evt.deduplAgentOnly = msg.p23_deduplicationAgentOnly;
        evt.monitor = msg.p2_policyName;
        // Only a MonitorValue carries a measured value; other MMObjects leave the value at its
        // default.
        if (msg instanceof MonitorValue) {
            evt.value = ((MonitorValue) msg).p0_value;
        }
        cas.remove(Opts.DEDUPL_KEYONLY);
        //bulk copy of everything to customAttributes
        Iterator<Entry<String, String>> iterator = cas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> en = iterator.next();
            // If any key matches the CA pattern, customAttributes becomes the whole remaining
            // copy, non-CA keys included, while every non-matching key is also copied into
            // tmpAttributes. Example: {CA1: a, foo: b} gives customAttributes {CA1: a, foo: b} and
            // tmpAttributes {foo: b}; {foo: b} alone leaves customAttributes untouched and gives
            // tmpAttributes {foo: b}.
            if (caAttrPattern.matcher(en.getKey()).matches()) {
                evt.customAttributes = cas; //simple replace
            } else {
                if (evt.tmpAttributes == null) {
                    evt.tmpAttributes = new LinkedHashMap<String, String>();
                }
                evt.tmpAttributes.put(en.getKey(), en.getValue());
            }
        }
        return evt;
    }

    /**
     * Copies only the uuid, time and value of the finished alert.
     */
    public FinishedAlertAgt getFA(FA fa) {
        return new FinishedAlertAgt(fa.m_uuid, fa.m_time, fa.m_value);
    }

    @MessageHandlerMethod
    public void handle(OperationFail signal) {
        // Only the tracking entry is removed; the items stay queued and are peeked and sent again
        // on a later run.
        dropOperation(signal.getOperationId());
        RTLogger.print(3, "send operation failed : " + signal.getOperationId());
    }

    @MessageHandlerMethod
    public void handle(OperationOk signal) {
        try {
            log(signal);

            // An id that is not in the map, for example one already dropped after the 30-second
            // timeout, is ignored, and its items stay in their queues.
            SendMessageBase currentOperation = signalsInProgress.get(signal.getOperationId());
            if (currentOperation != null) {
                if (currentOperation.getNettyMessage() instanceof BoomEventList) {
                    // An event list mixes items from both the monitor and the message queues, so
                    // the same list is handed to both drops.
                    buffer.drop(currentOperation.getOriginalObjects());
                    mbuffer.drop(currentOperation.getOriginalObjects());
                } else if (currentOperation.getNettyMessage() instanceof FinishedAlertAgtList) {
                    fa_buffer.drop(currentOperation.getOriginalObjects());
                } else if (currentOperation.getNettyMessage() instanceof PerfAgtList) {
                    perfBuffer.drop(currentOperation.getOriginalObjects());
                } else if (currentOperation.getNettyMessage() instanceof AgentOutageList) {
                    agentEngine.getAgentOutageRepository().remove(currentOperation.getOriginalObjects());
                } else {
                    RTLogger.print(3, "Unknown class ? " + currentOperation.getNettyMessage());
                }

                // Reached only when the drop succeeds. If a drop throws, the exception is logged
                // below and the entry stays until canSendNewMessage times it out.
                dropOperation(signal.getOperationId());
            }
        } catch (Exception e) {
            RTLogger.print(1, "", e);
        }
    }

    private void log(OperationOk signal) {
        // The timing is worked out only at log level 4 or above; delta is the milliseconds since
        // the operation was created.
        if ((RTLogger.getCurrentLevel() >= 4)) {
            long delta = -1;
            SendMessageBase currentOperation = signalsInProgress.get(signal.getOperationId());
            if (currentOperation != null) {
                delta = System.currentTimeMillis() - currentOperation.getTime();
                RTLogger.print(4, "Send operation " + currentOperation.getClass() + " " + signal.getOperationId()
                        + " successfully finished. " + delta + "ms count: " + currentOperation.getOriginalObjects().size());
            }
        }
    }

    /**
     * Compares exact runtime classes, so a subclass does not match. It returns the first pending
     * operation of that class, or null.
     */
    public SendMessageBase getRunningMessage(Class clazz){
        for (SendMessageBase msg : signalsInProgress.values()) {
            if (msg.getNettyMessage().getClass() == clazz){
                return msg;                
            }
        }
        return null;
    }
    
    public boolean canSendNewMessage(Class clazz){
        SendMessageBase msg = getRunningMessage(clazz);
        if (msg != null){
            //for 30 secs we will reject any new request if last one is not confirmed, after that we drop it
            if (msg.getTime() >= System.currentTimeMillis() - 30000){
                return false;
            }
            //here we are sure we have to drop current operation
            dropOperation(msg.getNettyMessage().getOperationId());
        }
        return true;
    }

    public boolean isSignalInProgress(String operationId) {
        return signalsInProgress.keySet().contains(operationId);
    }

    /**
     * Removing an unknown id does nothing but still writes the log line.
     */
    private void dropOperation(String id) {
        RTLogger.print(3, "operation dropped " + id);
        signalsInProgress.remove(id);
    }
}
