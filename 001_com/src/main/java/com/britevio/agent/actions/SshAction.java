package com.britevio.agent.actions;

import com.britevio.ext.IAction;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one command on a remote host over SSH and returns its standard output.
 * Parameters: host[:port], user, password, command.
 */
public class SshAction implements IAction
{
    /**
     * A non-zero exit status fails the action when the command wrote to stderr or wrote nothing
     * to stdout. The timeout is in seconds; 0 waits without limit.
     */
    public String run(String[] parameters, int timeout)
    {
        if (parameters == null || parameters.length < 4)
            throw new RuntimeException("Usage: SshAction <host[:port]> <user> <password> <command>");

        String host = parameters[0];
        int port = 22;
        int colon = host.indexOf(':');
        if (colon != -1)
        {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        int timeoutMs = Math.max(0, timeout) * 1000;

        Session session = null;
        ChannelExec channel = null;
        try
        {
            JSch jsch = new JSch();
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            session = jsch.getSession(parameters[1], host, port);
            session.setPassword(parameters[2]);
            // A host listed in known_hosts must present a listed key. A host never seen before is
            // accepted, and JSch then appends its key to known_hosts if that file exists (it is not
            // created), so later connections to that host must present the same key.
            String known = port == 22 ? host : "[" + host + "]:" + port;
            session.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(known, null).length > 0 ? "yes" : "no");
            session.connect(timeoutMs);

            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(parameters[3]);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(timeoutMs);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
            byte[] buf = new byte[8192];
            while (true)
            {
                while (in.available() > 0)
                {
                    int n = in.read(buf);
                    if (n < 0) break;
                    out.write(buf, 0, n);
                }
                if (channel.isClosed() && in.available() <= 0)
                    break;
                if (System.currentTimeMillis() > deadline)
                    throw new RuntimeException("Timeout after " + timeout + " s: " + parameters[3]);
                Thread.sleep(100);
            }

            int exitStatus = channel.getExitStatus();
            if (exitStatus != 0 && (err.size() > 0 || out.size() == 0))
                throw new RuntimeException("Exit status " + exitStatus + "\n" + err.toString());
            return out.toString();
        }
        catch (JSchException | IOException | InterruptedException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
        finally
        {
            if (channel != null) channel.disconnect();
            if (session != null) session.disconnect();
        }
    }
}
