/*
 * Composite JPA key naming a blob by tenant id and blob id. Lombok provides accessors,
 * constructors, and equals and hashCode over both fields.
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
public class BlobEmbeddedId implements Serializable {
    private String tenantId;

    private String blobId;

    /**
     * Fills the key through setters, so the result does not depend on field declaration order.
     */
    public static BlobEmbeddedId from(String tenantId, String blobId) {
        BlobEmbeddedId id = new BlobEmbeddedId();
        id.setTenantId(tenantId);
        id.setBlobId(blobId);
        return id;
    }
}
