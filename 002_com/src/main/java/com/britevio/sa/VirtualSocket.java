package com.britevio.sa;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A socket carried over HTTP requests: the peers take turns, and each turn's output goes in one
 * request or response. getIs and getOs wait until the subclass attaches the next stream. State:
 * 0 new, 1 reading, 2 writing, 3 closed. Moving from writing to reading sends what was written
 * (sendResponseNow).
 */
public abstract class VirtualSocket extends Socket {

    public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

    protected String m_sockID = null;

    /**
     * How long a read or write waits for the next stream, in ms; 0 waits without end.
     */
    protected int m_SOTimeout = 60000;

    protected AtomicInteger m_state = new AtomicInteger(0);

    private final DelayedSDataInputStream m_is = new DelayedSDataInputStream(this);

    private final DelayedSDataOutputStream m_os = new DelayedSDataOutputStream(this);

    public VirtualSocket(String sockID) {
        m_sockID = sockID;
    }

    public DelayedSDataInputStream getIs() {
        return m_is;
    }

    public DelayedSDataOutputStream getOs() {
        return m_os;
    }

    @Override
    public void setSoTimeout(int timeout) {
        m_SOTimeout = timeout;
    }

    @Override
    public int getSoTimeout() {
        return m_SOTimeout;
    }

    public void setState(int state) throws IOException {
        long deadline = m_SOTimeout > 0 ? System.currentTimeMillis() + m_SOTimeout : Long.MAX_VALUE;
        getOs().setTimeoutTime(deadline);
        getIs().setTimeoutTime(deadline);

        if (state == 1 && m_state.compareAndSet(2, state)) {
            sendResponseNow();
        } else if (state == 3) {
            if (isSendResponseOnCloseState()) {
                sendResponseNow();
            }
            m_state.set(state);
        } else if (!m_state.compareAndSet(0, state) && state == 2) {
            m_state.compareAndSet(1, state);
        }
    }

    /**
     * Sends what was written since the last turn to the peer.
     */
    protected abstract void sendResponseNow() throws IOException;

    /**
     * True when close still has to send what was written.
     */
    public abstract boolean isSendResponseOnCloseState();

    @Override
    public void close() throws IOException {
        try {
            setState(3);
        } finally {
            m_is.close();
            m_os.close();
            super.close();
        }
    }
}
