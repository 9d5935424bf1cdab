package co.garlador.garlador;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The JSON name of a field or enum constant.
 */
@Retention(RetentionPolicy.RUNTIME)
@interface JsonField {
    String value();
}
