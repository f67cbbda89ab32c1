/*
 * Marks an enum constant with its push code; runtime retention lets code read the code back from
 * the field by reflection.
 */
package com.miritec.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The short code a push payload's type field carries for the annotated constant (PushNotificationType).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PushTypeCode {
    String value();
}
