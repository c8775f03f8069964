package com.belretro.nightdeck;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription backend behind the JS bridge; subclasses connect a concrete store.
 */
abstract class StoreBase {
    static final String SKU_YEAR = "nightdeck_year";
    static final String SKU_LIFE = "nightdeck_lifetime";

    /** Pushes a snapshot JSON to JS as the nightdeckstore event detail (wired by MainActivity). */
    interface Emitter { void emit(String json); }

    protected final Activity activity;
    private final Emitter emitter;
    // SKU → display price.
    protected final Map<String, String> prices = new LinkedHashMap<>();
    /**
     * Linked collections keep insertion order, so the JSON arrays list SKUs in the order they were
     * added.
     */
    protected final Set<String> owned = new LinkedHashSet<>();   // owned SKUs
    protected final Set<String> pending = new LinkedHashSet<>(); // pending purchases
    protected String error = "";
    /**
     * ready and checked stay false until a subclass sets them.
     */
    protected boolean ready;
    protected boolean checked;

    StoreBase(Activity activity, Emitter emitter) {
        this.activity = activity;
        this.emitter = emitter;
    }

    /** Short store name sent in the snapshot. */
    abstract String name();

    void start() {}

    void refresh() {}

    /** Launch checkout for the SKU; the outcome is published as a snapshot. */
    void buy(String sku) {
        // With no backend, every purchase attempt at once emits a snapshot whose result status is
        // "unavailable".
        publish(result(sku, "unavailable")); // default: no store backend
    }

    /** Open this store's subscription management page. */
    boolean openStorePage() { return false; }

    void resume() {}

    void destroy() {}

    /** Open a URI in an external app; false if that failed. */
    protected boolean openUri(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Full snapshot (what the nightdeckstore event carries and storeState() returns). */
    synchronized String snapshot() {
        // This is synchronized because the bridge thread reads the snapshot while the main thread
        // may be changing the store state.
        return snapshotJson(null).toString();
    }

    /** Price map only. */
    synchronized String productsJson() {
        return productsObject().toString();
    }

    private JSONObject productsObject() {
        JSONObject products = new JSONObject();
        try {
            for (Map.Entry<String, String> e : prices.entrySet())
                products.put(e.getKey(), new JSONObject().put("price", e.getValue()));
        } catch (JSONException ignored) {}
        return products;
    }

    /**
     * Callers hold this object's lock. A JSONException leaves a partial object instead of failing.
     */
    private JSONObject snapshotJson(JSONObject result) {
        JSONObject j = new JSONObject();
        try {
            j.put("store", name());
            j.put("ready", ready);
            j.put("checked", checked);
            j.put("products", productsObject());
            j.put("owned", new JSONArray(owned));
            j.put("pending", new JSONArray(pending));
            j.put("error", error == null ? "" : error);
            if (result != null) j.put("result", result);
        } catch (JSONException ignored) {}
        return j;
    }

    protected static JSONObject result(String sku, String status) {
        JSONObject r = new JSONObject();
        // A null SKU becomes "", so result.sku is always a string.
        try { r.put("sku", sku == null ? "" : sku); r.put("status", status); } catch (JSONException ignored) {}
        return r;
    }

    /** Emit a snapshot; `result` (if any) describes why this fired. */
    protected void publish(JSONObject result) {
        String json;
        // The lock covers only building the JSON, so the emitter never runs while it is held.
        synchronized (this) { json = snapshotJson(result).toString(); }
        emitter.emit(json);
    }
}
