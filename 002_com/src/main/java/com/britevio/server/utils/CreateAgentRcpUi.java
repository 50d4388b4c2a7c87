/*
 * Plain holder for one agent-creation request. The IP, port and TLS flag are set by the
 * constructor; host, label, id, slave server and the two flags are public fields filled in
 * afterwards. toString prints all fields for logging.
 */
package com.britevio.server.utils;

public class CreateAgentRcpUi {
    public String ip; //keep agentIP
    public String host;
    public String label;
    public String id;
    public String slaveServer;
    public boolean approved;
    public boolean firewalled;
    public final int port;
    public final boolean isTLS;

    /**
     * port and isTLS are final and fixed here. The other fields start as null or false.
     */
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
