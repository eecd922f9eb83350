/*
 * Collects a request's method, properties and body; on the first getResponseCode, exchange decides
 * where the answer comes from. Every exchange made while online first sends all queued offline
 * writes, oldest first, so queued changes reach the service before the new request. Reads may be
 * answered by a cached connection. Writes carry the cached ETag as If-Match and may be queued with
 * a made-up success code. The cache map belongs to the Synchronization that made the connection,
 * while the queue is shared by the whole process.
 */
package oracle.cloud.mobile.sync.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.cloud.mobile.sync.internal.rest.RestWorker;

/**
 * One request through the sync layer. Nothing is sent before {@link #getResponseCode()}, which
 * answers once, by the X-Sync-* request properties: from the cache, by queueing a write while
 * offline, or from the service.
 */
public class HttpConnection {

    private final String url;
    private final Map<String, HttpConnection> cache;
    /**
     * Case-insensitive, so If-Match and if-match name one property; headerFields is built the same
     * way, so getHeaderField("ETag") also finds an Etag header.
     */
    private final Map<String, String> requestProperties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> headerFields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    /**
     * Taken at construction, not when the answer arrives; isFresh measures a cached entry's age
     * from this moment.
     */
    private final long createdAt = System.currentTimeMillis();
    private String requestMethod = "GET";
    /**
     * -1 means not yet exchanged. getResponseCode runs exchange only while it is below zero, so
     * the request goes out at most once through that path, though a queued write is sent again
     * later by the drain.
     */
    private int responseCode = -1;
    /**
     * Null until answered; it stays null only for an offline read that has no fresh cached copy.
     */
    private byte[] body;

    public HttpConnection(String url, Map<String, HttpConnection> cache) {
        this.url = url;
        this.cache = cache;
    }

    public String getURL() {
        return this.url;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getRequestMethod() {
        return this.requestMethod;
    }

    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    public String getRequestProperty(String key) {
        return requestProperties.get(key);
    }

    /**
     * The request body, sent with the request.
     */
    public OutputStream openOutputStream() {
        return this.outputStream;
    }

    public int getResponseCode() throws IOException {
        if (responseCode < 0) {
            exchange();
        }
        return this.responseCode;
    }

    /**
     * The answer's body, an error's too; null when offline with nothing cached to answer.
     */
    public InputStream openInputStream() {
        return body == null ? null : new ByteArrayInputStream(body);
    }

    public String getHeaderField(String name) {
        return headerFields.get(name);
    }

    private void exchange() throws IOException {
        RestWorker worker = RestWorker.getWorker();
        List<HttpConnection> queue = worker.getQueue();
        boolean offline = worker.getIsOffline();
        // Online again: the queued writes go first, in order, and each leaves the cache.
        while (!offline && !queue.isEmpty()) {
            // The queued connection is sent before it is taken off the list, so an IOException
            // from send leaves it at the head for the next exchange. An error status does not
            // throw, so a write the service refuses, such as with a 412, is removed all the same.
            queue.get(0).send();
            HttpConnection sent = queue.remove(0);
            // Each sent write drops its URL from the cache of the connection that queued it. This
            // also removes an offline PUT's copy, so later reads go to the service.
            sent.cache.remove(sent.url);
        }
        HttpConnection cached = cache.get(url);
        if (requestMethod.equals("GET")) {
            String fetchPolicy = getRequestProperty("X-Sync-Fetch-Policy");
            // from-service always goes to the service, and online so does anything but from-cache.
            // Offline with no policy, or at any time with from-cache, a fresh cached copy is
            // served. With nothing fresh, offline gives 200 and a null body, while online with
            // from-cache falls through to the service.
            boolean fromService = "from-service".equals(fetchPolicy)
                    || !offline && !"from-cache".equals(fetchPolicy);
            if (!fromService && isFresh(cached)) {
                // Shares the cached body array and copies its headers, ETag included, so the
                // answer matches the cached one.
                responseCode = cached.responseCode;
                headerFields.putAll(cached.headerFields);
                body = cached.body;
            } else if (offline && !fromService) {
                // A 200 with no body; openInputStream then returns null, which is the only way to
                // tell this case from a real answer.
                responseCode = 200;
            } else {
                send();
                // Only a 200 is cached, and this connection itself becomes the entry, replacing
                // any older one for the URL; X-Sync-Dont-Cache set to true skips caching.
                if (responseCode == 200 && !"true".equals(getRequestProperty("X-Sync-Dont-Cache"))) {
                    cache.put(url, this);
                }
            }
            return;
        }
        // A write to a URL that was read earlier sends the cached ETag as If-Match, so the service
        // can refuse a change made against a stale copy, as the tests' 412 shows. The offline copy
        // of a PUT holds no ETag, so a write made after it sends none.
        if (cached != null && cached.getHeaderField("ETag") != null) {
            setRequestProperty("If-Match", cached.getHeaderField("ETag"));
        }
        // Sent at once unless offline with queue-if-offline; offline without that policy, the send
        // is still attempted.
        if (!offline || !"queue-if-offline".equals(getRequestProperty("X-Sync-Update-Policy"))) {
            send();
            return;
        }
        queue.add(this);
        body = new byte[0];
        // Made-up answer for the queued write, with an empty body: 201 for POST, 200 for PUT, and
        // 204 for anything else, such as DELETE.
        responseCode = requestMethod.equals("POST") ? 201 : requestMethod.equals("PUT") ? 200 : 204;
        // The old cached copy no longer matches, so it is dropped; only a PUT puts something back.
        cache.remove(url);
        if (requestMethod.equals("PUT")) {
            // The new payload stands in the cache until the write is sent.
            HttpConnection offlineCopy = new HttpConnection(url, cache);
            offlineCopy.responseCode = 200;
            offlineCopy.body = outputStream.toByteArray();
            // Only the content type and the name are carried over. A missing request property
            // stores a null header, which getHeaderField then returns as null.
            offlineCopy.headerFields.put("Content-Type", getRequestProperty("Content-Type"));
            offlineCopy.headerFields.put("Oracle-Mobile-Name", getRequestProperty("Oracle-Mobile-Name"));
            cache.put(url, offlineCopy);
        }
    }

    /**
     * With the expire-after policy, an entry older than the duration in seconds is not served.
     */
    private boolean isFresh(HttpConnection cached) {
        // Without expire-after, any cached entry is fresh. With it, the duration is in seconds:
        // for 30, an entry 31000 ms old fails because 31000 > 30000, while one 30000 ms old
        // passes.
        return cached != null && (!"expire-after".equals(getRequestProperty("X-Sync-Expiration-Policy"))
                || System.currentTimeMillis() - cached.createdAt
                <= 1000 * Long.parseLong(getRequestProperty("X-Sync-Expire-After-Duration")));
    }

    private void send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(requestMethod);
        for (Map.Entry<String, String> property : requestProperties.entrySet()) {
            // Properties stored with a null value are not sent.
            if (property.getValue() != null) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        // Output is switched on only when there is a body, so a bodiless GET or DELETE goes out
        // without one.
        if (outputStream.size() > 0) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(outputStream.toByteArray());
        }
        responseCode = connection.getResponseCode();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null) {
                // Skips the status line, whose key is null, and keeps only the first value of a
                // repeated header.
                headerFields.put(field.getKey(), field.getValue().get(0));
            }
        }
        // Statuses of 400 and up read the error stream, so the service's error detail stays
        // available through openInputStream; a null stream gives an empty body.
        InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        body = stream == null ? new byte[0] : stream.readAllBytes();
    }
}
