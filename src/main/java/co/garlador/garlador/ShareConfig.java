package co.garlador.garlador;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration Garlador uses to construct a Share.
 */
public class ShareConfig extends ImmutableShareConfig {
    /**
     * Merges another configuration into this one, preferring the other one.
     *
     * Values the other configuration has not specified (null) are taken from this instance.
     * Data maps are combined, with entries from the other configuration taking precedence.
     *
     * @param other the other configuration, preferred over the values set in this instance; may be null.
     * @return a {@link ImmutableShareConfig} with the merged values.
     */
    ImmutableShareConfig mergeWith(ShareConfig other) {
        // The data map is copied, so later changes to the merged map do not alter this config's
        // map.
        ImmutableShareConfig value = new ImmutableShareConfig();

        if (this.data != null) {
            value.data = new HashMap<>();
            value.data.putAll(data);
        }

        if (other == null) {
            value.recordingId = recordingId;
            value.fallbackImage = fallbackImage;
            value.fallbackImageAsset = fallbackImageAsset;
            value.url = url;
            value.strategy = strategy;
            value.message = message;
            value.modalTitle = modalTitle;
            return value;
        }

        // A non-null field in the other config always wins, so it cannot clear a value back to
        // null. The data maps are merged key by key, with the other config's entries overwriting
        // equal keys.
        value.recordingId = other.recordingId != null ? other.recordingId : recordingId;
        value.fallbackImage = other.fallbackImage != null ? other.fallbackImage : fallbackImage;
        value.fallbackImageAsset = other.fallbackImageAsset != null ? other.fallbackImageAsset : fallbackImageAsset;
        value.url = other.url != null ? other.url : url;
        value.strategy = other.strategy != null ? other.strategy : strategy;
        value.message = other.message != null ? other.message : message;

        if (other.data != null) {
            if (value.data == null) {
                value.data = new HashMap<>();
            }
            value.data.putAll(other.data);
        }

        value.modalTitle = other.modalTitle != null ? other.modalTitle : modalTitle;

        return value;
    }

    public ShareConfig recordingId(String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    public ShareConfig message(String message) {
        this.message = message;
        return this;
    }

    public ShareConfig fallbackImageAsset(String fallbackImageAsset) {
        this.fallbackImageAsset = fallbackImageAsset;
        return this;
    }

    public ShareConfig fallbackImage(int fallbackImage) {
        this.fallbackImage = fallbackImage;
        return this;
    }

    public ShareConfig url(Uri url) {
        this.url = url;
        return this;
    }

    public ShareConfig data(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    /**
     * Null clears the data. Otherwise the JSON string is decoded with the same map type the share
     * serializer uses.
     */
    public ShareConfig dataAsJson(String data) {
        if (data == null) {
            this.data = null;
        } else {
            this.data = Components.getInstance()
                    .getJson()
                    .fromJson(data, ShareSerializer.mapType);
        }
        return this;
    }

    public ShareConfig strategy(SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public ShareConfig modalTitle(String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }
}
