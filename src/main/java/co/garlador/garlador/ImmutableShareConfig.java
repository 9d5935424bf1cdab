/*
 * Holds share settings in nullable fields. Getters apply defaults: a stock message, fallback image
 * 0, the LINK strategy, the title "Share GIF" and an empty recording ID. The config can be
 * rendered in three forms. toString prints the raw fields, so unset values appear as null rather
 * than as their defaults. writeProperties stores namespaced keys in a PropertySink, and
 * appendDescription writes nearly the same keys as space-separated text. createShare passes only
 * the URL, the data map and the given referral code to a new Share.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.util.Map;

class ImmutableShareConfig implements Describable {
    String recordingId;
    Uri url;
    String message;
    String fallbackImageAsset;
    /**
     * A value of 0 means no drawable fallback, as getFallbackImage and both describe methods treat
     * it.
     */
    Integer fallbackImage;
    SharingStrategy strategy;
    Map<String, Object> data;
    String modalTitle;

    public String getMessage() {
        return message == null ? "Check out this game I'm playing!" : message;
    }

    public int getFallbackImage() {
        return fallbackImage == null ? 0 : fallbackImage.intValue();
    }

    public String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    public Uri getUrl() {
        return url;
    }

    public SharingStrategy getStrategy() {
        return strategy == null ? SharingStrategy.LINK : strategy;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getModalTitle() {
        return modalTitle == null ? "Share GIF" : modalTitle;
    }

    Share createShare(ReferralCode referralCode) {
        return new Share(url, data, referralCode);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("ShareConfig(");

        // Metadata
        str.append("recordingId=");
        str.append(recordingId);
        str.append(",strategy=");
        // Shows the raw field, not the LINK default that getStrategy would return.
        str.append(strategy == null ? "null" : strategy.name());

        // Fallback image
        str.append(",fallbackImageAsset=");
        str.append(fallbackImageAsset == null ? "null" : fallbackImageAsset);
        str.append(",fallbackImage=");
        str.append(fallbackImage);

        // The url
        str.append(",url=");
        str.append(url == null ? "null" : url);

        // Arbitrary data
        str.append(",data=");
        if (data == null) {
            str.append("null");
        } else {
            str.append("(");
            // Entries come out in whatever order the map's own iteration gives.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                str.append(entry.getKey());
                str.append("=");
                str.append(entry.getValue());
                str.append(",");
            }
            // Removes the trailing comma; an empty map has none.
            if (!data.isEmpty()) {
                // For instance {a=1, b=2} renders as "(a=1,b=2)", and an empty map as "()".
                str.deleteCharAt(str.length() - 1);
            }
            str.append(")");
        }

        // Modal title
        str.append(",modalTitle=");
        if (modalTitle == null) {
            str.append("null");
        } else {
            // A non-null title is quoted, so it can be told apart from the literal null.
            str.append("\"");
            str.append(modalTitle);
            str.append("\"");
        }

        str.append(")");
        return str.toString();
    }

    @Override
    public void writeProperties(final PropertySink properties,
                                final String namespace) {
        // With namespace "share" this key is "share.dataSize". A missing map counts as size 0.
        final String dataKey = namespace + ".dataSize";
        properties.put(dataKey, Integer.valueOf(data != null ? data.size() : 0));
        final String fallbackImageAssetPath = getFallbackImageAsset();
        // The drawable ID takes precedence over the asset path. With neither set, no fallback key
        // is written at all.
        if (getFallbackImage() != 0) {
            properties.put(namespace + ".fallback", "bitmap");
        } else if (fallbackImageAssetPath != null) {
            properties.put(namespace + ".fallback", "path");
            properties.put(namespace + ".fallbackExt", Utils.getFileExtension(fallbackImageAssetPath));
        }
        // The raw fields go in here, possibly null, not the getter defaults.
        properties.put(namespace + ".message", message);
        properties.put(namespace + ".modalTitle", modalTitle);
        // Uses the getter, so an unset strategy is recorded as LINK, unlike toString.
        properties.put(namespace + ".strategy", getStrategy().toString());
        // The url key is left out when there is no URL.
        if (url != null) {
            properties.put(namespace + ".url", url.toString());
        }
    }

    @Override
    public void appendDescription(final StringBuilder builder, final String namespace) {
        final String imageAssetPath = getFallbackImageAsset();
        // Uses the same key names as writeProperties. Unlike there, "fallback=" is always written
        // and stays empty when there is no fallback image.
        builder.append(namespace).append(".dataSize=").append(data != null ? data.size() : 0).append(" ");
        builder.append(namespace).append(".fallback=");
        if (getFallbackImage() != 0) {
            builder.append("bitmap");
        } else if (imageAssetPath != null) {
            builder.append("path")
                    .append(" ")
                    .append(namespace)
                    .append(".fallbackExt=")
                    .append(Utils.getFileExtension(imageAssetPath));

        }
        builder.append(" ").append(namespace).append(".message=");
        Strings.appendValue(builder, message);
        builder.append(" ");
        builder.append(namespace).append(".modalTitle=");
        Strings.appendValue(builder, modalTitle);
        builder.append(" ");
        builder.append(namespace).append(".strategy=");
        // As in writeProperties, the defaulted strategy is written.
        builder.append(getStrategy().toString()).append(" ");
        builder.append(namespace).append(".url=");
        // Unlike writeProperties, the url key appears even without a URL, with null passed as its
        // value.
        Strings.appendValue(builder, url != null ? url.toString() : null);
    }
}
