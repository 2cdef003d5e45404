/*
 * JPA entity for the blobs table that pairs stored bytes with their content type under a
 * tenant-and-blob key. Lombok also adds a builder whose class is named Builder.
 */
package com.vmware.endusercatalog.db.sql;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "blobs")
@Getter
@Setter
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
@SuppressFBWarnings(justification = "generated code")
public class BlobEntity {

    @EmbeddedId
    private BlobEmbeddedId id;

    private String contentType;

    /**
     * Large object column holding the raw content.
     */
    @Lob
    private byte[] blobData;
}
