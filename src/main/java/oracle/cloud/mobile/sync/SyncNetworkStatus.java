/*
 * The two answers of RestWorker.getNetworkStatus: a connected active network, or none.
 */
package oracle.cloud.mobile.sync;

public enum SyncNetworkStatus {
    SyncOnline,
    SyncOffline
}
