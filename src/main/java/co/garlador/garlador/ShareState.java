/*
 * Lists the states a share moves through, from sent to installed, serialized by Gson as their
 * lowercase names.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * The states a share goes through.
 */
public enum ShareState {
    @SerializedName(value = "sent") SENT,
    @SerializedName(value = "clicked") CLICKED,
    @SerializedName(value = "opened") OPENED,
    @SerializedName(value = "installed") INSTALLED,
}
