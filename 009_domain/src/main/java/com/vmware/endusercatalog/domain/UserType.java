package com.vmware.endusercatalog.domain;

/**
 * The identity server's internal user types.
 */
public enum UserType {
    LOCAL,
    JIT,
    OPERATOR
}
