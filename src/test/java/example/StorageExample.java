/*
 * Walks through one app session against a running storage service. It opens a collection, posts a
 * new object, reads it back, replaces and reloads its payload, lists it and removes it, then
 * writes to a per-user collection. Every step prints what came back, so the output is the only
 * check.
 */
package example;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.storage.Storage;
import oracle.cloud.mobile.storage.StorageCollection;
import oracle.cloud.mobile.storage.StorageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: the storage jobs on a service at the URL in -Dstorage.url, each result printed.
 * Run: mvn -B test -Dtest=StorageExample -Dstorage.url=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class StorageExample {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("storage.url");
        // The lambda serves as the IConfig, since getUrl is its one method; if the storage.url
        // property is unset, the URL is null.
        MobileBackend backend = new MobileBackend(RuntimeEnvironment.getApplication(), () -> url);
        // The cast is needed because getServiceProxy returns the base type; the same backend would
        // return this instance again.
        Storage storage = (Storage) backend.getServiceProxy(Storage.class);

        StorageCollection photos = storage.getStorageCollection("photos");
        System.out.println("Collection " + photos.getID() + ": " + photos.getDescription() + ", ETag " + photos.getETag());

        // A null ID leaves naming to the service; post returns the object carrying the ID read
        // from the answer.
        StorageObject note = new StorageObject(null);
        note.setDisplayName("Hello note");
        note.setContentType("text/plain");
        note.setPayload(new ByteArrayInputStream("Hello".getBytes(StandardCharsets.UTF_8)));
        String id = photos.post(note).getID();
        System.out.println("Posted " + id + ", contained: " + photos.contains(id));

        StorageObject read = photos.get(id);
        System.out.println("Read " + read.getDisplayName() + " (" + read.getContentType() + ", ETag " + read.getETag()
                + ", created by " + read.getCreatedBy() + " on " + read.getCreatedOn() + "): "
                + new String(read.getPayloadBytes(), StandardCharsets.UTF_8));

        read.setPayload(new ByteArrayInputStream("Hello again".getBytes(StandardCharsets.UTF_8)));
        photos.put(read);
        // With these flags the reload reads from the service rather than the cache, as
        // StorageCollectionTest shows.
        photos.reloadObject(false, true, read);
        System.out.println("Put and reloaded: " + new String(read.getPayloadBytes(), StandardCharsets.UTF_8)
                + ", modified on " + read.getModifiedOn());

        // Up to ten objects from offset 0. The third argument chooses between the caller's own
        // objects and those of all users, as the per-user test shows.
        for (StorageObject object : photos.get(0, 10, false)) {
            System.out.println("Listed " + object.getID() + " at " + object.getCanonicalLink());
        }
        System.out.println("Removed " + id + ": " + photos.remove(id) + ", contained: " + photos.contains(id));

        // Opens the same collection scoped to one user ID; its put and list see only that user's
        // objects unless all users are asked for.
        StorageCollection notes = storage.getStorageCollectionForUserId("notes", "alice");
        notes.put(new StorageObject("todo"));
        // false counts only this user's objects, true counts those of every user.
        System.out.println("Alice's notes: " + notes.get(0, 10, false).size() + ", everyone's: " + notes.get(0, 10, true).size());
    }
}
