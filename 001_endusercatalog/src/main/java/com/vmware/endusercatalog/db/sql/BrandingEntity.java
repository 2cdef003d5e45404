/*
 * JPA entity for the branding table, with one row per tenant id holding an opaque branding
 * payload. Lombok provides accessors and constructors.
 */
package com.vmware.endusercatalog.db.sql;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "branding")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@SuppressFBWarnings(justification = "generated code")
public class BrandingEntity {

    @Id
    private String tenantId;

    /**
     * Excluded from equals and hashCode, so equality depends only on tenantId.
     */
    @Lob
    @EqualsAndHashCode.Exclude
    private byte[] brandingData;

}
