/*
 * JPA entity for the appRating table, holding one opaque rating payload per composite key. Lombok
 * provides accessors and constructors.
 */
package com.vmware.endusercatalog.db.sql;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "appRating")
@Setter
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@SuppressFBWarnings(justification = "generated code")
public class AppRatingEntity {
    @EmbeddedId
    private AppRatingEmbeddedId id;

    /**
     * Excluded from equals and hashCode, so entities with the same key compare equal whatever
     * their payload bytes.
     */
    @Lob
    @EqualsAndHashCode.Exclude
    private byte[] appRatingData;

}
