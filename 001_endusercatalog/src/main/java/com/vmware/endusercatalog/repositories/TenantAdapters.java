package com.vmware.endusercatalog.repositories;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterConfigurationNotFoundException;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.mobileflows.MobileFlowsAdapterAttributes;
import com.vmware.endusercatalog.domain.okta.OktaAdapterAttributes;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Contains all adapters of a tenant.
 */
public class TenantAdapters implements Serializable {

    /**
     * The varargs constructor matches against this map with isInstance, so subclasses match.
     * getAttributesOptional looks up the exact class, so subclasses are rejected there.
     */
    private static final Map<Class<?>, AdapterType> ADAPTER_TYPE_FOR_CLASS = new HashMap<>();

    /**
     * JSON field name of the tenant ID. It is read by the JSON constructor.
     */
    static final String TENANT_ID_NAME = "tenantId";

    private final String tenantId;
    /**
     * Holds at most one attributes object per adapter type.
     */
    private final Map<AdapterType, AdapterAttributes> adapters = new HashMap<>();

    static {
        // Only these four classes are supported. A new adapter class needs an entry here, or the
        // varargs constructor and getAttributesOptional reject it.
        ADAPTER_TYPE_FOR_CLASS.put(WorkspaceAdapterAttributes.class, AdapterType.WORKSPACE);
        ADAPTER_TYPE_FOR_CLASS.put(MdmAdapterAttributes.class, AdapterType.MDM);
        ADAPTER_TYPE_FOR_CLASS.put(OktaAdapterAttributes.class, AdapterType.OKTA);
        ADAPTER_TYPE_FOR_CLASS.put(MobileFlowsAdapterAttributes.class, AdapterType.MOBILE_FLOWS);
    }

    /**
     * Construct tenant adapters configuration. This constructor is used when
     * marshaling JSON into this class.
     *
     * @param rootNode tree model node for the root of a JSON structure.
     */
    @JsonCreator
    public TenantAdapters(JsonNode rootNode) {
        Preconditions.checkArgument(rootNode != null, "Root node can't be null.");

        final JsonNode mdmNode = rootNode.get(AdapterType.MDM.getName());
        final JsonNode workspaceNode = rootNode.get(AdapterType.WORKSPACE.getName());
        // MDM or Workspace is required. A tenant with only Okta or Mobile Flows is rejected.
        if (mdmNode == null && workspaceNode == null) {
            throw new IllegalArgumentException("At least an adapter information is needed.");
        }

        final JsonNode tenantIdNode = rootNode.get(TENANT_ID_NAME);
        Preconditions.checkArgument(tenantIdNode != null, "Tenant ID is missing.");
        // Only this constructor lowercases the tenant ID. The other two store it exactly as given.
        this.tenantId = tenantIdNode.asText().toLowerCase();

        if (mdmNode != null) {
            add(new MdmAdapterAttributes(mdmNode));
        }

        if (workspaceNode != null) {
            add(new WorkspaceAdapterAttributes(workspaceNode));
        }

        final JsonNode oktaNode = rootNode.get(AdapterType.OKTA.getName());
        if (oktaNode != null) {
            add(new OktaAdapterAttributes(oktaNode));
        }

        final JsonNode mobileFlowsNode = rootNode.get(AdapterType.MOBILE_FLOWS.getName());
        if (Objects.nonNull(mobileFlowsNode)) {
            add(new MobileFlowsAdapterAttributes(mobileFlowsNode));
        }
    }

    /**
     * Construct tenant adapters configuration.
     *
     * @param tenantId tenant ID
     * @param adapters         adapters of the tenant
     */
    public TenantAdapters(String tenantId, Map<AdapterType, AdapterAttributes> adapters) {
        this.tenantId = tenantId;
        // Entries are copied, so later changes to the caller's map do not affect this instance. A
        // null map throws NullPointerException.
        this.adapters.putAll(adapters);
    }

    /**
     * Construct tenant adapters configuration with various adapter attributes.
     *
     * @param tenantId tenant ID
     * @param adapterAttributes attributes of one or more adapters of the tenant
     */
    public TenantAdapters(String tenantId, Object ... adapterAttributes) {
        this.tenantId = tenantId;

        // A null array, such as an explicit null argument, leaves the tenant with no adapters.
        // Null elements are skipped below.
        if (Objects.isNull(adapterAttributes)) {
            return;
        }

        Arrays.asList(adapterAttributes)
                .stream()
                .filter(Objects::nonNull)
                .forEach(adapterAttributesInstance -> {
                    // The first matching class wins, in HashMap iteration order. An object
                    // matching two classes would get an unpredictable type.
                    final AdapterType detectedType = ADAPTER_TYPE_FOR_CLASS
                            .entrySet()
                            .stream()
                            .filter(entry -> entry.getKey().isInstance(adapterAttributesInstance))
                            .map(Map.Entry::getValue)
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "No supported adapter type found for " + adapterAttributesInstance));

                    // Duplicates are rejected here, whereas add and addAdapters silently replace
                    // an existing entry.
                    if (this.adapters.containsKey(detectedType)) {
                        throw new IllegalArgumentException("Duplicate adapter type found for " + detectedType);
                    }

                    this.adapters.put(detectedType, AdapterAttributes.class.cast(adapterAttributesInstance));
                });
    }

    /**
     * Get tenant ID.
     *
     * @return tenant ID.
     */
    public String getTenantId() {
        return this.tenantId;
    }

    /**
     * Add adapters to the current tenantAdapters.
     *
     * @param adapters new adapters to be added
     */
    public void addAdapters(Map<AdapterType, AdapterAttributes> adapters) {
        // Entries of the same type already present are replaced.
        this.adapters.putAll(adapters);
    }

    /**
     * Delete an existing adapter from tenantAdapters.
     *
     * @param adapterType adapter type of adapter to delete.
     */
    public void deleteAdapter(AdapterType adapterType) {
        this.adapters.remove(adapterType);
    }

    /**
     * Get attributes for adapter type requested.
     *
     * @param adapterType type of adapter requested.
     * @param required    value indicating whether the adapter is required.
     * @return attributes for the adapter type requested wrapped in Optional.
     * @throws AdapterConfigurationNotFoundException if required adapter type has no attributes
     */
    @JsonIgnore
    public Optional<AdapterAttributes> getAdapterAttributes(AdapterType adapterType, boolean required) {
        final AdapterAttributes adapterAttributes = this.adapters.get(adapterType);

        // When required is true, a missing adapter throws instead of giving an empty Optional.
        if (required && adapterAttributes == null) {
            throw new AdapterConfigurationNotFoundException(adapterType);
        }

        return Optional.ofNullable(adapterAttributes);
    }

    /**
     * Get attributes for adapter type requested with type check, perform fail fast in case if adapter type is not known in compile time.
     *
     * @param attributesClass class of requested attributes
     * @param <T> attributes type
     * @return attributes for the adapter type requested wrapped in a checked cast
     * @throws AdapterConfigurationNotFoundException if required adapter type has no attributes
     */
    @JsonIgnore
    public <T> T getAttributes(Class<T> attributesClass) {
        // getAttributesOptional already rejects unsupported classes, so this throws only when a
        // supported adapter is not configured.
        return getAttributesOptional(attributesClass)
                .orElseThrow(() -> new AdapterConfigurationNotFoundException(ADAPTER_TYPE_FOR_CLASS.get(attributesClass)));
    }

    /**
     * Get attributes for adapter type requested with type check, perform fail fast in case if adapter type is not known in compile time.
     *
     * @param attributesClass class of requested attributes
     * @param <T> attributes type
     * @return attributes for the adapter type requested wrapped in Optional and in a checked cast
     * @throws IllegalArgumentException if the attributes class is not a supported adapter class
     */
    @JsonIgnore
    public <T> Optional<T> getAttributesOptional(Class<T> attributesClass) {
        // Looks up the exact class, so a subclass of a supported attributes class is rejected.
        final AdapterType adapterType = ADAPTER_TYPE_FOR_CLASS.get(attributesClass);

        Preconditions.checkArgument(Objects.nonNull(adapterType), "Unsupported adapter class");

        // Throws ClassCastException if the stored entry is not an instance of the requested class.
        return getAdapterAttributes(adapterType, false).map(attributesClass::cast);
    }


    /**
     * Update the MDM adapter comprising of the service attributes.
     *
     * @param domainName domain name
     * @param groupId    group ID
     * @param directoryName directory name
     */
    @JsonIgnore
    public void resetAdapterAttributes(String domainName, String groupId, String directoryName) {
        // Does nothing when no MDM adapter is configured. The existing object is changed in place,
        // and IllegalArgumentException is thrown if it is not MDM attributes.
        this.adapters.computeIfPresent(AdapterType.MDM, (adapterType, adapterAttributes) -> {
            final MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
            mdmAdapterAttributes.setDomainName(domainName);
            mdmAdapterAttributes.setGroupId(groupId);
            mdmAdapterAttributes.setDirectoryName(directoryName);

            return mdmAdapterAttributes;
        });
    }

    /**
     * Update the product version of the MDM adapter.
     *
     * @param productVersion product version
     */
    @JsonIgnore
    void resetMdmProductVersion(String productVersion) {
        // Package-private. It does nothing when no MDM adapter is configured.
        this.adapters.computeIfPresent(AdapterType.MDM, (adapterType, adapterAttributes) -> {
            final MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
            mdmAdapterAttributes.setProductVersion(productVersion);

            return mdmAdapterAttributes;
        });
    }

    /**
     * Update the service url for the MDM adapter.
     *
     * @param deviceServicesUrl device service url
     */
    @JsonIgnore
    public void setMdmDeviceServicesUrl(String deviceServicesUrl) {
        this.adapters.computeIfPresent(AdapterType.MDM, (adapterType, adapterAttributes) -> {
            // A plain cast, so a mismatched entry throws ClassCastException rather than
            // IllegalArgumentException.
            final MdmAdapterAttributes mdmAdapterAttributes = (MdmAdapterAttributes) adapterAttributes;
            mdmAdapterAttributes.setDeviceServicesUrl(deviceServicesUrl);

            return mdmAdapterAttributes;
        });
    }

    /**
     * Get all adapters of tenant.
     *
     * @return unmodifiable map of all adapters of tenant.
     */
    @JsonIgnore
    public Map<AdapterType, AdapterAttributes> getAdapters() {
        // This read-only view reflects later changes to the adapters, and the attribute objects
        // themselves stay mutable.
        return Collections.unmodifiableMap(this.adapters);
    }

    /**
     * Get all adapters of tenant keyed by adapter name. Used for JSON serialization.
     *
     * @return a map of adapter name to adapter attributes.
     */
    @JsonAnyGetter
    public Map<String, AdapterAttributes> getFlattenedAdapters() {
        // @JsonAnyGetter writes each adapter as a top-level field named by its type. These are the
        // same fields the JSON constructor reads.
        final Map<String, AdapterAttributes> jsonMap = new HashMap<>();
        this.adapters.forEach((key, value) -> {
            // The previous value is ignored, so two types with the same name would keep only the
            // last one.
            jsonMap.put(key.getName(), value);
        });

        return jsonMap;
    }

    /**
     * Get connection attributes for the specified adapter type.
     *
     * @param adapterType the type of adapter.
     * @return the adapter attributes.
     */
    @JsonIgnore
    public AdapterAttributes getConnectionAttributesFor(AdapterType adapterType) {
        // Returns null when the adapter is absent, unlike getAdapterAttributes.
        return this.adapters.get(adapterType);
    }


    /**
     * Add adapter attributes.
     *
     * @param tenantAttributes adapter attributes
     */
    public void add(AdapterAttributes tenantAttributes) {
        // The entry is keyed by the attributes' own type, so an existing adapter of that type is
        // replaced. A null argument throws NullPointerException.
        this.adapters.put(tenantAttributes.getAdapterType(), tenantAttributes);
    }

    /**
     * Check if MDM-only mode.
     *
     * @return true if MDM-only mode.
     */
    @JsonIgnore
    public boolean isMdmOnlyMode() {
        // This is true whenever Workspace is missing, even if MDM is also missing.
        return !isWorkspaceConfigured();
    }

    /**
     * Check if Workspace adapter is configured.
     *
     * @return true if the Workspace adapter is configured.
     */
    @JsonIgnore
    public boolean isWorkspaceConfigured() {
        return getAdapterAttributes(AdapterType.WORKSPACE, false).isPresent();
    }


    /**
     * Check if MDM adapter is configured.
     *
     * @return true if the MDM adapter is configured.
     */
    @JsonIgnore
    public boolean isMdmConfigured() {
        return getAdapterAttributes(AdapterType.MDM, false).isPresent();
    }


    /**
     * Check if Okta adapter is configured.
     *
     * @return true if the Okta adapter is configured.
     */
    @JsonIgnore
    public boolean isOktaConfigured() {
        return getAdapterAttributes(AdapterType.OKTA, false).isPresent();
    }


    /**
     * Check if Mobile Flows adapter is configured.
     *
     * @return true if the Mobile Flows adapter is configured.
     */
    @JsonIgnore
    public boolean isMobileFlowsConfigured() {
        return getAdapterAttributes(AdapterType.MOBILE_FLOWS, false).isPresent();
    }

    /**
     * Check if Workspace-only mode.
     *
     * @return true if Workspace-only mode.
     */
    @JsonIgnore
    public boolean isWorkspaceOnlyMode() {
        return isWorkspaceConfigured() && !isMdmConfigured();
    }

    /**
     * Convenience method to safely convert an adapter attribute into MDM adapter attributes.
     *
     * @param adapterAttributes - adapters attributes to convert
     * @return MdmAdapterAttributes
     */
    public static MdmAdapterAttributes typecastMdmAdapterAttributes(AdapterAttributes adapterAttributes) {
        // A null argument also fails the instanceof check and throws IllegalArgumentException.
        Preconditions.checkArgument((adapterAttributes instanceof MdmAdapterAttributes),
                "illegal typecast of adapter attributes");
        return (MdmAdapterAttributes) adapterAttributes;
    }

    /**
     * Convenience method to safely convert an adapter attribute into Okta adapter attributes.
     *
     * @param adapterAttributes - adapters attributes to convert
     * @return Okta adapter attributes
     */
    public static OktaAdapterAttributes typecastOktaAdapterAttributes(AdapterAttributes adapterAttributes) {
        Preconditions.checkArgument((adapterAttributes instanceof OktaAdapterAttributes),
                 "illegal typecast of adapter attributes");
        return (OktaAdapterAttributes) adapterAttributes;
    }

    /**
     * Convenience method to convert tenant adapters configuration into Mdm-Only tenant configuration.
     *
     * @param tenantAdapters tenant original adapters configuration
     * @return MDM-only tenant adapters configuration
     */
    public static TenantAdapters convertToMdmOnlyTenantAdapters(TenantAdapters tenantAdapters) {
        Preconditions.checkArgument(tenantAdapters.isMdmConfigured(),
         "MDM adapter must be configured to convert original tenant adapters to Mdm-Only form.");
        // Builds a new instance holding only the MDM entry. The attributes object is shared with
        // the original, and the input is left unchanged.
        return new TenantAdapters(tenantAdapters.getTenantId(),
                                  tenantAdapters.getAttributes(MdmAdapterAttributes.class));
    }
}
