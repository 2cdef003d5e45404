/*
 * Holds a fixed, serializable set of enrollment values that are set once in the constructor and
 * only read afterwards.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

public class EnrollmentSettings implements Serializable {
    private static final long serialVersionUID = 6915850151479568956L;
    
    private final String groupId;
    /**
     * Stored as given; no range is checked here.
     */
    private final int enrollmentMode;
    private final boolean directEnrollment;
    private final String mdmEnrollUrl;

    public EnrollmentSettings (
        String groupId,
        int enrollmentMode,
        boolean directEnrollment,
        String mdmEnrollUrl
    ) {
        this.groupId = groupId;
        this.enrollmentMode = enrollmentMode;
        this.directEnrollment = directEnrollment;
        this.mdmEnrollUrl = mdmEnrollUrl;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public int getEnrollmentMode() {
        return this.enrollmentMode;
    }

    public boolean isDirectEnrollment() {
        return this.directEnrollment;
    }

    /**
     * When the URL is null, Jackson leaves the mdmEnrollUrl property out of the output entirely
     * rather than writing null.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final  String getMdmEnrollUrl() {
        return this.mdmEnrollUrl;
    }
}
