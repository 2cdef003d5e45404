package com.vmware.endusercatalog.localization;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the exceptions whose message is localized: the subclass names its bundle key with
 * {@link MsgKey}, and the arguments given here fill the key's placeholders.
 */
public class LocalizationParamValueException extends RuntimeException {

    private final Object[] args;

    private final Map<String, Object> map;

    public LocalizationParamValueException(Throwable cause) {
        this(cause, null, (Object[]) null);
    }

    public LocalizationParamValueException(Throwable cause, Object... args) {
        this(cause, null, args);
    }

    public LocalizationParamValueException(Throwable cause, Map<String, Object> map, Object... args) {
        super(cause);
        this.args = args == null ? new Object[0] : args;
        this.map = map == null ? Collections.emptyMap() : map;
    }

    public Object[] getArgs() {
        return args;
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
