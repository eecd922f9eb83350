/*
 * Holds one storage object's ID, payload and service metadata. A caller sets the ID, display name,
 * content type and payload before a write. The remaining metadata fields have no setters and are
 * filled only by the two package-private updateProperties methods: one reads the headers of a
 * read's answer, the other the JSON answer to a write. The payload starts as an empty array and
 * setPayload always stores a full array, so getPayloadBytes never returns null.
 */
package oracle.cloud.mobile.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import oracle.cloud.mobile.sync.net.HttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object in a {@link StorageCollection}: its payload and metadata.
 */
public class StorageObject {

    private String id;
    private String displayName;
    private String contentType;
    private String createdBy;
    private String createdOn;
    private String modifiedBy;
    private String modifiedOn;
    private String canonicalLink;
    private String eTag;
    /**
     * Empty until setPayload runs, so readers never see null.
     */
    private byte[] payload = new byte[0];

    /**
     * @param id the object's ID; null for an object that the service is to name on upload.
     */
    public StorageObject(String id) {
        this.id = id;
    }

    public String getID() {
        return this.id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public String getCreatedOn() {
        return this.createdOn;
    }

    public String getModifiedBy() {
        return this.modifiedBy;
    }

    public String getModifiedOn() {
        return this.modifiedOn;
    }

    public String getCanonicalLink() {
        return this.canonicalLink;
    }

    public String getETag() {
        return this.eTag;
    }

    /**
     * Reads the whole stream as the payload.
     */
    public void setPayload(InputStream payload) throws IOException {
        // Reads to the end of the stream but leaves the stream open. The field is assigned only
        // after the read completes, so an IOException leaves the old payload in place.
        this.payload = payload.readAllBytes();
    }

    /**
     * Returns the held array itself, not a copy, so writing into it changes this object's payload.
     */
    public byte[] getPayloadBytes() {
        return this.payload;
    }

    /**
     * Reads the metadata from the headers of the service's answer to a read.
     */
    void updateProperties(HttpConnection connection) throws UnsupportedEncodingException {
        // The name header arrives URL-encoded and is decoded as UTF-8, so %26 becomes & and +
        // becomes a space. This is how a name with non-ASCII letters and an ampersand survives a
        // round trip. An absent header gives null rather than keeping the old name.
        String name = connection.getHeaderField("Oracle-Mobile-Name");
        this.displayName = name == null ? null : URLDecoder.decode(name, "UTF-8");
        // Every field here is overwritten, so metadata missing from the answer becomes null,
        // unlike the JSON form below, which keeps old values.
        this.contentType = connection.getHeaderField("Content-Type");
        this.createdBy = connection.getHeaderField("Oracle-Mobile-Created-By");
        this.createdOn = connection.getHeaderField("Oracle-Mobile-Created-On");
        this.modifiedBy = connection.getHeaderField("Oracle-Mobile-Modified-By");
        this.modifiedOn = connection.getHeaderField("Oracle-Mobile-Modified-On");
        this.canonicalLink = connection.getHeaderField("Oracle-Mobile-Canonical-Link");
        this.eTag = connection.getHeaderField("ETag");
    }

    /**
     * Reads the metadata from the JSON answer to a write; a body that is not JSON, such as the
     * empty answer to a write queued offline, changes nothing.
     */
    void updateProperties(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // optString falls back to the current value when a key is absent, so a partial answer
            // updates only the fields it names. Taking the ID here is how a posted object learns
            // the ID the service chose.
            this.id = object.optString("id", this.id);
            this.displayName = object.optString("name", this.displayName);
            this.contentType = object.optString("contentType", this.contentType);
            this.createdBy = object.optString("createdBy", this.createdBy);
            this.createdOn = object.optString("createdOn", this.createdOn);
            this.modifiedBy = object.optString("modifiedBy", this.modifiedBy);
            this.modifiedOn = object.optString("modifiedOn", this.modifiedOn);
            this.canonicalLink = object.optString("canonicalLink", this.canonicalLink);
            this.eTag = object.optString("eTag", this.eTag);
        } catch (JSONException ex) {
            // Not JSON: nothing to read.
        }
    }
}
