/*
 * Service proxy that builds every HttpConnection and owns the cache they share, so two connections
 * to one URL see the same cached answer. Its setup hands the backend's Context to the process-wide
 * RestWorker, which every connection then asks whether the device is online. Eviction clears both
 * the cached answer and any queued offline writes for a URL.
 */
package oracle.cloud.mobile.sync;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.net.HttpConnection;

/**
 * The sync layer of a backend: every request goes through a connection from here, which answers
 * reads from this in-memory cache, keyed by URL, when its policy says so.
 */
public class Synchronization extends ServiceProxy {

    /**
     * Holds whole connections, not bodies: a successful read stores itself here, and an offline
     * PUT stores a copy carrying the new payload.
     */
    private final Map<String, HttpConnection> cache = new HashMap<String, HttpConnection>();

    @Override
    protected IConfig initConcreteConfig() {
        // Must run before any connection asks for the network status, which reads this Context;
        // the backend set up last replaces any earlier one.
        RestWorker.getWorker().setContext(getMobileBackend().getContext());
        return getMobileBackend().getConfig();
    }

    /**
     * Returns a connection to the URL; nothing is sent before its response code is asked for.
     */
    public HttpConnection getConnection(String url) throws IOException, InterruptedException {
        return new HttpConnection(url, cache);
    }

    /**
     * Drops the cached copy of the URL and any write to it queued while offline.
     */
    public void evictResource(String url) {
        cache.remove(url);
        // Matches URLs exactly, and the queue is process-wide, so a queued write to this URL made
        // through another backend is removed too.
        RestWorker.getWorker().getQueue().removeIf(queued -> queued.getURL().equals(url));
    }
}
