package oracle.cloud.mobile.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.cloud.mobile.sync.Synchronization;
import oracle.cloud.mobile.sync.net.HttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * The Storage class is the entry point to the Storage Cloud service.
 *
 */
public final class Storage extends ServiceProxy {

    private String baseURL = null;
    private Synchronization mSynchronization = null;
    private static final String TAG = Storage.class.getSimpleName();

    /**
     * Use this method to create an instance of {@link StorageCollection}
     * for the given ID. This method creates the an empty
     * StorageCollection object on mobile backend but does
     * not create the collection on the Oracle Cloud's
     * Storage Cloud instance
     *
     * @param id for the collection to use.
     *
     * @throws ServiceProxyException
     *
     * @return The newly minted StorageCollection object associated
     * with the ID.
     */

    public StorageCollection getStorageCollection(String id) throws
            ServiceProxyException {
        // Null and empty ids are rejected before any URL is built or request sent.
        if (id == null || id.length() == 0) {
            throw new ServiceProxyException
                    ("ID for storage collection can not be null or empty");
        }
        StorageCollection sc = new StorageCollection(id, this);
        // baseURL is set in initConcreteConfig, which must have run first; its trailing slash is
        // already stripped, so only one slash precedes "mobile".
        String collectionURL = baseURL + "/mobile/platform/storage" + "/collections/" + encodeCollectionName(id);
        this.fetchSingleCollectionInfo(sc, collectionURL);
        return sc;
    }

    /**
     * Use this method to create an instance of {@link StorageCollection} for the given ID and userId.
     * This method creates the empty {@link StorageCollection} object on mobile backend but does
     * not create the collection on the Oracle Cloud's Storage Cloud instance.
     *
     * @param id for the collection to use.
     * @param userId for the user to assign the collection to.
     *
     * @throws ServiceProxyException
     *
     * @return The newly minted StorageCollection object associated
     * with the ID and userId.
     */
    public StorageCollection getStorageCollectionForUserId(String id, String userId)
            throws ServiceProxyException {
        if (id == null || id.length() == 0) {
            throw new ServiceProxyException
                    ("ID for storage collection can not be null or empty");
        }
        if (userId == null || userId.length() == 0) {
            throw new ServiceProxyException
                    ("User Id for user-isolated collection can not be null or empty");
        }

        // Reuses the single-id lookup, so the collection info is fetched before the user is
        // attached; both arguments are checked before any network call.
        StorageCollection sc = getStorageCollection(id);

        sc.setUserWithUserID(userId);

        return sc;
    }

    @Override
    protected IConfig initConcreteConfig() {
        StorageConfig storageConfig = new StorageConfig(getMobileBackend().getConfig());
        this.baseURL = getValidBaseUrl(storageConfig.getBaseConfig().getUrl());
        this.mSynchronization =
                (Synchronization) getMobileBackend()
                        .getServiceProxy(Synchronization.class);
        try {
            // IO and interrupt failures here are only printed; every path returns the same config,
            // so configuration still completes.
            this.mSynchronization.getConnection(this.baseURL);
        } catch (IOException ex) {
            ex.printStackTrace();
            return storageConfig;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return storageConfig;
        }
        return storageConfig;
    }

    String getBaseURL() {
        return baseURL;
    }

    private void fetchSingleCollectionInfo(StorageCollection sc, String scURL) throws
            ServiceProxyException {
        try {
            //Setting the connection properties
            HttpConnection httpConnection = this.mSynchronization.getConnection(scURL);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("X-Sync-Fetch-Policy", "from-service-if-online");
            httpConnection.setRequestProperty("X-Sync-Expiration-Policy", "expire-after");
            // The duration is in seconds: 86400 is 24 hours, paired with the expire-after policy
            // set above.
            httpConnection.setRequestProperty("X-Sync-Expire-After-Duration", "86400");
            httpConnection.setRequestProperty("X-Sync-Eviction-Policy", "evict-on-exipiry-at-startup");
            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, httpConnection.getURL());
                Logger.info(TAG, httpConnection.getRequestMethod());
                Logger.info(TAG, "X-Sync-Expiration-Policy : " + httpConnection.getRequestProperty("X-Sync-Expiration-Policy"));
                Logger.info(TAG, "X-Sync-Expire-After-Duration : " + httpConnection.getRequestProperty("X-Sync-Expire-After-Duration"));
                Logger.info(TAG, "X-Sync-Eviction-Policy : " + httpConnection.getRequestProperty("X-Sync-Eviction-Policy"));
                Logger.info(TAG, "X-Sync-Fetch-Policy : " + httpConnection.getRequestProperty("X-Sync-Fetch-Policy"));
            }

            int status = httpConnection.getResponseCode();
            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, "Response code " + status + " for url " + httpConnection.getURL());
            }
            InputStream inputStream = httpConnection.openInputStream();
            // Success needs both a 200 status and a body stream; a 200 without a stream is
            // reported as offline below, and any other status goes to the error-detail path.
            if (status == 200 && inputStream != null) {
                String jsonBody = this.getInputStreamContent(inputStream);
                if (Logger.isHTTPLogEnabled()) {
                    Logger.info(TAG, "Response body : " + jsonBody);
                }
                JSONObject jsonObject = new JSONObject(jsonBody);
                String description = "";
                // isNull is true for both a missing key and a JSON null, so either gives an empty
                // description.
                if (!jsonObject.isNull("description")) {
                    description = jsonObject.getString("description");
                }
                sc.setDescription(description);
                // eTag is required; a missing key throws JSONException, which surfaces as a
                // ServiceProxyException with status 0.
                String eTag = jsonObject.getString("eTag");
                sc.setETag(eTag);

                // A missing flag means not user-isolated; a present but non-boolean value throws
                // JSONException.
                if(!jsonObject.has("userIsolated")) {
                    sc.setUserIsolated(false);
                } else {
                    boolean isUserIsolated = jsonObject.getBoolean("userIsolated");
                    sc.setUserIsolated(isUserIsolated);
                }
                return;
            }
            String JSONErrorString = "The collection cannot be accessed because you are offline!";
            if (status == 200) {
                if (Logger.isHTTPLogEnabled()) {
                    Logger.info(TAG, "Response error : " + JSONErrorString);
                }
                throw new ServiceProxyException(JSONErrorString);
            }
            // The error text comes from the body's "detail" field; it is null when there is no body,
            // or it is not JSON or lacks that field.
            JSONErrorString = fetchErrorDetail(inputStream);
            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, "Response error : " + JSONErrorString);
            }
            throw (new ServiceProxyException(status, JSONErrorString, null));
        } catch (IOException ex) {
            // Transport, interrupt and parse failures all map to status 0, which no HTTP response
            // uses.
            throw (new ServiceProxyException(0, ex.getMessage(), ex.getCause()));
        } catch (InterruptedException ex) {
            throw (new ServiceProxyException(0, ex.getMessage(), ex.getCause()));
        } catch (JSONException ex) {
            throw (new ServiceProxyException(0, ex.getMessage(), ex.getCause()));
        }
    }

    /**
     * Reads to end of stream in 2048-byte chunks; on a read error whatever was read so far is
     * returned. toString decodes with the platform default charset.
     */
    private String getInputStreamContent(InputStream inputStream) {
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        byte[] buff = new byte[2048];
        int bytesRead;
        try {
            while ((bytesRead = inputStream.read(buff)) != -1) {
                responseStream.write(buff, 0, bytesRead);
            }
            responseStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseStream.toString();
    }

    /**
     * Null until initConcreteConfig has run.
     */
    Synchronization getSynchronization() {
        return this.mSynchronization;
    }

    private String getValidBaseUrl(String baseUrl) {
        // Removes at most one trailing slash: "base//" becomes "base/". baseUrl must not be null.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /**
     * Encodes for a path segment: "a b/c" becomes "a%20b%2Fc", so a slash in the name stays
     * inside one path segment.
     */
    private String encodeCollectionName(String collectionName) {
        String encodedName = "";
        try {
            encodedName = URLEncoder.encode(collectionName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedName;
    }

    private String fetchErrorDetail(InputStream stream) {
        if (stream == null) {
            return null;
        }
        String jsonBody = this.getInputStreamContent(stream);
        try {
            JSONObject jsonObject = new JSONObject(jsonBody);
            return jsonObject.getString("detail");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    boolean isNetworkAvailable() {
        Context context = getMobileBackend().getContext();
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
