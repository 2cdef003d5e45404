package com.vmware.endusercatalog.db.domain;

/**
 * Marker interface for persisted DTOs.
 */
public interface BaseDto {

}
