/*
 * MDM authentication schemes; getName returns "CMS" or "Basic", while name() gives "BASIC" for the
 * latter.
 */
package com.vmware.endusercatalog.domain.mdm;

public enum MdmAuthenticationType {

    CMS("CMS"),
    BASIC("Basic");

    private final String name;

    MdmAuthenticationType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
