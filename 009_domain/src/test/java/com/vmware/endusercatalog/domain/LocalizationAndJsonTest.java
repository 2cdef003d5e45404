/*
 * Checks message lookup against the "messages" resource bundle on the classpath, and JsonUtils'
 * round trip. An exception's MsgKey value plus its arguments resolves to English text, and an
 * unknown key comes back as itself. A CatalogCustomization written and read back is equal to the
 * original, and malformed JSON surfaces as the unchecked SerializerException.
 */
package com.vmware.endusercatalog.domain;

import static org.junit.Assert.assertEquals;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.localization.MsgKey;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.SerializerException;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.springframework.context.support.ResourceBundleMessageSource;

public class LocalizationAndJsonTest {

    private final Messages messages = new Messages(bundle());

    private static ResourceBundleMessageSource bundle() {
        ResourceBundleMessageSource source = new ResourceBundleMessageSource();
        source.setBasename("messages");
        return source;
    }

    @Test
    public void exceptionKeyResolvesToItsTextWithItsArguments() {
        LocalizationParamValueException e = new AdapterImplementationNotFoundException(AdapterType.OKTA);
        // The message key comes from the MsgKey annotation on the exception's class, and getArgs
        // supplies OKTA for the text's placeholder.
        String key = e.getClass().getAnnotation(MsgKey.class).value();
        assertEquals("No implementation was found for adapter OKTA.",
                messages.getLocalizedErrorMessage(key, Locale.ENGLISH, e.getArgs()));
        // An unknown key is returned unchanged instead of failing.
        assertEquals("no.such.key", messages.getLocalizedMessage("no.such.key"));
    }

    @Test
    public void domainClassReadsBackWhatWasWritten() {
        CatalogCustomization written = CatalogCustomization.builder().name("promo").internal(true)
                .configurationValues(Arrays.asList(new ConfigurationValue("limit", 3))).build();
        // Equality holds only because the value 3 comes back as an Integer, matching the Integer
        // autoboxed when the value was written.
        CatalogCustomization read = JsonUtils.convertFromJson(JsonUtils.convertToJson(written), CatalogCustomization.class);
        assertEquals(written, read);
    }

    @Test(expected = SerializerException.class)
    public void malformedJsonIsAnUncheckedSerializerException() {
        JsonUtils.convertFromJson("{not json", CatalogCustomization.class);
    }
}
