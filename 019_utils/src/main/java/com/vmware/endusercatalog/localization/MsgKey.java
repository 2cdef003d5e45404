package com.vmware.endusercatalog.localization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the message bundle key that describes an exception. It is read reflectively to build
 * the localized error text, filled with the exception's arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MsgKey {
    String value();
}
