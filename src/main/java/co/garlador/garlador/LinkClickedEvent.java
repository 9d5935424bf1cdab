package co.garlador.garlador;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Represents a clicked link: the clicked Uri as well as the referrer.
 */
public final class LinkClickedEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Uri is not serialized directly; it is stored as a string by writeObject and parsed again by
     * readObject.
     */
    private Uri url;
    private ReferralCode referralCode;

    LinkClickedEvent(final Uri url, final ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    /**
     * Returns the Uri that has been clicked.
     *
     * @return the Uri that has been clicked
     */
    public Uri getUrl() {
        return url;
    }

    /**
     * Returns the referring {@code ReferralCode}. This may be {@code null}.
     *
     * @return a data object representing the referrer
     */
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Override
    public String toString() {
        // The referral code is described by toString(true), and null is printed when there is no
        // referrer.
        return String.format(Locale.ENGLISH, "LinkClickedEvent(url=\"%s\", referralCode=%s)",
                getUrl(), referralCode != null ? referralCode.toString(true) : null);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Throws NullPointerException if url is null. The read order must match the write order:
        // url string first, then the referral code.
        oos.writeObject(url.toString());
        oos.writeObject(referralCode);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.url = Uri.parse((String) ois.readObject());
        this.referralCode = (ReferralCode) ois.readObject();
    }
}
