package com.britevio.agent.netty;

import com.britevio.log.RTLogger;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.digest.Algorithms;
import com.dalsano.netty.service.file.FileUtils;
import com.dalsano.netty.service.tl.TlcAgentFile;
import com.dalsano.netty.service.tl.TlcAgentFileDir;
import com.dalsano.netty.service.tl.msg.TlcDeleteFileRequest;
import com.dalsano.netty.service.tl.msg.TlcDeleteFileResponse;
import com.dalsano.netty.service.tl.msg.TlcGetDirectoryListRequest;
import com.dalsano.netty.service.tl.msg.TlcGetDirectoryListResponse;
import com.dalsano.netty.service.tl.msg.TlcRenameFileRequest;
import com.dalsano.netty.service.tl.msg.TlcRenameFileResponse;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File requests of the server on the agent's file system: directory listing, rename and delete.
 */
public class TCmdHandler {
    private MessageSender messageSender;

    public TCmdHandler(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    /**
     * Lists the path (recursively on request); the regex, when given, filters on the file name.
     */
    @MessageHandlerMethod
    public void handle(TlcGetDirectoryListRequest msg) {
        TlcGetDirectoryListResponse resp = new TlcGetDirectoryListResponse(msg.getSource(), msg.getOperationId(), messageSender.getCurrentDeviceId());
        try {
            Pattern pattern = msg.getRegex() == null || msg.getRegex().isEmpty() ? null : Pattern.compile(msg.getRegex());
            Path dir = Paths.get(msg.getPath());
            try (Stream<Path> paths = msg.isRecursive() ? Files.walk(dir) : Files.list(dir)) {
                List<Path> found = paths.filter(p -> !p.equals(dir))
                        .filter(p -> pattern == null || pattern.matcher(p.getFileName().toString()).matches())
                        .collect(Collectors.toList());
                TlcAgentFileDir fileDir = new TlcAgentFileDir();
                fileDir.setFiles(found.stream().map(p -> toAgentFile(p, msg)).collect(Collectors.toList()));
                resp.setFileList(fileDir);
            }
        } catch (Exception e) {
            RTLogger.print(3, "Directory listing failed: " + msg.getPath(), e);
            resp.setError(e.getMessage());
        }
        messageSender.sendMessage(resp);
    }

    private TlcAgentFile toAgentFile(Path p, TlcGetDirectoryListRequest msg) {
        try {
            BasicFileAttributes attr = Files.readAttributes(p, BasicFileAttributes.class);
            TlcAgentFile file = new TlcAgentFile(p.toAbsolutePath().toString(), attr.isDirectory(), attr.size(), attr.lastModifiedTime().toMillis());
            if (msg.isIncludeCreationDate()) {
                file.setCreationDate(attr.creationTime().toMillis());
            }
            if (msg.isIncludeHash() && attr.isRegularFile()) {
                file.setHash(FileUtils.getDigestOfFile(p, Algorithms.SHA_256).asString());
            }
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(p + ": " + e.getMessage(), e);
        }
    }

    @MessageHandlerMethod
    public void handle(TlcRenameFileRequest msg) {
        String error = null;
        try {
            Files.move(Paths.get(msg.getAbsolutePathFrom()), Paths.get(msg.getAbsolutePathTo()));
        } catch (Exception e) {
            error = e.toString();
        }
        messageSender.sendMessage(new TlcRenameFileResponse(msg, error));
    }

    @MessageHandlerMethod
    public void handle(TlcDeleteFileRequest msg) {
        String error = null;
        try {
            Files.delete(Paths.get(msg.getAbsolutePath()));
        } catch (Exception e) {
            error = e.toString();
        }
        messageSender.sendMessage(new TlcDeleteFileResponse(msg, error));
    }
}
