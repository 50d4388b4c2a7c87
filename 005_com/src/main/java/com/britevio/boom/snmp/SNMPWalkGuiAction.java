package com.britevio.boom.snmp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Runs an SNMP walk for the MIB browser in its own thread: the received objects go to the table
 * provider, the summary and errors of the walk to m_status, then the browser is refreshed on the
 * UI thread.
 */
public class SNMPWalkGuiAction extends SNMPWalkAction implements Runnable {

    /** Summary and errors of the walk, shown by the browser after the walk. */
    public StringBuffer m_status = new StringBuffer();

    private SNMPTableProvider m_tableProvider;
    private String[] m_params;
    private int m_runTimeout;
    private MIBBrowser m_browser;

    /**
     * @param tableProvider receives the objects of the walk
     * @param params the walk options, host and start OID as for SNMPWalkAction.run
     * @param timeout passed to SNMPWalkAction.run
     * @param browser refreshed when the walk has ended
     */
    public SNMPWalkGuiAction(SNMPTableProvider tableProvider, String[] params, int timeout, MIBBrowser browser) {
        m_tableProvider = tableProvider;
        m_params = params;
        m_runTimeout = timeout;
        m_browser = browser;
    }

    /**
     * Each received object is one output line "OID = value" of the walk (a value may go on over
     * several lines); every other line belongs to the summary.
     */
    public void run() {
        final List<VariableBinding> data = new ArrayList<VariableBinding>();
        String output = run(m_params, m_runTimeout);
        boolean summary = false;
        StringBuilder value = null;
        OID oid = null;
        for (String line : output.split("\n", -1)) {
            int eq = line.indexOf(" = ");
            if (!summary && eq > 0 && isOid(line.substring(0, eq))) {
                if (oid != null)
                    data.add(new VariableBinding(oid, new OctetString(value.toString())));
                oid = new OID(line.substring(0, eq));
                value = new StringBuilder(line.substring(eq + 3));
            } else if (!summary && oid != null && line.length() > 0) {
                value.append('\n').append(line);
            } else {
                // the summary starts with the blank line after the objects
                summary = true;
                m_status.append(line).append('\n');
            }
        }
        if (oid != null)
            data.add(new VariableBinding(oid, new OctetString(value.toString())));
        while (m_status.length() > 0 && m_status.charAt(0) == '\n')
            m_status.deleteCharAt(0);

        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                m_tableProvider.setData(data);
                m_browser.refresh();
            }
        });
    }

    private static boolean isOid(String s) {
        return s.matches("\\.?[0-9]+(\\.[0-9]+)*");
    }
}
