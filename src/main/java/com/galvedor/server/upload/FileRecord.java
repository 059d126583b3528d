package com.galvedor.server.upload;

import com.galvedor.gyro.UploadState;

import org.json.JSONObject;

/**
 * The persisted state of one upload file, stored as a JSON document.
 */
public final class FileRecord {

    /** Schema version of the document. */
    public final int version;

    /** The reservation id. */
    public final String rid;

    /** The index of the file in its reservation. */
    public final int fid;

    /** The original, untrusted file name. */
    public final String name;

    /** The client-declared type (empty when absent). */
    public final String type;

    /** The nominal plain size. */
    public final long size;

    /** The client-declared last-modified, 0 when absent. */
    public final long mod;

    /** The wire compression token, such as {@code gzip}. */
    public final String comp;

    /** The group copied from the request; empty when absent. */
    public final String group;

    /** The hash of the file secret; empty when none. */
    public final String secretHash;

    /** The high-water mark of the received data. */
    public long hwm;

    /** The high-water mark of the received plain data. */
    public long plainHwm;

    /** The number of chunks received. */
    public int chunks;

    /** The current state. */
    public UploadState state;

    /** The verified type; empty until known. */
    public String vtype;

    /** The measured size; -1 until known. */
    public long measuredSize;

    /** The reason, set on failure, cancellation or refusal; empty otherwise. */
    public String reason;

    /** Whether the application paused the file. */
    public boolean pausedByApp;

    /** Whether the client reported the file paused. */
    public boolean pausedByClient;

    /** Epoch millisecond of the last write. */
    public long lastWrite;

    /** A new record with nothing received yet. */
    public FileRecord(final String rid, final int fid, final String name, final String type, final long size, final long mod, final String comp, final String group, final String secretHash, final UploadState state, final String reason, final long lastWrite) {
        // New records always get version 1; a parsed record keeps the stored version.
        this.version = 1;
        this.rid = rid;
        this.fid = fid;
        this.name = name;
        this.type = type;
        this.size = size;
        this.mod = mod;
        this.comp = comp;
        this.group = group;
        this.secretHash = secretHash;
        this.hwm = 0L;
        this.plainHwm = 0L;
        this.chunks = 0;
        this.state = state;
        this.vtype = "";
        // -1 marks the measured size as unknown; fromJSON() uses the same default.
        this.measuredSize = -1L;
        // A null reason is stored as an empty string, so the field is never null.
        this.reason = (reason == null) ? "" : reason;
        this.lastWrite = lastWrite;
    }

    /**
     * Keys read with get... must be present, or org.json throws JSONException. Optional keys fall
     * back to the same defaults as the public constructor.
     */
    private FileRecord(final JSONObject j) {
        this.version = j.getInt("v");
        this.rid = j.getString("rid");
        this.fid = j.getInt("fid");
        this.name = j.getString("name");
        this.type = j.optString("type", "");
        this.size = j.getLong("size");
        this.mod = j.optLong("mod", 0L);
        this.comp = j.getString("comp");
        this.group = j.optString("group", "");
        this.secretHash = j.optString("secretHash", "");
        this.hwm = j.getLong("hwm");
        this.plainHwm = j.getLong("plainHwm");
        this.chunks = j.getInt("chunks");
        // valueOf() throws IllegalArgumentException for a name that is not an UploadState
        // constant; toJSON() writes name(), so a round trip restores it.
        this.state = UploadState.valueOf(j.getString("state"));
        this.vtype = j.optString("vtype", "");
        this.measuredSize = j.optLong("measuredSize", -1L);
        this.reason = j.optString("reason", "");
        this.lastWrite = j.getLong("lastWrite");
        // Both pause flags default to false, which matches a new record where they are never set.
        this.pausedByApp = j.optBoolean("pausedByApp", false);
        this.pausedByClient = j.optBoolean("pausedByClient", false);
    }

    /** The JSON document form of this record. */
    public JSONObject toJSON() {
        final JSONObject j = new JSONObject();
        j.put("v", this.version);
        j.put("rid", this.rid);
        j.put("fid", this.fid);
        // org.json drops a key put with a null value, so a null rid, name or comp would make
        // fromJSON() fail on required keys.
        j.put("name", this.name);
        j.put("type", this.type);
        j.put("size", this.size);
        j.put("mod", this.mod);
        j.put("comp", this.comp);
        j.put("group", this.group);
        j.put("secretHash", this.secretHash);
        j.put("hwm", this.hwm);
        j.put("plainHwm", this.plainHwm);
        j.put("chunks", this.chunks);
        // state must be non-null here.
        j.put("state", this.state.name());
        j.put("vtype", this.vtype);
        j.put("measuredSize", this.measuredSize);
        j.put("reason", this.reason);
        j.put("lastWrite", this.lastWrite);
        j.put("pausedByApp", this.pausedByApp);
        j.put("pausedByClient", this.pausedByClient);
        return j;
    }

    /** Rebuilds a record from its JSON document form. */
    public static FileRecord fromJSON(final JSONObject j) {
        return new FileRecord(j);
    }

    /** Whether the wire compression is gzip. */
    public boolean isGzip() {
        // Exact, case-sensitive match on the token.
        return "gzip".equals(this.comp);
    }

    @Override
    public String toString() {
        // Name and secret hash are left out of the string form.
        return this.getClass().getName() + "[rid=" + this.rid + ",fid=" + this.fid + ",state=" + this.state + ",hwm=" + this.hwm + ",plainHwm=" + this.plainHwm + ",size=" + this.size + "]";
    }
}
