/*
 * Pools client connections keyed by HttpRoute, using the generic pool's per-route and total
 * limits. Each new pooled connection is wrapped in an HttpPoolEntry that gets a numeric string id
 * and the pool's time-to-live. Raw connection objects come from the nested factory.
 */
package org.apache.http.impl.conn;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.pool.AbstractConnPool;
import org.apache.http.pool.ConnFactory;

/**
 * Connection pool implementation
 * <p>
 * Only used internally
 */
class HttpConnPool extends AbstractConnPool<HttpRoute, OperatedClientConnection, HttpPoolEntry> {

    /**
     * Static, so ids come from one sequence shared by every pool instance and never repeat while
     * the counter does not wrap.
     */
    private static AtomicLong COUNTER = new AtomicLong();

    private final long timeToLive;
    private final TimeUnit tunit;

    public HttpConnPool(
            final int defaultMaxPerRoute,
            final int maxTotal,
            long timeToLive,
            TimeUnit tunit) {
        super(new InternalConnFactory(), defaultMaxPerRoute, maxTotal);
        this.timeToLive = timeToLive;
        this.tunit = tunit;
    }

    @Override
    protected HttpPoolEntry createEntry(final HttpRoute route, final OperatedClientConnection conn) {
        // The ids start at "0" and increase by one for each entry created.
        String id = Long.toString(COUNTER.getAndIncrement());
        return new HttpPoolEntry(id, route, conn, this.timeToLive, this.tunit);
    }

    static class InternalConnFactory
            implements ConnFactory<HttpRoute, OperatedClientConnection> {

        @Override
        public OperatedClientConnection create(final HttpRoute route) throws IOException {
            // The route is ignored, and a new connection object is returned for every request.
            return new DefaultClientConnection();
        }

    }

}
