/*
 * Pairs a user id with a share id to form a referral code. A user id shorter than eight characters
 * is dropped, and the value stored under "garlador-referral-link" in shared preferences is read in
 * its place. Equality and hashing use the concatenated string from toString, so user "abcdefgh"
 * with share "x1" equals user "abcdefghx" with share "1".
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Locale;

public class ReferralCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String shareId;

    ReferralCode(String userId, String shareId) {
        // Don't accept too short userIds.
        if (userId == null || userId.length() < 8) {
            // A null field makes resolveUserId fall back to shared preferences on every read.
            this.userId = null;
        } else {
            this.userId = userId;
        }

        this.shareId = shareId;
    }

    /**
     * Never returns null: an absent id and any RuntimeException from the preference lookup both
     * become an empty string.
     */
    public String getUserId() {
        try {
            String userId = resolveUserId();
            return null != userId ? userId : "";
        } catch (RuntimeException e) {
            Log2.logError(e);
            return "";
        }
    }

    boolean hasUserId() {
        // Unlike getUserId, exceptions from the preference lookup propagate here.
        return resolveUserId() != null;
    }

    private String resolveUserId() {
        if (userId != null) {
            return userId;
        } else {
            SharedPreferences prefs = Components.getInstance().getPreferences();
            return prefs.getString("garlador-referral-link", null);
        }
    }

    public String getShareId() {
        return null != shareId ? shareId : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralCode that = (ReferralCode) o;
        return toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean withFields) {
        if (!withFields) {
            // For example, user id "abcdefgh" and share id "x1" give "abcdefghx1"; with no user
            // id, only the share id remains.
            return getUserId() + getShareId();
        }
        return String.format(
                Locale.ENGLISH,
                "ReferralCode(userId=\"%s\", shareId=\"%s\")",
                getUserId(),
                getShareId());
    }
}
