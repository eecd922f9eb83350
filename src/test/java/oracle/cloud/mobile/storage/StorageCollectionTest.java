/*
 * Runs the storage client against a local service, with a fresh service per test and Robolectric
 * supplying the Android Context and connectivity. setOffline changes the shadow
 * ConnectivityManager that RestWorker reads, so the offline tests exercise HttpConnection's cache
 * and queue for real. RestWorker's queue, the network state and the HTTP log switch are all
 * process-wide, so tearDown resets all three before stopping the service.
 */
package oracle.cloud.mobile.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StorageService;

/**
 * Each job through the library as an app joins it, against the stand-in storage service.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageCollectionTest {

    private StorageService service;
    private StorageCollection photos;

    @Before
    public void setUp() throws Exception {
        // Each spec reads ID:description:flag; notes, the collection the per-user tests open, is
        // the one flagged true. The port is read back through getPort rather than fixed.
        service = new StorageService(0, "photos:Holiday photos:false", "notes:Notes:true");
        photos = newClient().getStorageCollection("photos");
    }

    @After
    public void tearDown() {
        setOffline(false);
        RestWorker.getWorker().getQueue().clear();
        Logger.setHTTPLogEnabled(false);
        service.stop();
    }

    /**
     * Builds a new backend each time, so its proxies, and any cache they hold, are separate from
     * the client behind photos. The tests use this to see the service's copy instead of a cached
     * one.
     */
    private Storage newClient() {
        MobileBackend backend = new MobileBackend(RuntimeEnvironment.getApplication(),
                () -> "http://localhost:" + service.getPort() + "/");
        return (Storage) backend.getServiceProxy(Storage.class);
    }

    /**
     * Gives every object the display name "Notes of" plus its ID; the offline test checks that
     * this name survives in the cached copy.
     */
    private static StorageObject object(String id, String payload) throws IOException {
        StorageObject object = new StorageObject(id);
        object.setDisplayName("Notes of " + id);
        object.setContentType("text/plain");
        object.setPayload(new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8)));
        return object;
    }

    private static String text(StorageObject object) {
        return new String(object.getPayloadBytes(), StandardCharsets.UTF_8);
    }

    private static List<String> ids(List<StorageObject> objects) {
        List<String> ids = new ArrayList<String>();
        for (StorageObject object : objects) {
            ids.add(object.getID());
        }
        return ids;
    }

    /**
     * A null active network makes RestWorker report offline, and a connected Wi-Fi network makes
     * it report online again.
     */
    private static void setOffline(boolean offline) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(offline ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void backendCreatesStorageOnceAndItReachesTheService() throws Exception {
        // Uses the base URL without the trailing slash that newClient adds, and the client accepts
        // this too.
        MobileBackend backend = new MobileBackend(RuntimeEnvironment.getApplication(),
                () -> "http://localhost:" + service.getPort());
        Storage storage = (Storage) backend.getServiceProxy(Storage.class);
        // The second call returns the stored proxy, not a new one.
        assertSame(storage, backend.getServiceProxy(Storage.class));
        assertEquals("Holiday photos", storage.getStorageCollection("photos").getDescription());
    }

    @Test
    public void openCollectionReadsItsDescriptionAndETag() {
        assertEquals("photos", photos.getID());
        assertEquals("Holiday photos", photos.getDescription());
        // The ETag keeps the quotes the service sends.
        assertEquals("\"1\"", photos.getETag());
    }

    @Test
    public void unknownCollectionGivesServiceStatusAndDetail() {
        ServiceProxyException ex = assertThrows(ServiceProxyException.class,
                () -> newClient().getStorageCollection("albums"));
        // Both the status and the message are the service's own answer for the missing collection.
        assertEquals(404, ex.getStatusCode());
        assertEquals("The collection albums does not exist.", ex.getMessage());
    }

    @Test
    public void nullOrEmptyIdsAreRefusedBeforeAnyRequest() {
        Storage storage = newClient();
        List<ServiceProxyException> refused = new ArrayList<ServiceProxyException>();
        refused.add(assertThrows(ServiceProxyException.class, () -> storage.getStorageCollection(null)));
        refused.add(assertThrows(ServiceProxyException.class, () -> storage.getStorageCollection("")));
        refused.add(assertThrows(ServiceProxyException.class, () -> storage.getStorageCollectionForUserId("notes", "")));
        refused.add(assertThrows(ServiceProxyException.class, () -> photos.contains("")));
        refused.add(assertThrows(ServiceProxyException.class, () -> photos.get(null)));
        refused.add(assertThrows(ServiceProxyException.class, () -> photos.put(new StorageObject(""))));
        refused.add(assertThrows(ServiceProxyException.class, () -> photos.remove("")));
        // All seven calls fail with messages that end the same way, whichever argument was empty.
        for (ServiceProxyException ex : refused) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("can not be null or empty"));
        }
    }

    @Test
    public void userIsolatedCollectionListsOneUsersObjectsOrAll() throws Exception {
        Storage storage = newClient();
        StorageCollection alice = storage.getStorageCollectionForUserId("notes", "alice");
        StorageCollection bob = storage.getStorageCollectionForUserId("notes", "bob");
        // Two users put one object each into the same collection. false lists only the caller's
        // object, while true lists both in ID order, payloads included.
        alice.put(object("a", "alice's"));
        bob.put(object("b", "bob's"));
        assertEquals(List.of("a"), ids(alice.get(0, 10, false)));
        assertFalse(alice.contains("b"));
        assertEquals(List.of("a", "b"), ids(alice.get(0, 10, true)));
        assertEquals("bob's", text(alice.get(0, 10, true).get(1)));
    }

    @Test
    public void containsTellsWhetherAnObjectIsInTheCollection() throws Exception {
        photos.put(object("a", "one"));
        assertTrue(photos.contains("a"));
        assertFalse(photos.contains("b"));
    }

    @Test
    public void listingFetchesPagesOfAtMostHundredFromTheOffset() throws Exception {
        List<String> stored = new ArrayList<String>();
        for (int i = 0; i < 120; i++) {
            // Zero-padded IDs from o000 to o119 keep text order equal to number order, which the
            // expected sublist relies on.
            stored.add(String.format("o%03d", i));
            photos.put(object(stored.get(i), "payload " + i));
        }
        // Offset 10 and count 105 give IDs o010 to o114, which is sublist 10 to 115, so
        // listed.get(104) holds payload 114.
        List<StorageObject> listed = photos.get(10, 105, false);
        assertEquals(stored.subList(10, 115), ids(listed));
        assertEquals("payload 114", text(listed.get(104)));
        int port = service.getPort();
        service.stop();
        // With the service stopped no answer arrives, so the status is 0.
        assertEquals(0, assertThrows(ServiceProxyException.class, () -> photos.get(0, 10, false)).getStatusCode());
        // Restarted on the same port without photos, so the existing collection object now gets
        // the service's 404 and detail.
        service = new StorageService(port, "notes:Notes:true");
        ServiceProxyException ex = assertThrows(ServiceProxyException.class, () -> photos.get(0, 10, false));
        assertEquals(404, ex.getStatusCode());
        assertEquals("The collection photos does not exist.", ex.getMessage());
    }

    @Test
    public void getReadsPayloadAndMetadata() throws Exception {
        StorageObject put = object("a", "hello");
        // A name with non-ASCII letters and an ampersand must come back unchanged, through the
        // encoded name header and its UTF-8 decoding.
        put.setDisplayName("Grüße & more");
        photos.put(put);
        // Read through a new client, so the answer comes from the service and not from photos'
        // cache.
        StorageObject read = newClient().getStorageCollection("photos").get("a");
        assertEquals("hello", text(read));
        assertEquals("Grüße & more", read.getDisplayName());
        assertEquals("text/plain", read.getContentType());
        assertEquals("anonymous", read.getCreatedBy());
        // Equal to the values the put took from the service's JSON answer, so both answers report
        // the same object.
        assertEquals(put.getCreatedOn(), read.getCreatedOn());
        assertEquals("anonymous", read.getModifiedBy());
        assertEquals(put.getModifiedOn(), read.getModifiedOn());
        assertEquals("/mobile/platform/storage/collections/photos/objects/a", read.getCanonicalLink());
        assertEquals(put.getETag(), read.getETag());
    }

    @Test
    public void postTakesTheIdThatTheServiceAssigns() throws Exception {
        StorageObject posted = photos.post(object("mine", "new"));
        // The service ignores the ID given to post and assigns its own.
        assertFalse(posted.getID().equals("mine"));
        assertEquals("new", text(photos.get(posted.getID())));
    }

    @Test
    public void putCreatesThenReplaces() throws Exception {
        photos.put(object("a", "one"));
        photos.put(object("a", "two"));
        assertEquals("two", text(photos.get("a")));
        // Still one object, so the second put replaced the first rather than adding another.
        assertEquals(1, photos.get(0, 10, false).size());
    }

    @Test
    public void removeDeletesTheObjectAndAnUnknownOneGivesTheDetail() throws Exception {
        photos.put(object("a", "one"));
        // remove also accepts the object itself; the second remove reaches the service and gets
        // its 404.
        assertTrue(photos.remove(photos.get("a")));
        assertFalse(photos.contains("a"));
        ServiceProxyException ex = assertThrows(ServiceProxyException.class, () -> photos.remove("a"));
        assertEquals(404, ex.getStatusCode());
        assertEquals("The object a does not exist.", ex.getMessage());
    }

    @Test
    public void removeAfterAnotherClientChangedTheObjectGives412() throws Exception {
        photos.put(object("a", "one"));
        // This read caches the object with its ETag. After another client replaces the object,
        // remove sends that stale ETag as If-Match, so the service answers 412 and keeps the
        // object.
        photos.get("a");
        newClient().getStorageCollection("photos").put(object("a", "theirs"));
        ServiceProxyException ex = assertThrows(ServiceProxyException.class, () -> photos.remove("a"));
        assertEquals(412, ex.getStatusCode());
        assertTrue(photos.contains("a"));
    }

    @Test
    public void reloadObjectReadsTheCacheOrTheService() throws Exception {
        photos.put(object("a", "one"));
        StorageObject read = photos.get("a");
        newClient().getStorageCollection("photos").put(object("a", "two"));
        // The payload is emptied first, so the assertion proves the reload refilled it.
        read.setPayload(new ByteArrayInputStream(new byte[0]));
        // The plain reload answers from photos' cache, so it still sees one even though the
        // service holds two; the flagged reload then fetches two.
        photos.reloadObject(read);
        assertEquals("one", text(read));
        photos.reloadObject(false, true, read);
        assertEquals("two", text(read));
    }

    @Test
    public void reloadObjectCanDiscardAnOfflineChange() throws Exception {
        photos.put(object("a", "one"));
        StorageObject read = photos.get("a");
        setOffline(true);
        // Offline, the put is queued and its new payload stands in the cache, so the plain reload
        // sees it.
        photos.put(object("a", "offline"));
        photos.reloadObject(read);
        assertEquals("offline", text(read));
        setOffline(false);
        // Back online, this reload ends with the service's copy, and a new client also reads one,
        // so the queued change never reached the service.
        photos.reloadObject(true, true, read);
        assertEquals("one", text(read));
        assertEquals("one", text(newClient().getStorageCollection("photos").get("a")));
    }

    @Test
    public void offlineReadsComeFromTheCacheAndWritesAreQueued() throws Exception {
        photos.put(object("a", "one"));
        photos.put(object("b", "two"));
        photos.put(object("c", "three"));
        // Only a and b are read into the cache; c never is.
        photos.get("a");
        photos.get("b");
        setOffline(true);
        assertEquals("one", text(photos.get("a")));
        // c has no cached copy, so the offline read gets a bodyless 200 and the collection reports
        // the offline error.
        ServiceProxyException ex = assertThrows(ServiceProxyException.class, () -> photos.get("c"));
        assertEquals("The object cannot be accessed because you are offline!", ex.getMessage());
        photos.put(object("a", "changed offline"));
        StorageObject changed = photos.get("a");
        assertEquals("changed offline", text(changed));
        // The offline copy carries the name from the put's request, so the display name survives.
        assertEquals("Notes of a", changed.getDisplayName());
        // The remove is queued with a made-up success and b's cached copy is dropped, so the next
        // read of b fails.
        assertTrue(photos.remove("b"));
        assertThrows(ServiceProxyException.class, () -> photos.get("b"));
        setOffline(false);
        // The other client's first request is made online, so it sends the process-wide queue
        // first and then sees the changed a and no b.
        StorageCollection other = newClient().getStorageCollection("photos");
        assertEquals("changed offline", text(other.get("a")));
        assertFalse(other.contains("b"));
    }

    @Test
    public void queuedWriteRefusedByTheServiceIsDropped() throws Exception {
        photos.put(object("a", "one"));
        photos.get("a");
        StorageCollection other = newClient().getStorageCollection("photos");
        // Another client changes a, so photos' cached ETag goes stale.
        other.put(object("a", "theirs"));
        setOffline(true);
        // Queued with the stale ETag as If-Match.
        photos.put(object("a", "mine"));
        setOffline(false);
        // Back online, this read first sends the queued write. The service refuses it and the
        // write is dropped from the queue anyway, so the service still holds theirs.
        assertEquals("theirs", text(other.get("a")));
        // Sending the write also cleared photos' cached copy of a, so this read and the reload
        // both come from the service.
        photos.reloadObject(photos.get("a"));
        assertEquals("theirs", text(photos.get("a")));
    }

    @Test
    public void httpLogShowsEveryRequestAndAnswerOnceSwitchedOn() throws Exception {
        photos.contains("a");
        // With the switch off, no line is logged under the StorageCollection tag.
        assertTrue(ShadowLog.getLogsForTag("StorageCollection").isEmpty());
        Logger.setHTTPLogEnabled(true);
        photos.contains("a");
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StorageCollection")) {
            assertEquals(Log.INFO, item.type);
            logged.add(item.msg);
        }
        String url = "http://localhost:" + service.getPort() + "/mobile/platform/storage/collections/photos/objects/a";
        // Once the switch is on, one request gives three INFO lines: the URL, the method, then the
        // status with the URL. The status is 404 because a was never stored.
        assertEquals(List.of(url, "GET", "Response code 404 for url " + url), logged);
    }
}
