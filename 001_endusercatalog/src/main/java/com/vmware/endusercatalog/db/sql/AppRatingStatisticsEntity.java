/*
 * JPA entity for the appRatingStatistics table. It holds one opaque statistics payload per
 * tenant-and-app key.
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
@Table(name = "appRatingStatistics")
@Setter
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@SuppressFBWarnings(justification = "generated code")
public class AppRatingStatisticsEntity {

    @EmbeddedId
    private AppRatingStatisticsEmbeddedId id;

    /**
     * Left out of equals and hashCode so equality rests on the key alone. The bytes are stored as
     * a large object column.
     */
    @Lob
    @EqualsAndHashCode.Exclude
    private byte[] ratingStatisticsData;

}
