package com.britevio.agent.netty;

import com.britevio.agent.AgentEngine;
import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.tl.TCmd;
import com.dalsano.netty.service.tl.TCmdResult;
import com.dalsano.netty.service.tl.msg.TldCmdsRequest;
import com.dalsano.netty.service.tl.msg.TldCmdsResponse;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the command lists of the server one command after the other in the file transfer folder.
 * A failed command ends the list unless it may continue on error, a successful one unless it may
 * continue on success.
 */
public class TldCmdRecieveHandler {
    private MessageSender messageSender;
    private String ftDir;

    public TldCmdRecieveHandler(MessageSender messageSender, String ftDir) {
        this.messageSender = messageSender;
        this.ftDir = ftDir;
    }

    @MessageHandlerMethod
    public void handle(TldCmdsRequest msg) {
        AgentEngine.getInstance().getScheduledExecutor().execute(() -> {
            List<TCmdResult> results = new ArrayList<>();
            if (msg.getCmds() != null) {
                for (TCmd cmd : msg.getCmds()) {
                    TCmdResult result = run(cmd);
                    results.add(result);
                    if (result.isSuccess() ? !cmd.isContinueOnSuccess() : !cmd.isContinueOnError()) {
                        break;
                    }
                }
            }
            TldCmdsResponse resp = new TldCmdsResponse(msg.getSource(), msg.getOperationId());
            resp.setCmdsResult(results);
            messageSender.sendMessage(resp);
        });
    }

    private TCmdResult run(TCmd cmd) {
        StringBuilder line = new StringBuilder(cmd.getCmd());
        if (cmd.getParameters() != null) {
            for (String p : cmd.getParameters()) {
                line.append(' ').append(p);
            }
        }
        try {
            File dir = new File(ftDir);
            dir.mkdirs();
            ExecResult er = ExecUtils.exec2(line.toString(), dir, cmd.getTimeoutSec());
            boolean success = er.resultCode == 0 || cmd.getAdditionalSuccessReturnCodes().contains(er.resultCode);
            return new TCmdResult(cmd, er.resultCode, success, er.getOutput());
        } catch (Exception e) {
            RTLogger.print(3, "Command failed: " + line, e);
            return new TCmdResult(cmd, -1, false, e.getMessage());
        }
    }
}
