/*
 * Composite JPA key for rating statistics, one per tenant id and app id. Lombok provides
 * accessors, constructors, and equals and hashCode over both fields.
 */
package com.vmware.endusercatalog.db.sql;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Embeddable
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Setter
@EqualsAndHashCode
@SuppressFBWarnings(justification = "generated code")
public class AppRatingStatisticsEmbeddedId implements Serializable {

    /**
     * The generated constructor follows declaration order, which from relies on, so reordering
     * these fields would swap its arguments.
     */
    private String tenantId;

    private String appId;

    public static AppRatingStatisticsEmbeddedId from(String tenantId, String appId) {
        return new AppRatingStatisticsEmbeddedId(tenantId, appId);
    }

}
