/*
 * Each handler turns its message into a Callable that calls the shared AgentActionExecutor or
 * AgentWorker.processServiceCommand. run hands that Callable to the agent's scheduled executor, so
 * the handler returns at once. When the task runs, exactly one response is sent for it: either the
 * action's own, or result code -1 with the exception message.
 */
package com.britevio.agent.netty;

import com.britevio.agent.AgentActionExecutor;
import com.britevio.agent.AgentEngine;
import com.britevio.agent.AgentWorker;
import com.britevio.log.RTLogger;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.cmds.AgentActionResponse;
import com.dalsano.netty.service.cmds.ExecAgentAction;
import com.dalsano.netty.service.cmds.InternalAgentAction;
import com.dalsano.netty.service.cmds.InternalAgentServiceAction;
import com.dalsano.netty.service.cmds.JavaAgentAction;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Remote commands of the server over the web socket; the same work as the socket requests 'A', 'C'
 * and 'Y' (AgentWorker). Each runs on the agent executor and is answered with an
 * AgentActionResponse under the request's operation id.
 */
public class RemoteCmdHandler {
    private MessageSender messageSender;
    private AgentActionExecutor executor = new AgentActionExecutor();

    public RemoteCmdHandler(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @MessageHandlerMethod
    public void handle(ExecAgentAction msg) {
        // The command and its parameters are joined with single spaces, without quoting. For
        // example, command "ls" with parameters ["-l", "/tmp"] becomes "ls -l /tmp".
        StringBuilder cmd = new StringBuilder(msg.getCommand());
        if (msg.getParameters() != null) {
            msg.getParameters().forEach(p -> cmd.append(' ').append(p));
        }
        run(msg.getSource(), msg.getOperationId(), () -> executor.processExecAction(msg.getSource(), msg.getOperationId(), cmd.toString(), msg.getTimeoutSec()));
    }

    @MessageHandlerMethod
    public void handle(JavaAgentAction msg) {
        // A missing parameter list becomes an empty one, so the executor always gets a list.
        List<String> params = msg.getParameters() == null ? new ArrayList<>() : msg.getParameters();
        run(msg.getSource(), msg.getOperationId(), () -> executor.processJavaAction(msg.getSource(), msg.getOperationId(), msg.getClassName(), params, msg.getTimeoutSec()));
    }

    /**
     * An agent command as in "BOOM_AGENT STATUS".
     */
    @MessageHandlerMethod
    public void handle(InternalAgentAction msg) {
        // Builds the array ["BOOM_AGENT", action, parameters...], the same form the socket path
        // gets by splitting the command line.
        List<String> cmd = new ArrayList<>();
        cmd.add("BOOM_AGENT");
        cmd.add(msg.getActionName());
        if (msg.getParameters() != null) {
            cmd.addAll(msg.getParameters());
        }
        run(msg.getSource(), msg.getOperationId(), () -> executor.processAgentActions(msg.getSource(), msg.getOperationId(), cmd.toArray(new String[0]), msg.getTimeoutSec()));
    }

    /**
     * Type 'C' runs a service command (SETID=, ENABLE, DISABLE, GETHASH=), 'Y' restarts the agent.
     */
    @MessageHandlerMethod
    public void handle(InternalAgentServiceAction msg) {
        run(msg.getSource(), msg.getOperationId(), () -> {
            AgentActionResponse resp = new AgentActionResponse(msg.getSource(), msg.getOperationId());
            // The restart is requested before the reply is built. The reply with empty output is
            // sent only after restart returns.
            if (msg.getType() == 'Y') {
                AgentEngine.getInstance().restart();
                return resp.setOutput("");
            }
            if (msg.getType() != 'C') {
                // Any type other than 'C' or 'Y' is answered with -1 and the type in the output,
                // without running anything.
                return resp.setResultCode(-1).setOutput("Unsupported type: " + msg.getType());
            }
            // The output is the hash for GETHASH= and "" for the other known commands. An unknown
            // command throws, and run turns that into a -1 response.
            return resp.setOutput(AgentWorker.processServiceCommand(msg.getActionName()));
        });
    }

    private void run(String source, String operationId, Callable<AgentActionResponse> action) {
        AgentEngine.getInstance().getScheduledExecutor().execute(() -> {
            AgentActionResponse resp;
            try {
                resp = action.call();
            } catch (Exception e) {
                RTLogger.print(2, "Remote command failed", e);
                // Any exception from the action becomes a -1 response under the same source and
                // operation id. Its output is the exception message, which may be null.
                resp = new AgentActionResponse(source, operationId).setResultCode(-1).setOutput(e.getMessage());
            }
            // The response is sent from the executor thread, not the thread that delivered the
            // request.
            messageSender.sendMessage(resp);
        });
    }
}
