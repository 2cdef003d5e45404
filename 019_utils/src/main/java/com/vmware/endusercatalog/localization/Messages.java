/*
 * Resolves message keys through a Spring MessageSource. getMessage and getErrorMessage always use
 * English. The getLocalized methods use one static locale that setLocale changes for every
 * instance and thread, and getLocalizedErrorMessage prefers a per-request locale when one is
 * given. Every lookup goes through resolve.
 */
package com.vmware.endusercatalog.localization;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Resolves message keys from the message bundle. The locale of the localized lookups is held
 * statically; a key that the bundle lacks resolves to itself.
 */
@Component
public class Messages {

    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * volatile so a setLocale on one thread is seen by lookups on others.
     */
    private static volatile Locale locale = DEFAULT_LOCALE;

    private final MessageSource messageSource;

    @Autowired
    public Messages(@Qualifier("messageSource") MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setLocale(Locale newLocale) {
        // Passing null resets the locale to English instead of storing null.
        locale = newLocale == null ? DEFAULT_LOCALE : newLocale;
    }

    public String getMessage(String key) {
        return resolve(key, DEFAULT_LOCALE);
    }

    public String getErrorMessage(String key) {
        return resolve(key, DEFAULT_LOCALE);
    }

    public String getErrorMessage(String key, Object... args) {
        return resolve(key, DEFAULT_LOCALE, args);
    }

    public String getLocalizedMessage(String key) {
        return resolve(key, locale);
    }

    public String getLocalizedMessage(String key, Object... args) {
        return resolve(key, locale, args);
    }

    public String getLocalizedErrorMessage(String key, Locale requestLocale, Object... args) {
        // A null request locale falls back to the shared static locale.
        return resolve(key, requestLocale == null ? locale : requestLocale, args);
    }

    private String resolve(String key, Locale messageLocale, Object... args) {
        // The key itself is the default message, so a missing key such as "foo.bar" comes back as
        // "foo.bar" instead of throwing.
        return messageSource.getMessage(key, args, key, messageLocale);
    }
}
