/*
 * Common fields for metric data points. Jackson writes id and type under the keys "@id" and
 * "@type", and each subclass sets type from its own constant.
 */
package com.vmware.endusercatalog.metrics.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class BaseDataPoint {
    @JsonProperty("@id")
    private UUID id;
    @JsonProperty("@type")
    private String type;
    private long epochTimeInSeconds;
    private String sessionId;
    private String tenantId;
    private String awsRegion;
}
