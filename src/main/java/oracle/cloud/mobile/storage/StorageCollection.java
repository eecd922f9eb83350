/*
 * Wraps one storage collection on the service, turning object lookups, listings, uploads and
 * deletions into HTTP requests made through the owning Storage's synchronization connections. Each
 * public operation builds an object URL or object-list URL from the Storage base URL, the encoded
 * collection ID and, in user-isolated mode, a user query parameter. It then sets sync-policy
 * headers that choose between the local cache and the service. A listing fetches a page of object
 * URIs and then issues one GET per object to fill in its properties and payload. Successful writes
 * and 404 responses evict the affected URL from the sync cache.
 */
package oracle.cloud.mobile.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.SyncNetworkStatus;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.net.HttpConnection;
import oracle.cloud.mobile.utils.ModuleList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The collection of {@link StorageObject} available in a container.
 */
public class StorageCollection {

    private final static String TAG = StorageCollection.class.getSimpleName();

    /**
     * Largest limit sent in one list request; get(offset, limit, allObjects) splits a bigger limit
     * into consecutive requests of at most this many objects.
     */
    private final int PAGE_SIZE = 100;

    /**
     * The collection's ID.
     */
    private String collectionID;
    /**
     * The collection's description.
     */
    private String description;
    /**
     * The entity tag (ETag) of the collection.
     */
    private String eTag;
    /**
     * The <code>Storage</code> that owns the collection.
     */
    private Storage storage;
    /**
     * The user ID for whom the collection was created when the collection is in user isolation mode.
     */
    private String userID;
    /**
     * Indicates if the collection mode is user isolation or not, true if the collection was created in user isolation mode, and false otherwise.
     */
    private boolean isUserIsolated = false;

    /**
     * Package-private, so only code in this package creates collections. Description, ETag, user
     * ID and the isolation flag start unset and are filled through the package setters further
     * down.
     */
    StorageCollection(String ID, Storage storage) {
        this.collectionID = ID;
        this.storage = storage;
    }

    /**
     * Returns the collection's ID.
     */
    public String getID() {
        return this.collectionID;
    }

    /**
     * Returns the collection's description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the entity tag (ETag) of the collection.
     */
    public String getETag() {
        return this.eTag;
    }

    /**
     * Queries if an object is in the cloud storage collection or not
     *
     * @param objectID The ID of the Storage Object
     * @return Boolean Return true if the object is in the collection
     * @throws ServiceProxyException
     */
    public boolean contains(String objectID) throws ServiceProxyException {
        // An empty ID is rejected up front, because it would produce a URL ending in "/objects/"
        // that names the list rather than an object.
        if (objectID == null || objectID.length() == 0) {
            throw new ServiceProxyException("Id for storage object can not be null or empty");
        }

        boolean contains = false;
        // In user-isolated mode with a known user ID this URL carries "?user=<id>", so the
        // presence check is made for that user's copy.
        String objectURL = generateUrlForObject(this.collectionID, objectID);
        try {
            HttpConnection connection = storage.getSynchronization().getConnection(objectURL);
            connection.setRequestMethod("GET");
            // Asks for the from-service fetch policy, unlike the from-service-if-online policy
            // that the read methods use.
            connection.setRequestProperty("X-Sync-Fetch-Policy", "from-service");

            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, connection.getURL());
                Logger.info(TAG, connection.getRequestMethod());
                connection.setRequestProperty("X-Sync-Fetch-Policy", "from-service");
            }

            int responseCode = connection.getResponseCode();
            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, "Response code " + responseCode + " for url " + connection.getURL());
            }
            // Only 200 and 204 count as present. A 404 also evicts any cached copy of the object.
            // Any other code, for example 500, returns false without throwing.
            if (responseCode == 200 || responseCode == 204) {
                contains = true;
            } else if (responseCode == 404) {
                evictItemFromCache(objectURL);
            }
        } catch (Exception ex) {
            // Any failure, including the checked IOException, is rethrown with code 0, the
            // original message and the original exception's cause (not the exception itself).
            throw new ServiceProxyException(0,
                    ex.getMessage(), ex.getCause());
        }

        return contains;
    }

    /**
     * Retrieves a page worth of StorageObject(s) within the current collection.
     *
     * @param offset    the position of the first object to retrieve (zero-based)
     * @param limit     the maximum number of objects to retrieve, cannot be negative
     * @param allObjects Whether to retrieve objects that are created by all users in a user isolated collection
     * @return List<StorageObject> The object in the requested page
     * @throws ServiceProxyException
     */
    public List<StorageObject> get(int offset, int limit, boolean allObjects) throws ServiceProxyException {
        // A limit of 0 passes this check and returns an empty list without any request.
        if (offset < 0 || limit < 0) {
            throw new ServiceProxyException("Either the offset or limit is invalid");
        }
        List<StorageObject> objectList = new ArrayList<StorageObject>();
        String objectListURL = generateUrlForObjectArray(this.collectionID, allObjects);
        int currOffset = offset;
        int currLimit = limit;
        // Example: offset 30, limit 250 sends pages (30,100), (130,100) and (230,50). currLimit
        // goes 250, 150, 50, then -50 and the loop stops. The parameter limit is reused as the
        // size of the current page.
        while (currLimit > 0) {
            limit = Math.min(currLimit, PAGE_SIZE);
            currLimit -= PAGE_SIZE;
            fetchSinglePage(objectList, objectListURL, currOffset, limit);
            // The offset moves on by a full PAGE_SIZE even after a short last page, which is
            // harmless because the loop ends there.
            currOffset += PAGE_SIZE;
        }

        return objectList;
    }

    /**
     * Retrieves a StorageObject(s) with a specified ID within the current collection.
     *
     * @param objectID The ID of the object
     * @return StorageObject The matched object
     * @throws ServiceProxyException
     */
    public StorageObject get(String objectID) throws ServiceProxyException {
        if (objectID == null || objectID.length() == 0) {
            throw new ServiceProxyException("Id for storage object can not be null or empty");
        }
        // The new object holds only its ID. fetchSingleObjectInfo either fills in its properties
        // and payload or throws, so a returned object has always been loaded.
        StorageObject object = new StorageObject(objectID);
        String objectURL = generateUrlForObject(this.collectionID, objectID);
        fetchSingleObjectInfo(object, objectURL);
        return object;
    }

    /**
     * Posts a new StorageObject to the current collection.
     *
     * @param object The object to be posted
     * @return StorageObject The object posted
     * @throws ServiceProxyException
     */
    public StorageObject post(StorageObject object) throws ServiceProxyException {
        if (object == null) {
            throw new ServiceProxyException("The storage object to be uploaded can not be null");
        }

        // Uses the list URL without the allObjects flag, so in isolated mode a post goes under
        // "?user=<userID>" when a user ID is set. writeObject clears the object's ID, and the
        // service-assigned ID is read back afterwards.
        String URL = generateUrlForObjectArray(this.collectionID);
        return writeObject(URL, "POST", object);
    }

    /**
     * Puts a StorageObject to the current collection, if the StorageObject already existed in the collection, it would be updated by this call, and if not, it would be a newly added object in the collection.
     *
     * @param object The StorageObject to be put
     * @return StorageObject The object put
     * @throws ServiceProxyException
     */
    public StorageObject put(StorageObject object) throws ServiceProxyException {
        if (object == null) {
            throw new ServiceProxyException("The storage object to be uploaded can not be null");
        }
        // PUT addresses the object by its own URL, so the ID must be present before any request is
        // built.
        if (object.getID() == null || object.getID().length() == 0) {
            throw new ServiceProxyException("Id for the storage object to be put can not be null or empty");
        }
        String objectURL = generateUrlForObject(this.collectionID, object.getID());
        return writeObject(objectURL, "PUT", object);
    }

    /**
     * Removes a StorageObject within the current collection.
     *
     * @param objectID The ID of the object to be removed
     * @return boolean If the object is removed successfully
     * @throws ServiceProxyException
     */
    public boolean remove(String objectID) throws ServiceProxyException {
        if (objectID == null || objectID.length() == 0) {
            throw new ServiceProxyException("Id for the storage object to be removed can not be null or empty");
        }

        String URL = generateUrlForObject(collectionID, objectID);

        try {
            HttpConnection cn = storage.getSynchronization().getConnection(URL);

            cn.setRequestMethod("DELETE");
            // Requests that the delete be queued when offline, with server-wins conflict
            // resolution.
            cn.setRequestProperty("X-Sync-Update-Policy", "queue-if-offline");
            cn.setRequestProperty("X-Sync-Conflict-Resolution-Policy", "server-wins");

            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, cn.getURL());
                Logger.info(TAG, cn.getRequestMethod());
                Logger.info(TAG, "Oracle-Mobile-SYNC-AGENT : " + "true");
                Logger.info(TAG, "X-Sync-Update-Policy : " + cn.getRequestProperty("X-Sync-Update-Policy"));
                Logger.info(TAG, "X-Sync-Conflict-Resolution-Policy : " + cn.getRequestProperty("X-Sync-Conflict-Resolution-Policy"));
            }

            int responseCode = cn.getResponseCode();
            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, "Response code " + responseCode + " for url " + cn.getURL());
            }
            // Every code of 300 or above fails. A 412 gets a fixed explanatory message; any other
            // code takes its message from the "detail" field of the error body, which may be null.
            if (responseCode >= 300) {
                if (responseCode == 412) {
                    String detailError = "The object is updated by someone else in the Storage Service, please do a fetch again before the Delete operation.";
                    if (Logger.isHTTPLogEnabled()) {
                        Logger.info(TAG, "Response error : " + detailError);
                    }
                    throw new ServiceProxyException(412, detailError, null);

                } else {
                    String detailError = fetchErrorDetail(cn.openInputStream());
                    if (Logger.isHTTPLogEnabled()) {
                        Logger.info(TAG, "Response error : " + detailError);
                    }
                    throw new ServiceProxyException(responseCode, detailError, null);
                }
            } else {
                Logger.debug(TAG, "Delete Succeed!");
            }

        } catch (InterruptedException ex) {
            throw new ServiceProxyException(ex.getLocalizedMessage());
        } catch (IOException ex) {
            throw new ServiceProxyException(ex.getLocalizedMessage());
        }
        // Reached only when no exception was thrown, so this method never returns false.
        return true;

    }

    /**
     * Removes the {@link StorageObject} within the current collection.
     *
     * @param object The StorageObject to be removed.
     * @return boolean true if the removal succeeded; a failure throws instead
     * @throws ServiceProxyException
     */
    public boolean remove(StorageObject object) throws ServiceProxyException {
        // A null object fails with NullPointerException before any request. An object without an
        // ID is rejected by remove(String).
        return remove(object.getID());
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setETag(String eTag) {
        this.eTag = eTag;
    }

    /**
     * The user ID only reaches URLs when isUserIsolated is also true; see the URL builders below.
     */
    void setUserWithUserID(String userID) {
        this.userID = userID;
    }

    void setUserIsolated(boolean isUserIsolated) {
        this.isUserIsolated = isUserIsolated;
    }

    private String generateUrlForObject(String collectionID, String id) {
        String resUrl = this.storage.getBaseURL() + "/mobile/platform/storage" +
                "/collections/" + this.encodeName(collectionID) + "/objects/" + this.encodeName(id);
        if (isUserIsolated && userID != null) {
            resUrl = resUrl + "?user=" + userID;
        }
        return resUrl;
    }

    /**
     * Used for POST, where the object has no ID yet. It applies the same user parameter rule as
     * the single-object URL.
     */
    private String generateUrlForObjectArray(String collectionID) {
        String resUrl = this.storage.getBaseURL() + "/mobile/platform/storage" +
                "/collections/" + this.encodeName(collectionID) + "/objects";
        if (isUserIsolated && userID != null) {
            resUrl = resUrl + "?user=" + userID;
        }
        return resUrl;
    }

    /**
     * Used for listing. In isolated mode, allObjects adds "?user=*" and takes precedence over the
     * stored user ID. Outside isolated mode both the flag and the user ID are ignored, and the URL
     * has no query.
     */
    private String generateUrlForObjectArray(String collectionID, boolean allObjects) {
        String resUrl = this.storage.getBaseURL() + "/mobile/platform/storage" +
                "/collections/" + this.encodeName(collectionID) + "/objects";
        if (isUserIsolated && allObjects) {
            resUrl = resUrl + "?user=*";
        } else if (isUserIsolated && userID != null) {
            resUrl = resUrl + "?user=" + userID;
        }
        return resUrl;
    }

    /**
     * Reads the whole stream in 1024-byte chunks until read returns -1. On IOException it returns
     * whatever was read so far. The String is built with the platform default charset.
     */
    private String getInputStreamContent(InputStream inputStream) {
        OutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Loads one object's metadata and payload with a cache-aware GET. It is shared by get(String)
     * and by every object of a list page.
     */
    private void fetchSingleObjectInfo(StorageObject object, String objectURL)
            throws ServiceProxyException {

        try {
            HttpConnection cn = storage.getSynchronization().getConnection(objectURL);
            cn.setRequestMethod("GET");
            cn.setRequestProperty("X-Sync-Fetch-Policy", "from-service-if-online");
            cn.setRequestProperty("Oracle-Mobile-SYNC-AGENT", "true");
            cn.setRequestProperty("X-Sync-Expiration-Policy", "expire-after");
            // 86400 seconds is 24 hours of cache lifetime for the fetched object.
            cn.setRequestProperty("X-Sync-Expire-After-Duration", "86400");
            cn.setRequestProperty("X-Sync-Eviction-Policy", "evict-on-exipiry-at-startup");
            cn.setRequestProperty("X-Sync-Conflict-Resolution-Policy", "server-wins");
            cn.setRequestProperty(ModuleList.getKey(),
                    ModuleList.getTrackHeaderValue(Storage.class.getSimpleName()));
            // In isolated mode, a URL without a user parameter is marked not to be cached. That
            // happens when no user ID was set, or when a URI from a list response lacks one.
            if (isUserIsolated) {
                if (!objectURL.contains("?user=")) {
                    cn.setRequestProperty("X-Sync-Dont-Cache", "true");
                }
            }

            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, cn.getURL());
                Logger.info(TAG, cn.getRequestMethod());
                Logger.info(TAG, "Oracle-Mobile-SYNC-AGENT : " + "true");
                Logger.info(TAG, "X-Sync-Expiration-Policy : " + cn.getRequestProperty("X-Sync-Expiration-Policy"));
                Logger.info(TAG, "X-Sync-Expire-After-Duration : " + cn.getRequestProperty("X-Sync-Expire-After-Duration"));
                Logger.info(TAG, "X-Sync-Eviction-Policy : " + cn.getRequestProperty("X-Sync-Eviction-Policy"));
                Logger.info(TAG, "X-Sync-Conflict-Resolution-Policy : " + cn.getRequestProperty("X-Sync-Conflict-Resolution-Policy"));
                Logger.info(TAG, "X-Sync-Fetch-Policy : " + cn.getRequestProperty("X-Sync-Fetch-Policy"));
                Logger.info(TAG, "X-Sync-Dont-Cache : " + cn.getRequestProperty("X-Sync-Dont-Cache"));
            }

            int responseCode = cn.getResponseCode();

            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, "Response code " + responseCode + " for url " + cn.getURL());
            }

            // The stream is opened before the code is examined, so the same stream serves as the
            // payload on success or the error body on failure.
            InputStream inputStream = cn.openInputStream();

            // On success, properties come from the response headers through updateProperties(cn).
            // The stream itself is handed to the object as its payload rather than read here.
            if (responseCode == 200 && inputStream != null) {
                object.updateProperties(cn);

                if (Logger.isHTTPLogEnabled()) {
                    Logger.info(TAG, "Display name : " + object.getDisplayName());
                    Logger.info(TAG, "Content-Type : " + object.getContentType());
                    Logger.info(TAG, "Oracle-Mobile-Created-By : " + object.getCreatedBy());
                    Logger.info(TAG, "Oracle-Mobile-Created-On : " + object.getCreatedOn());
                    Logger.info(TAG, "Oracle-Mobile-Modified-By : " + object.getModifiedBy());
                    Logger.info(TAG, "Oracle-Mobile-Modified-On : " + object.getModifiedOn());
                    Logger.info(TAG, "Oracle-Mobile-Canonical-Link : " + object.getCanonicalLink());
                    Logger.info(TAG, "ETag : " + object.getETag());
                }

                object.setPayload(inputStream);
            } else {
                // A 200 with no body stream is reported as offline, with no HTTP code attached to
                // the exception.
                if (responseCode == 200) {
                    String detailError = "The object cannot be accessed because you are offline!";
                    if (Logger.isHTTPLogEnabled()) {
                        Logger.info(TAG, "Response error : " + detailError);
                    }
                    throw new ServiceProxyException("The object cannot be accessed because you are offline!");
                } else {
                    // A 404 removes any cached copy so a later cache read does not return the
                    // deleted object.
                    if (responseCode == 404) {
                        evictItemFromCache(objectURL);
                    }
                    String detailError = fetchErrorDetail(inputStream);
                    if (Logger.isHTTPLogEnabled()) {
                        Logger.info(TAG, "Response error : " + detailError);
                    }
                    throw new ServiceProxyException(responseCode, detailError, null);

                }

            }

        } catch (IOException ex) {
            // Only I/O and interruption failures are wrapped, with code 0. The
            // ServiceProxyExceptions thrown above pass through with their own codes.
            throw new ServiceProxyException(0,
                    ex.getLocalizedMessage(), ex.getCause());
        } catch (InterruptedException ex) {
            throw new ServiceProxyException(0,
                    ex.getLocalizedMessage(), ex.getCause());
        }
    }

    /**
     * Reloads an object from cache or service depending on network status
     *
     * @param object
     */
    public void reloadObject(StorageObject object) throws ServiceProxyException {
        // Both flags false: cached updates are kept and the fetch policy is from-cache.
        this.reloadObject(false, false, object);
    }

    /**
     * Reloads an object from cache or service depending on network status
     *
     * @param reloadFromService   A boolean for controlling whether to refresh the object from the Storage Service when the network is reachable
     * @param discardOfflineUpdates A boolean for controlling whether to discard the offline updates
     * @param object             The StorageObject to be reloaded
     * @throws ServiceProxyException
     */
    public void reloadObject(boolean discardOfflineUpdates, boolean reloadFromService, StorageObject object)
            throws ServiceProxyException {
        try {
            // A null object or one without an ID returns without any request, and the caller's
            // object is left unchanged.
            if (object == null || object.getID() == null) {
                object = new StorageObject(null);
                return;
            } else {
                String objectURL = generateUrlForObject(this.collectionID, object.getID());
                // Evicts the cached entry for this URL before the GET is built, so the fetch
                // cannot return that entry.
                if (discardOfflineUpdates) {
                    evictItemFromCache(objectURL);
                }
                HttpConnection cn = storage.getSynchronization().getConnection(objectURL);
                cn.setRequestMethod("GET");
                cn.setRequestProperty("Oracle-Mobile-SYNC-AGENT", "true");
                cn.setRequestProperty("X-Sync-Expiration-Policy", "expire-after");
                cn.setRequestProperty("X-Sync-Expire-After-Duration", "86400");
                cn.setRequestProperty("X-Sync-Eviction-Policy", "evict-on-exipiry-at-startup");
                cn.setRequestProperty("X-Sync-Conflict-Resolution-Policy", "server-wins");
                cn.setRequestProperty(ModuleList.getKey(),
                        ModuleList.getTrackHeaderValue(Storage.class.getSimpleName()));
                // From-service-if-online when a service refresh is requested; otherwise the object
                // is read from the cache.
                if (reloadFromService) {
                    cn.setRequestProperty("X-Sync-Fetch-Policy", "from-service-if-online");
                } else {

                    cn.setRequestProperty("X-Sync-Fetch-Policy", "from-cache");
                }

                // Same no-cache rule for isolated collections as in fetchSingleObjectInfo.
                if (isUserIsolated) {
                    if (!objectURL.contains("?user=")) {
                        cn.setRequestProperty("X-Sync-Dont-Cache", "true");
                    }
                }

                if (Logger.isHTTPLogEnabled()) {
                    Logger.info(TAG, cn.getURL());
                    Logger.info(TAG, cn.getRequestMethod());
                    Logger.info(TAG, "Oracle-Mobile-SYNC-AGENT : " + "true");
                    Logger.info(TAG, "X-Sync-Expiration-Policy : " + cn.getRequestProperty("X-Sync-Expiration-Policy"));
                    Logger.info(TAG, "X-Sync-Expire-After-Duration : " + cn.getRequestProperty("X-Sync-Expire-After-Duration"));
                    Logger.info(TAG, "X-Sync-Eviction-Policy : " + cn.getRequestProperty("X-Sync-Eviction-Policy"));
                    Logger.info(TAG, "X-Sync-Conflict-Resolution-Policy : " + cn.getRequestProperty("X-Sync-Conflict-Resolution-Policy"));
                    Logger.info(TAG, "X-Sync-Fetch-Policy : " + cn.getRequestProperty("X-Sync-Fetch-Policy"));
                    Logger.info(TAG, "X-Sync-Dont-Cache : " + cn.getRequestProperty("X-Sync-Dont-Cache"));
                }

                int responseCode = cn.getResponseCode();

                if (Logger.isHTTPLogEnabled()) {
                    Logger.info(TAG, "Response code " + responseCode + " for url " + cn.getURL());
                }

                InputStream inputStream = cn.openInputStream();

                // The success and failure handling from here on matches fetchSingleObjectInfo:
                // headers fill the properties, a 200 without a stream means offline, and a 404
                // evicts.
                if (responseCode == 200 && inputStream != null) {
                    object.updateProperties(cn);

                    if (Logger.isHTTPLogEnabled()) {
                        Logger.info(TAG, "Display name : " + object.getDisplayName());
                        Logger.info(TAG, "Content-Type : " + object.getContentType());
                        Logger.info(TAG, "Oracle-Mobile-Created-By : " + object.getCreatedBy());
                        Logger.info(TAG, "Oracle-Mobile-Created-On : " + object.getCreatedOn());
                        Logger.info(TAG, "Oracle-Mobile-Modified-By : " + object.getModifiedBy());
                        Logger.info(TAG, "Oracle-Mobile-Modified-On : " + object.getModifiedOn());
                        Logger.info(TAG, "Oracle-Mobile-Canonical-Link : " + object.getCanonicalLink());
                        Logger.info(TAG, "ETag : " + object.getETag());
                    }

                    object.setPayload(inputStream);
                    if (Logger.isHTTPLogEnabled()) {
                        Logger.info(TAG, "Payload : " + getInputStreamContent(inputStream));
                    }
                } else {
                    if (responseCode == 200) {
                        String detailError = "The object cannot be accessed because you are offline!";
                        if (Logger.isHTTPLogEnabled()) {
                            Logger.info(TAG, "Response error : " + detailError);
                        }
                        throw new ServiceProxyException("The object cannot be accessed because you are offline!");
                    } else {
                        if (responseCode == 404) {
                            evictItemFromCache(objectURL);
                        }
                        String detailError = fetchErrorDetail(inputStream);
                        if (Logger.isHTTPLogEnabled()) {
                            Logger.info(TAG, "Response error : " + detailError);
                        }
                        throw new ServiceProxyException(responseCode, detailError, null);

                    }
                }
            }

        } catch (IOException ex) {
            // I/O and interruption failures are wrapped with code 0. The ServiceProxyExceptions
            // thrown above are not caught here.
            throw new ServiceProxyException(0,
                    ex.getLocalizedMessage(), ex.getCause());
        } catch (InterruptedException ex) {
            throw new ServiceProxyException(0,
                    ex.getLocalizedMessage(), ex.getCause());
        }

    }

    /**
     * Shared by post and put. It sends the payload bytes with the object's display name and
     * content type, then updates the same object from the response and returns it.
     */
    private StorageObject writeObject(String objectURL, String httpMethod, StorageObject object)
            throws ServiceProxyException {

        try {
            if (httpMethod.equals("POST")) {
                // Clearing the ID on POST lets the check after a successful response take the new
                // ID from the Location header.
                object.setID(null);
            }

            byte[] payLoad = object.getPayloadBytes();
            HttpConnection cn = storage.getSynchronization().getConnection(objectURL);

            cn.setRequestMethod(httpMethod);
            // Requests that the write be queued when offline.
            cn.setRequestProperty("X-Sync-Update-Policy", "queue-if-offline");
            cn.setRequestProperty(ModuleList.getKey(),
                    ModuleList.getTrackHeaderValue(Storage.class.getSimpleName()));
            if (object.getDisplayName() != null) {
                // The display name is URL-encoded as UTF-8 so that non-ASCII text fits in a
                // header. Unlike encodeName, URLEncoder here turns spaces into "+".
                String encodedDisplayName = URLEncoder.encode(object.getDisplayName(), "UTF-8");
                cn.setRequestProperty("Oracle-Mobile-Name", encodedDisplayName);
            }
            cn.setRequestProperty("Content-Type", object.getContentType());

            // An explicit Content-Length is sent only when the worker reports a status other than
            // SyncOnline.
            if (RestWorker.getWorker().getNetworkStatus() != SyncNetworkStatus.SyncOnline) {
                cn.setRequestProperty("Content-Length", Integer.toString(payLoad.length));
            }

            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, cn.getURL());
                Logger.info(TAG, cn.getRequestMethod());
                Logger.info(TAG, "X-Sync-Update-Policy : " + cn.getRequestProperty("X-Sync-Update-Policy"));
                Logger.info(TAG, "Oracle-Mobile-Name : " + cn.getRequestProperty("Oracle-Mobile-Name"));
                Logger.info(TAG, "Content-Type : " + cn.getRequestProperty("Content-Type"));
                Logger.info(TAG, "Payload : " + new String(payLoad));
            }

            // The body is written before getResponseCode, which is the call that waits for the
            // response. A null payload sends no body bytes.
            OutputStream outputStream = cn.openOutputStream();

            if (payLoad != null) {
                outputStream.write(payLoad);
            }

            int responseCode = cn.getResponseCode();

            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, "Response code " + responseCode + " for url " + cn.getURL());
            }

            InputStream inputStream = cn.openInputStream();

            // Both 200 and 201 are treated as success. Properties are parsed from the JSON
            // response body through the String overload of updateProperties.
            if (responseCode == 200 || responseCode == 201) {
                String responseBody = getInputStreamContent(inputStream);
                object.updateProperties(responseBody);
                if (Logger.isHTTPLogEnabled()) {
                    Logger.info(TAG, "Response body : " + responseBody);
                }
                if (object.getID() == null) {
                    // Example: Location ".../objects/my%20file?user=u1" yields the ID "my file".
                    String location = cn.getHeaderField("Location");
                    object.setID(getStorageObjectID(location));
                }
                // Eviction happens only while the worker is online, and it uses the object's own
                // URL for both POST and PUT (see getUrlToEvict).
                if (!RestWorker.getWorker().getIsOffline()) {
                    String url = getUrlToEvict(objectURL, httpMethod, object.getID());
                    Logger.debug(TAG, "Evict Resource " + url);
                    evictItemFromCache(url);
                }

                return object;
            } else {
                String detailError = fetchErrorDetail(inputStream);
                if (Logger.isHTTPLogEnabled()) {
                    Logger.info(TAG, "Response error : " + detailError);
                }
                throw new ServiceProxyException(responseCode, detailError, null);
            }

        } catch (IOException ex) {
            // Failures are wrapped with code 0 and no cause. The ServiceProxyException for a
            // non-success code passes through unchanged.
            throw new ServiceProxyException(0,
                    ex.getLocalizedMessage(), null);

        } catch (InterruptedException ex) {
            throw new ServiceProxyException(0,
                    ex.getLocalizedMessage(), null);
        }

    }


    /**
     * Appends paging to the list URL, reads the "uris" array and appends one fully loaded
     * StorageObject per URI to objectList.
     */
    private void fetchSinglePage(List<StorageObject> objectList, String objectListURL,
                                 int offset, int limit) throws ServiceProxyException {
        try {
            String newObjectListURL = objectListURL;
            // Example: ".../objects?user=*" becomes ".../objects?user=*&offset=100&limit=100",
            // while a URL without a query gets "?offset=..." instead.
            if (objectListURL.contains("?")) {
                newObjectListURL = newObjectListURL + "&";
            } else {
                newObjectListURL = newObjectListURL + "?";
            }
            newObjectListURL = newObjectListURL + "offset=" + offset + "&limit=" + limit;
            HttpConnection cn = storage.getSynchronization().getConnection(newObjectListURL);
            cn.setRequestProperty("X-Sync-Fetch-Policy", "from-service-if-online");

            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, cn.getURL());
                Logger.info(TAG, cn.getRequestMethod());
                Logger.info(TAG, "X-Sync-Fetch-Policy : " + cn.getRequestProperty("X-Sync-Fetch-Policy"));
            }

            int responseCode = cn.getResponseCode();

            if (Logger.isHTTPLogEnabled()) {
                Logger.info(TAG, "Response code " + responseCode + " for url " + cn.getURL());
            }

            InputStream inputStream = cn.openInputStream();

            if (responseCode == 200 && inputStream != null) {
                JSONObject body = getJSONBody(inputStream);

                if (Logger.isHTTPLogEnabled()) {
                    Logger.info(TAG, "Response body : " + body.toString());
                }

                // Each URI costs one more GET through fetchSingleObjectInfo, so a page of 100 URIs
                // makes 101 requests. Any failure aborts the page and leaves earlier objects in
                // objectList.
                JSONArray uris = body.getJSONArray("uris");
                for (int i = 0; i < uris.length(); i++) {
                    String objectURL = uris.getString(i);
                    objectURL = generateFullUrl(objectURL);
                    StorageObject object = new StorageObject(getStorageObjectID(objectURL));

                    fetchSingleObjectInfo(object, objectURL);
                    objectList.add(object);
                }
            } else if (responseCode != 200) {
                throw new ServiceProxyException(responseCode, fetchErrorDetail(inputStream), null);
            }

        } catch (IOException e) {
            throw new ServiceProxyException(0, e.getLocalizedMessage(), e.getCause());
        } catch (InterruptedException e) {
            throw new ServiceProxyException(0, e.getLocalizedMessage(), e.getCause());
        } catch (JSONException e) {
            // A body that is not a JSON object, or one that has no "uris" array, surfaces here
            // with code 0.
            throw new ServiceProxyException(0, e.getLocalizedMessage(), e.getCause());
        }
    }

    /**
     * Takes the text after the last '/', cuts off any "?user=" suffix and URL-decodes it. Example:
     * "/collections/c/objects/my%20file?user=u1" gives "my file". A null URL gives null.
     */
    private String getStorageObjectID(String objectURL) {
        if (objectURL != null) {
            int pos = objectURL.lastIndexOf('/');
            String objectID = objectURL.substring(pos + 1);
            if (objectID.indexOf("?user=") != -1) {
                int pos1 = objectID.indexOf("?user=");
                return decodeName(objectID.substring(0, pos1));
            }
            return decodeName(objectID);
        }
        return null;
    }

    /**
     * Keeps the URI from its first "/collection" onward and prefixes the base URL and storage
     * path. The URI must contain "/collection"; otherwise indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private String generateFullUrl(String urlString) {
        int pos = urlString.indexOf("/collection");
        return this.storage.getBaseURL() + "/mobile/platform/storage" +
                urlString.substring(pos);
    }

    /**
     * Throws JSONException when the body text is not a JSON object.
     */
    private JSONObject getJSONBody(InputStream inputStream) throws IOException, JSONException {
        String payLoad = getInputStreamContent(inputStream);
        return new JSONObject(payLoad);
    }


    private boolean isInThisPage(int index, int objCount, int offset, int limit) {
        return objCount + index >= offset && objCount + index < offset + limit;
    }

    /**
     * Encodes for a path segment, so a space becomes "%20". decodeName reverses this. Returns "" if
     * UTF-8 is unsupported.
     */
    private String encodeName(String encParam) {
        String encValue = "";
        try {
            encValue = URLEncoder.encode(encParam, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encValue;

    }

    /**
     * Reverses encodeName. URLDecoder also turns '+' into a space, so a literal plus must arrive
     * as "%2B", which is what encodeName produces. It returns "" if UTF-8 is unsupported.
     */
    private String decodeName(String encParam) {
        String decValue = "";
        try {
            decValue = URLDecoder.decode(encParam, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return decValue;

    }

    /**
     * A POST targets the objects list URL, so the object's own URL is built from the new ID. A PUT
     * already targets the object URL.
     */
    private String getUrlToEvict(String url, String httpMethod, String objectID) {
        if (httpMethod.equals("POST")) {
            return generateUrlForObject(this.collectionID, objectID);
        }
        return url;
    }

    /**
     * Returns the "detail" field of a JSON error body. It returns null if there is no body, or it is
     * not JSON or has no "detail".
     */
    private String fetchErrorDetail(InputStream inputStream) {
        String detail = null;
        if (inputStream == null) {
            return null;
        }
        // The body is read completely before parsing. A parse failure, or a missing "detail" key,
        // is printed and leaves detail null.
        String errorResponse = getInputStreamContent(inputStream);
        try {
            JSONObject object = new JSONObject(errorResponse);
            detail = object.getString("detail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return detail;
    }

    private boolean isNetworkAvailable() {
        return this.storage.isNetworkAvailable();
    }

    /**
     * Any exception from the eviction is printed and swallowed, so a failed eviction never fails
     * the operation that asked for it.
     */
    private void evictItemFromCache(String url) {
        try {
            this.storage.getSynchronization().evictResource(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
