/*
 * Agent description that CreateAgent fills from named parameters and serializes with Gson for the
 * create-agent request; Gson uses these field names as JSON keys, so renaming a field changes the
 * message.
 */
package com.dalsano.server.cli.cmds.agt;

public class CreateAgentRcpUi {
    public String ip;
    public String host;
    public String label;
    public String id;
    public String slaveServer;
    public boolean approved;
    public boolean firewalled;
    /**
     * Fixed by the constructor; the other fields are assigned by CreateAgent afterwards.
     */
    public final int port;
    public final boolean isTLS;

    public CreateAgentRcpUi(String ip, int port, boolean isTLS) {
        this.ip = ip;
        this.port = port;
        this.isTLS = isTLS;
    }

    @Override
    public String toString() {
        return "CreateAgentRcpUi{" +
                "ip='" + ip + '\'' +
                ", host='" + host + '\'' +
                ", label='" + label + '\'' +
                ", id='" + id + '\'' +
                ", slaveServer='" + slaveServer + '\'' +
                ", approved=" + approved +
                ", firewalled=" + firewalled +
                ", port=" + port +
                ", isTLS=" + isTLS +
                '}';
    }
}
