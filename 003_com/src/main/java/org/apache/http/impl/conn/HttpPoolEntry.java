/*
 * Wraps a pooled client connection together with a RouteTracker, so that the route actually
 * established can be compared with the route it was planned for. Closing and closed-state checks
 * are delegated to the wrapped connection.
 */
package org.apache.http.impl.conn;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.RouteTracker;
import org.apache.http.pool.PoolEntry;

/**
 * Pool entry implementation
 * <p>
 * Only used internally
 */
class HttpPoolEntry extends PoolEntry<HttpRoute, OperatedClientConnection> {

    private final RouteTracker tracker;

    public HttpPoolEntry(final String id, final HttpRoute route, final OperatedClientConnection conn,
                         final long timeToLive, final TimeUnit tunit) {
        super(id, route, conn, timeToLive, tunit);
        // The tracker starts from the planned route, and the entry's effective route is whatever
        // the tracker later reports.
        this.tracker = new RouteTracker(route);
    }

    @Override
    public boolean isExpired(final long now) {
        boolean expired = super.isExpired(now);
        return expired;
    }

    RouteTracker getTracker() {
        return this.tracker;
    }

    HttpRoute getPlannedRoute() {
        return getRoute();
    }

    HttpRoute getEffectiveRoute() {
        return this.tracker.toRoute();
    }

    @Override
    public boolean isClosed() {
        OperatedClientConnection conn = getConnection();
        // An entry counts as closed whenever its connection is no longer open.
        return !conn.isOpen();
    }

    @Override
    public void close() {
        OperatedClientConnection conn = getConnection();
        // IOException is swallowed so that closing an entry never throws.
        try {
            conn.close();
        } catch (IOException ignore) {
        }
    }

}
