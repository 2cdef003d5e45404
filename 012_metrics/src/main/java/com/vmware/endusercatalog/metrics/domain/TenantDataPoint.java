/*
 * Tenant-level metric data point holding the UEM and IDM configuration flags and the client app
 * used. Jackson deserializes it through the Lombok builder, whose methods match the annotated
 * constructor's parameters.
 */
package com.vmware.endusercatalog.metrics.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(builder = TenantDataPoint.TenantDataPointBuilder.class)
public class TenantDataPoint extends BaseDataPoint implements Serializable {
    private static final long serialVersionUID = 1545433401000L;
    private static final String TYPE = "gb_metrics_tenant_data";
    private boolean isUEM;
    private boolean isIDM;
    private String appUsed;

    @Builder
    public TenantDataPoint(UUID id,
                           long epochTimeInSeconds,
                           String sessionId,
                           String tenantId,
                           boolean isUEM,
                           boolean isIDM,
                           String appUsed,
                           String awsRegion) {
        // The builder has no type parameter, so type is taken from TYPE and each point built here
        // is tagged as tenant data.
        super(id, TYPE, epochTimeInSeconds, sessionId, tenantId, awsRegion);
        this.isUEM = isUEM;
        this.isIDM = isIDM;
        this.appUsed = appUsed;
    }
}
