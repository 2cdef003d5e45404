/*
 * Deployment modes a caller can tag or compare against.
 */
package com.vmware.endusercatalog.domain;

public enum DeploymentMode {
    HOSTED,
    SVA,
    UNKNOWN
}
