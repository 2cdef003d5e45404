/*
 * Holds one media item's id, content type and raw bytes; Lombok rejects nulls in its setters and
 * all-args constructor.
 */
package com.vmware.endusercatalog.domain.brand;

import lombok.NonNull;

@lombok.Builder(builderClassName = "Builder")
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
@lombok.Getter
@lombok.Setter
public class BrandingMedia {
    @NonNull
    private String mediaId;
    @NonNull
    private String contentType;
    @NonNull
    private byte[] mediaData;
}
