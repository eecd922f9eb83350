/*
 * Process-wide holder of the connectivity check and of the offline write queue. Synchronization
 * gives it a Context during setup. On each exchange, HttpConnection asks it whether the device is
 * offline, appends writes while offline, and drains the list from the head once online. The list
 * is handed out as is, so callers change it in place.
 */
package oracle.cloud.mobile.sync.internal.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.sync.SyncNetworkStatus;
import oracle.cloud.mobile.sync.net.HttpConnection;

/**
 * Tells whether the device is online, from the ConnectivityManager of the backend's Context, and
 * holds the writes queued while offline, in order. One per process.
 */
public class RestWorker {

    /**
     * Created when the class loads; every backend and connection shares this one instance.
     */
    private static final RestWorker worker = new RestWorker();

    private final List<HttpConnection> queue = new ArrayList<HttpConnection>();
    /**
     * Overwritten by each Synchronization that is set up. getNetworkStatus needs one to have been
     * set, since it uses the field directly.
     */
    private Context context;

    public static RestWorker getWorker() {
        return worker;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public SyncNetworkStatus getNetworkStatus() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline, and so does one that exists but is not connected.
        // The tests go offline by setting the active network to null.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected()
                ? SyncNetworkStatus.SyncOnline : SyncNetworkStatus.SyncOffline;
    }

    public boolean getIsOffline() {
        return getNetworkStatus() == SyncNetworkStatus.SyncOffline;
    }

    /**
     * The live list, not a copy; evictResource removes from it and the tests clear it between
     * runs.
     */
    public List<HttpConnection> getQueue() {
        return this.queue;
    }
}
