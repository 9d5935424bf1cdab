/*
 * Holds one shared link: its referral code, its state, a URL reduced to path, query and fragment,
 * a data map, and flags for submission and GIF fallback. The constructor starts each share as SENT
 * with equal creation and update times. buildUrl later rebuilds a full https link on a given host
 * from the stored path and query, adding the referral code as the "_m" parameter. Shares sort
 * newest first by creation date, and SerializedName maps the fields to JSON keys.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 *
 * This class represents a shared URL and a referral code, together with its state.
 *
 * It also holds data; information stored in the Share between the Sender and the Receiver.
 *
 */
public class Share implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

	@SerializedName(value = "id") private ReferralCode referralCode;
    @SerializedName(value = "state") private ShareState state;
    @SerializedName(value = "url") private Uri url;
    @SerializedName(value = "baseUrl") private String baseUrl;
    @SerializedName(value = "data") private Map<String, Object> data;
    @SerializedName(value = "isSubmitted") private boolean isSubmitted = false;
    @SerializedName(value = "mediaId") private String mediaId;
    @SerializedName(value = "gifState") private String gifState;

    @SerializedName(value = "createdAt") private Date createdAt;
    @SerializedName(value = "updatedAt") private Date updatedAt;

    /**
     * The cast is unchecked, so comparing with a non-Share throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByCreatedAt((Share)o);
    }

    Share(Uri url, Map<String, Object> data, ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        // Both timestamps refer to the same Date instance returned by Utils.now().
        this.createdAt = this.updatedAt = Utils.now();
        // A null data map is replaced with an empty HashMap, so shares built here start with a
        // usable map.
        this.data = data == null ? new HashMap<String, Object>() : data;

        normalizeUrl(url);
    }

    public ReferralCode getReferralCode() {
        return referralCode;
    }

    String getReferralShareId() {
        return referralCode.getShareId();
    }

    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getDataAsJson() {
        return Components.getInstance().getJson().toJson(data);
    }

    public Uri getUrl() {
        return url;
    }

    private void normalizeUrl(Uri input) {
        try {
            if (input == null) {
                url = Uri.parse("/");
                return;
            }

            Uri.Builder builder = new Uri.Builder();
            builder.encodedPath(input.getEncodedPath());
            builder.encodedQuery(input.getEncodedQuery()).fragment(input.getFragment());

            url = builder.build();
        } catch (RuntimeException e) {
            Log2.logError(e);
            url = Uri.parse("/");
        }
    }

    void markGifFallback() {
        this.gifState = "fallback";
    }

    boolean isGifFallback() {
        return "fallback".equals(gifState);
    }

    void setBaseUrlFromUri(Uri uri) {
        this.baseUrl = uri.getHost() + uri.getPath();
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String toString() {
        DateFormat df = new IsoDateFormat();

        return String.format(Locale.ENGLISH, "Share(" +
                        "state=%s, " +
                        "referralCode=%s, " +
                        "url=\"%s\", " +
                        "data=%s, " +
                        "createdAt=%s, " +
                        "updatedAt=%s" +
                ")",
                state,
                referralCode.toString(true),
                url,
                data,
                df.format(createdAt),
                df.format(updatedAt));
    }

    Uri buildUrl(String host, String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(host);
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        builder.encodedPath(path);

        // A root path contributes nothing; any other path loses its leading slash because
        // appendEncodedPath adds its own separator.
        String sharedUrlPath = this.url.getEncodedPath().equals("/") ? "" : this.url.getEncodedPath();
        if (sharedUrlPath.startsWith("/")) {
            sharedUrlPath = sharedUrlPath.substring(1);
        }

        if (!sharedUrlPath.isEmpty()) {
            builder.appendEncodedPath(sharedUrlPath);
        }

        if (this.url.getEncodedQuery() != null) {
            builder.encodedQuery(this.url.getEncodedQuery());
        }

        // The "_m" parameter is added only when a user id resolves, either from the constructor or
        // from preferences.
        if (this.referralCode.hasUserId()) {
            builder.appendQueryParameter("_m", this.referralCode.toString());
        }

        builder.fragment(this.url.getFragment());
        return builder.build();
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    void setSubmitted(boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
    }

    String getMediaId() {
        return mediaId;
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }


    public int compareByCreatedAt(Share other) {
        // The arguments are reversed so a later createdAt sorts first; a null createdAt on either
        // side throws.
        return other.createdAt.compareTo(this.createdAt);
    }
}
