/*
 * Runs one remote check through an NRPE agent and turns its reply into a monitor value and a
 * message. getInstance joins the parameters into one line, splits it with quote handling and reads
 * the -h, -p, -t, -c, -n and -a flags into fields. runMonitor sends the command with those
 * settings and submits the returned status keyed by a hash of the reply text. It then sends the
 * text as a message whose severity follows the status. Both the monitor and message submitters
 * must be set before runMonitor; the perf submitter is stored but not used.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;
import com.britevio.agent.util.NullPerfSubmitter;
import com.britevio.agent.util.Utils;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.dalsano.utils.JNRPEClient;
import com.dalsano.utils.JNRPEClientException;
import com.dalsano.utils.ReturnValue;

import java.util.HashMap;

public class NRPEClient implements IMonitorExtPerf {

    public String m_monitor = "";
	public IMonitorSubmitter m_submitter = null;
	public IPerfLog m_perfSubmitter = null;
	public IMessage m_msgSubmitter = null;
    public String[] m_parameters = null;
    public String m_host = null;
    /**
     * Defaults that apply when no flag overrides them: port 5666, SSL on, timeout 10.
     */
    public int m_port = 5666;
    public boolean m_ssl = true;
    public String m_command = null;
    public String[] m_arguments = null;
    public int m_timeout = 10;

    public static NRPEClient getInstance(String monitor, String[] parameters) {
        NRPEClient mon = new NRPEClient();
        mon.m_parameters = parameters;
        mon.m_monitor = monitor;
        // Rejoining with spaces lets a flag and its value come in one entry or in separate ones,
        // so {"-h host", "-c check"} and {"-h host -c check"} parse alike.
        StringBuilder sb = new StringBuilder();
        for (String parameter : parameters) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(parameter);
        }
        String[] params = Utils.processQuoted(sb.toString());
        for (int i = 0; i < params.length; i++) {
            String arg = Utils.removeQuotesStrict(params[i]);
            // Tokens not starting with '-' are skipped. Each value flag consumes the next token,
            // so a value flag as the last token throws ArrayIndexOutOfBoundsException, and a
            // non-numeric -p or -t value throws NumberFormatException.
            if (arg.startsWith("-")) {
                // Flags match case-insensitively, so -H works like -h.
                if ("-h".equalsIgnoreCase(arg)) {
                    // Only the flag token was unquoted; the host value is taken as it stands.
                    mon.m_host = params[++i];
                }
                else if ("-p".equalsIgnoreCase(arg)) {
                    mon.m_port = Integer.parseInt(params[++i]);
                }
                else if ("-t".equalsIgnoreCase(arg)) {
                    mon.m_timeout = Integer.parseInt(params[++i]);
                }
                else if ("-c".equalsIgnoreCase(arg)) {
                    mon.m_command = params[++i];
                }
                else if ("-n".equalsIgnoreCase(arg)) {
                    mon.m_ssl = false;
                }
                else if ("-a".equalsIgnoreCase(arg)) {
                    // The -a value is split once more with quote handling, and each piece is
                    // unquoted to form the command's argument list.
                    String argsValue = params[++i];
                    mon.m_arguments = Utils.processQuoted(argsValue);
                    for (int j = 0; j < mon.m_arguments.length; j++) {
                        mon.m_arguments[j] = Utils.removeQuotesStrict(mon.m_arguments[j]);
                    }
                }
                else {
                    // Unknown flags fail fast, so a mistyped flag aborts instance creation instead
                    // of being ignored.
                    throw new RuntimeException("Unsupported parameter flag: "+params[i]);
                }
            }
        }
        return mon;
    }

    @Override
    public void setInterval(long ms) {
    }

    @Override
    public void setMonitorSubmitter(IMonitorSubmitter submitter) {
        m_submitter = submitter;
    }

	@Override
    public String runMonitor() {
        try {
            JNRPEClient client = new JNRPEClient(m_host, m_port, m_ssl);
            client.setTimeout(m_timeout);
            ReturnValue rv = client.sendCommand(m_command, m_arguments);
            HashMap<String, Object> opts = new HashMap<String, Object>();
            String message = rv.getMessage();
            opts.put("message", message);
            opts.put("host", m_host);
            opts.put("port", m_port);
            opts.put("command", m_command);
            opts.put("arguments", m_arguments);
            // The hash of the reply text serves as the object key, so each distinct message text
            // gets its own key.
            String hash = message.hashCode()+"";
            m_submitter.submitMonitorValue(m_monitor, rv.getStatus().intValue(), hash, opts);
            String severity = "unknown";
            // Status 0, 1 and 2 map to normal, warning and critical; any other status stays
            // unknown.
            switch(rv.getStatus().intValue()) {
                case 0: severity = "normal";    break;
                case 1: severity = "warning";   break;
                case 2: severity = "critical";  break;
                default: break;
            }
            // This entry is put into the map after the monitor value was submitted, so it was
            // absent at the time of that call.
            opts.put("POLICY_NAME", m_monitor);
            m_msgSubmitter.sendMessage(m_host, "", null, null, message, severity, opts);
            return null;
        }
        catch(JNRPEClientException ex) {
            // Client errors are rethrown unchecked with the original message and stack trace, so
            // callers still see where the client failed.
            RuntimeException re = new RuntimeException(ex.getMessage());
            re.setStackTrace(ex.getStackTrace());
            throw re;
        }
	}

    @Override
    public void setMessageSubmitter(IMessage submitter) {
        m_msgSubmitter = submitter;
    }

    @Override
    public void stop() {
    }

    @Override
    public void setPerfSubmitter(IPerfLog submitter) {
        m_perfSubmitter = submitter;
    }

    /**
     * Manual run with no-op submitters; it needs a reachable agent at the given host.
     */
    public static void main(String args[]) {
        NRPEClient nrpe = NRPEClient.getInstance("test", new String[]{"-H nrpe-host.example -c check_mountpoints -t 30"});
        nrpe.setMessageSubmitter(new NullMsgSubmitter());
        nrpe.setMonitorSubmitter(new NullMonSubmitter());
        nrpe.setPerfSubmitter(new NullPerfSubmitter());
        nrpe.runMonitor();
    }
}
