/*
 * Composite JPA key for ratings that pairs tenantIdAppId with userId. Lombok generates accessors,
 * both constructors, and equals and hashCode over both fields.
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
@EqualsAndHashCode
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Setter
@SuppressFBWarnings(justification = "generated code")
public class AppRatingEmbeddedId implements Serializable {
    /**
     * The generated constructor takes fields in declaration order, which from depends on. The
     * repository also queries by this field alone.
     */
    private String tenantIdAppId;

    private String userId;

    public static AppRatingEmbeddedId from(String tenantIdAppId, String userId) {
        return new AppRatingEmbeddedId(tenantIdAppId, userId);
    }

}
