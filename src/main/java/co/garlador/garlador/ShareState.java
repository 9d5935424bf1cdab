package co.garlador.garlador;

/**
 * The states a share goes through.
 */
public enum ShareState {
    @JsonField(value = "sent") SENT,
    @JsonField(value = "clicked") CLICKED,
    @JsonField(value = "opened") OPENED,
    @JsonField(value = "installed") INSTALLED,
}
