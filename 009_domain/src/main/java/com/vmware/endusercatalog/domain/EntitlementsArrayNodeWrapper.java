/*
 * Pairs a JSON array of entitlements with a flag saying whether the full set was loaded. Catalog
 * item details, device status and entitlement type are attached later through setters, so each
 * stays null until its setter is called.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.endusercatalog.domain.devices.DeviceStatus;

import java.util.Map;

public class EntitlementsArrayNodeWrapper {

    private final ArrayNode entitlements;
    /**
     * Fixed at construction; a false value tells readers the array may hold only part of the
     * entitlements.
     */
    private final boolean areAllEntitlementsLoaded;

    /**
     * Mutable extras kept apart from the constructor, so a wrapper can be built first and filled
     * in afterwards.
     */
    private Map<String, JsonNode> catalogItemDetails;
    private DeviceStatus deviceStatus;
    private EntitlementType type;

    public EntitlementsArrayNodeWrapper(ArrayNode entitlements, boolean areAllEntitlementsLoaded) {
        this.entitlements = entitlements;
        this.areAllEntitlementsLoaded = areAllEntitlementsLoaded;
    }

    /**
     * Returns the same array instance, so changes a caller makes to it show up through this
     * wrapper.
     */
    public ArrayNode getEntitlements() {
        return this.entitlements;
    }

    public DeviceStatus getDeviceStatus() {
        return this.deviceStatus;
    }

    public EntitlementType getType() {
        return type;
    }

    public boolean areAllEntitlementsLoaded() {
        return areAllEntitlementsLoaded;
    }

    public Map<String, JsonNode> getCatalogItemDetails() {
        return catalogItemDetails;
    }

    public void setCatalogItemDetails(Map<String, JsonNode> catalogItemDetails) {
        this.catalogItemDetails = catalogItemDetails;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setType(EntitlementType type) {
        this.type = type;
    }
}
