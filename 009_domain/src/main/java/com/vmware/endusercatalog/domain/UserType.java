package com.vmware.endusercatalog.domain;

/**
 * The identity server's user types: the internal ones (LOCAL, JIT, OPERATOR) and PROVISIONED, a
 * user synced from a directory.
 */
public enum UserType {
    LOCAL,
    JIT,
    OPERATOR,
    PROVISIONED
}
