/*
 * Stores feature toggles per tenant as a JSON set of FeatureInfo in the persistence engine's
 * TOGGLES bucket, using one reserved tenant key for the system-level set. Reads load the system
 * set, split it into enabled and disabled buckets, and lay any tenant overrides on top. Tenant
 * writes are checked against the system set, merged into the stored set by feature type, and
 * stripped of entries that equal a system entry before being persisted. The constructor seeds or
 * syncs the system set from a JSON config file, and every call reads the store again instead of
 * caching.
 */
package com.vmware.endusercatalog.toggles;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.endusercatalog.api.web.common.ToggleUtils;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The implementation of TogglesService.
 */
public class TogglesServiceImpl implements TogglesService {

    private static final String TENANT_ID_CANT_BE_NULL = "Tenant ID can't be null.";
    /**
     * Reserved tenant id under which system toggles are stored; getToggles and addOrUpdateToggles
     * treat it as the system level rather than as a tenant.
     */
    private static final String SYSTEM_TOGGLE_TENANT = "systemToggleTenant";
    /**
     * Keys of the map built by loadSystemToggles, which always holds both of them.
     */
    private static final String ENABLED_FOR_KEY = "enabled";
    private static final String DISABLED_FOR_KEY = "disabled";
    private final PersistenceEngine persistenceEngine;

    /**
     * Returns a feature toggle service instance.
     */
    public TogglesServiceImpl(PersistenceEngine persistenceEngine,
                              String defaultFeatureConfigFile, boolean readOnly) {
        // The engine must be assigned before the sync below, because the sync reads and writes
        // through it.
        Preconditions.checkArgument(persistenceEngine != null, "Persistence engine client can't be null.");
        this.persistenceEngine = persistenceEngine;

        // Runs during construction, so a missing, malformed or conflicting config file can make
        // construction fail with a config exception.
        synchronizeSystemTogglesWithConfigFile(defaultFeatureConfigFile, readOnly);
    }

    @Override
    public Map<FeatureType, Boolean> getToggles(String tenantId) {
        Preconditions.checkArgument(tenantId != null, TENANT_ID_CANT_BE_NULL);
        Map<FeatureType, Boolean> calculatedToggles = new HashMap<>(0);

        // If no system toggles are stored, the result stays empty even for a tenant that has its
        // own stored data.
        Map<String, Set<FeatureInfo>> systemToggleFeatures = loadSystemToggles();
        if (!isSystemFeaturesEmpty(systemToggleFeatures)) {
            // Handles the case where system level toggles are being retrieved,
            // i.e., absolute

            if (SYSTEM_TOGGLE_TENANT.equals(tenantId)) {
                convertToFeatureMap(calculatedToggles, systemToggleFeatures);
            } else {
                // Example: system enabled {A}, disabled {B}, tenant stored {B enabled} gives the
                // map A=true, B=true.
                Set<FeatureInfo> tenantToggleData = storedTenantToggleData(tenantId);

                // Handles the other cases, where feature status must be determined (if present)
                // from tenant level, otherwise globally.
                convertComputedFeatureSetToHolisticFeatureMap(tenantToggleData, calculatedToggles, systemToggleFeatures);
            }
        }

        return calculatedToggles;
    }

    @Override
    public void addOrUpdateToggles(String tenantId, List<FeatureInfo> featureInfos) {
        Preconditions.checkArgument(tenantId != null, TENANT_ID_CANT_BE_NULL);
        Preconditions.checkArgument(
            featureInfos != null && !featureInfos.isEmpty(), "Feature toggles in null or empty");

        Set<FeatureInfo> enabledToggles = getEnabledToggles(featureInfos);
        Set<FeatureInfo> disabledToggles = getDisabledToggles(featureInfos);

        // Validate that no feature is both enabled and disabled
        if (setsOverlap(enabledToggles, disabledToggles)) {
            // Overlap is decided by feature type, so a list holding A enabled and A disabled is
            // rejected before anything is read or written.
            throw new InvalidFeatureConfigurationException(tenantId);
        }

        Map<String, Set<FeatureInfo>> systemToggleFeatures = loadSystemToggles();
        // For requests not using the system level tenant,
        // we check the input set against the system toggles
        // and if they're not a subset then we disallow.
        if (!SYSTEM_TOGGLE_TENANT.equals(tenantId) && !isInputFeaturesSetSubsetOfSystemFeaturesSet(
                systemToggleFeatures, Sets.union(enabledToggles, disabledToggles))) {
            // Only feature types are compared. With no system toggles stored, every non-system
            // request fails here, because the input is non-empty and there is nothing for it to
            // match.
            throw new InvalidFeatureToggleInputException(tenantId);
        }

        Set<FeatureInfo> storedTenantToggleData = storedTenantToggleData(tenantId);
        // Captured before merging so the method can tell later whether a record existed that now
        // has to be deleted.
        boolean isStoredFeaturesSetEmpty = storedTenantToggleData.isEmpty();

        // Update/Insert input set into stored feature set
        disabledToggles.forEach(featureInfo -> {
            // Replacing by feature type keeps at most one entry per type; the overlap check above
            // ensures the two loops never touch the same type.
            storedTenantToggleData.removeIf(storedToggle -> storedToggle.getFeatureType() == featureInfo.getFeatureType());
            storedTenantToggleData.add(featureInfo);
        });
        enabledToggles.forEach(featureInfo -> {
            storedTenantToggleData.removeIf(storedToggle -> storedToggle.getFeatureType() == featureInfo.getFeatureType());
            storedTenantToggleData.add(featureInfo);
        });

        // Remove the now redundant data prior to persisting
        Map<FeatureType, Boolean> featureTypeBooleanMap = new HashMap<>();
        if (SYSTEM_TOGGLE_TENANT.equals(tenantId)) {
            // Perform updates to the in-memory system level data and then
            // update the store
            updateInMemorySystemFeatureToggles(systemToggleFeatures, storedTenantToggleData);
            convertToFeatureMap(featureTypeBooleanMap, systemToggleFeatures);
        } else {
            // Example: system enabled {A}, tenant input A enabled and B disabled with B enabled at
            // system level; A is dropped as redundant and only B disabled is kept.
            removeCommonFeatureToggles(storedTenantToggleData, systemToggleFeatures.get(ENABLED_FOR_KEY));
            removeCommonFeatureToggles(storedTenantToggleData, systemToggleFeatures.get(DISABLED_FOR_KEY));

            convertComputedFeatureSetToHolisticFeatureMap(
                storedTenantToggleData, featureTypeBooleanMap, systemToggleFeatures);
        }

        // Delete the stored data if it's not empty and is marked empty at this point
        if (!isStoredFeaturesSetEmpty && storedTenantToggleData.isEmpty()) {
            deleteToggles(tenantId);
        } else if (!storedTenantToggleData.isEmpty()) {
            // Writes the whole merged set as JSON under the tenant id, replacing what was stored.
            persistenceEngine.update(
                BucketType.TOGGLES, tenantId, null,
                new PersistenceDataHolder(JsonUtils.convertToJson(storedTenantToggleData), 1L));
        }
    }

    @Override
    public void deleteToggles(String tenantId) {
        Preconditions.checkArgument(tenantId != null, TENANT_ID_CANT_BE_NULL);
        persistenceEngine.delete(BucketType.TOGGLES, tenantId, null);
    }

    @Override
    public boolean isFeatureEnabled(String tenantId, FeatureType featureType) {
        // A feature type missing from both system and tenant data counts as disabled.
        return getToggles(tenantId).getOrDefault(featureType, Boolean.FALSE);
    }

    @Override
    public boolean checkFeatureToggleAndConfigParity(
            FeatureType featureType, String tenantId, Boolean configState) {
        boolean featureEnabled = isFeatureEnabled(tenantId, featureType);
        // configState is unboxed for this comparison, so it must not be null.
        if (featureEnabled != configState) {
            throw new FeatureToggleAndDataConfigMismatchException(featureType, tenantId);
        }

        return true;
    }

    @Override
    public Map<FeatureType, Boolean> getSystemToggles() {
        // The reserved id makes getToggles return the system values without any tenant overlay.
        return getToggles(SYSTEM_TOGGLE_TENANT);
    }

    @Override
    public void addOrUpdateSystemToggles(List<FeatureInfo> featureInfos) {
        // The system path of addOrUpdateToggles skips the subset check, so this is how new feature
        // types are introduced.
        addOrUpdateToggles(SYSTEM_TOGGLE_TENANT, featureInfos);
    }

    @Override
    public void deleteSystemToggles() {
        deleteToggles(SYSTEM_TOGGLE_TENANT);
    }

    @Override
    public void saveSystemToggles(String defaultFeatureConfigFile) {
        // The file name is checked first, then the engine type, and only then is the file read.
        Preconditions.checkArgument(!StringUtils.isEmpty(defaultFeatureConfigFile), "Config file name empty.");
        checkOperationValidityForOnPrem();
        saveSystemTogglesFromConfigFile(defaultFeatureConfigFile);
    }

    private void checkOperationValidityForOnPrem() {
        // Allowed only when the engine is not a cloud engine; otherwise
        // FeatureToggleOperationNotSupportedException is thrown.
        checkOperationValidityForThisSetup(!this.persistenceEngine.isCloudEngine());
    }

    private void saveSystemTogglesFromConfigFile(String defaultFeatureConfigFile) {
        Set<FeatureInfo> featuresEnabledAtSystemLevel = new HashSet<>();
        Set<FeatureInfo> featuresDisabledAtSystemLevel = new HashSet<>();

        JsonNode jsonNode = JsonUtils.createJsonNode(defaultFeatureConfigFile);

        // A null result or any JSON other than an array leads to
        // InvalidSystemFeatureToggleInputException.
        if (Objects.nonNull(jsonNode) && jsonNode.isArray()) {
            divideIntoSets(
                (ArrayNode) jsonNode, featuresEnabledAtSystemLevel, featuresDisabledAtSystemLevel);

            if (setsOverlap(featuresEnabledAtSystemLevel, featuresDisabledAtSystemLevel)) {
                throw new InvalidFeatureConfigurationException(SYSTEM_TOGGLE_TENANT);
            }

            // Replaces the stored system record as a whole, so feature types that are absent from
            // the file are no longer stored.
            saveSystemToggles(featuresEnabledAtSystemLevel, featuresDisabledAtSystemLevel);
        } else {
            throw new InvalidSystemFeatureToggleInputException();
        }
    }

    /**
     * Parses the file the same way as saveSystemTogglesFromConfigFile, but returns an empty set
     * for a null or non-array result and does not check for conflicts.
     */
    private Set<FeatureInfo> getSystemTogglesDataFromConfigFile(String defaultFeatureConfigFile) {
        JsonNode jsonNode = JsonUtils.createJsonNode(defaultFeatureConfigFile);
        Set<FeatureInfo> featuresInfoSetFromConfigFile = new HashSet<>();

        if (Objects.nonNull(jsonNode) && jsonNode.isArray()) {
            // Entries for which FeatureInfo.from returns an empty Optional are skipped.
            jsonNode.iterator().forEachRemaining(featureNode ->
                FeatureInfo.from(featureNode.get("featureName").asText(),
                    featureNode.get("enabled").asBoolean())
                    .ifPresent(featuresInfoSetFromConfigFile::add));
        }

        return featuresInfoSetFromConfigFile;
    }

    // Always called internally.
    private Map<String, Set<FeatureInfo>> loadSystemToggles() {

        // Splits the stored system set by each entry's enabled flag; the result holds fresh
        // mutable sets under both keys, so callers may get and modify them without null checks.
        Set<FeatureInfo> systemToggleData = storedTenantToggleData(SYSTEM_TOGGLE_TENANT);
        Set<FeatureInfo> featuresEnabledAtSystemLevel = new HashSet<>();
        Set<FeatureInfo> featuresDisabledAtSystemLevel = new HashSet<>();

        systemToggleData.forEach(featureInfo -> {
            if (featureInfo.isEnabled()) {
                featuresEnabledAtSystemLevel.add(featureInfo);
            } else {
                featuresDisabledAtSystemLevel.add(featureInfo);
            }
        });

        Map<String, Set<FeatureInfo>> systemFeatures = new HashMap<>();
        systemFeatures.put(ENABLED_FOR_KEY, featuresEnabledAtSystemLevel);
        systemFeatures.put(DISABLED_FOR_KEY, featuresDisabledAtSystemLevel);

        return systemFeatures;
    }

    // Always called internally.
    private void saveSystemToggles(
        Set<FeatureInfo> featuresEnabledAtSystemLevel,
        Set<FeatureInfo> featuresDisabledAtSystemLevel) {
        // Both sets are merged into one, matching the single-set format that
        // storedTenantToggleData reads back.
        Set<FeatureInfo> systemTenantToggleData = new HashSet<>();
        systemTenantToggleData.addAll(featuresEnabledAtSystemLevel);
        systemTenantToggleData.addAll(featuresDisabledAtSystemLevel);
        PersistenceDataHolder persistenceDataHolder =
            new PersistenceDataHolder(JsonUtils.convertToJson(systemTenantToggleData), 1L);

        // overwrite existing/stored system feature toggle data
        persistenceEngine.update(BucketType.TOGGLES, SYSTEM_TOGGLE_TENANT,
            null, persistenceDataHolder);
    }

    private void checkOperationValidityForThisSetup(boolean validOperation) {
        if (!validOperation) {
            throw new FeatureToggleOperationNotSupportedException();
        }
    }

    private boolean isInputFeaturesSetSubsetOfSystemFeaturesSet(
        Map<String, Set<FeatureInfo>> systemToggleFeatures,
        Set<FeatureInfo> inputFeatures) {
        // Example: system A disabled, input A enabled passes, because only the type is compared
        // and not the value.
        Set<FeatureInfo> systemFeatures = Sets.union(
            systemToggleFeatures.get(ENABLED_FOR_KEY), systemToggleFeatures.get(DISABLED_FOR_KEY));

        return inputFeatures.stream()
            .allMatch(featureInfo -> systemFeatures.stream()
                .anyMatch(systemFeature -> featureInfo.getFeatureType() == systemFeature.getFeatureType()));
    }

    private Set<FeatureInfo> getEnabledToggles(List<FeatureInfo> featureInfos) {
        return featureInfos.stream()
            .filter(FeatureInfo::isEnabled)
            .collect(Collectors.toSet());
    }

    private Set<FeatureInfo> getDisabledToggles(List<FeatureInfo> featureInfos) {
        return featureInfos.stream()
            .filter(featureInfo -> !featureInfo.isEnabled())
            .collect(Collectors.toSet());
    }

    private Set<FeatureInfo> storedTenantToggleData(String tenantId) {
        // A missing record yields a new empty HashSet, so callers can always modify the result.
        return persistenceEngine.get(BucketType.TOGGLES, tenantId, null)
            .map(tenantToggleData -> ToggleUtils.convertTogglesJsonToFeatureInfoSet(tenantToggleData.getData()))
            .orElseGet(HashSet::new);
    }

    private boolean isSystemFeaturesEmpty(Map<String, Set<FeatureInfo>> systemToggleFeatures) {
        // True when the map is empty or both of its buckets are null or empty.
        return CollectionUtils.isEmpty(systemToggleFeatures) ||
            (CollectionUtils.isEmpty(systemToggleFeatures.get(ENABLED_FOR_KEY)) &&
                CollectionUtils.isEmpty(systemToggleFeatures.get(DISABLED_FOR_KEY)));
    }

    private void divideIntoSets(ArrayNode featureNodes,
                                Set<FeatureInfo> featuresEnabledAtSystemLevel,
                                Set<FeatureInfo> featuresDisabledAtSystemLevel) {

        // Same parsing rule as getSystemTogglesDataFromConfigFile, but each entry is routed into
        // the enabled or disabled output set.
        featureNodes.iterator().forEachRemaining(
            featureNode -> FeatureInfo.from(featureNode.get("featureName").asText(),
                featureNode.get("enabled").asBoolean())
                .ifPresent(featureInfo -> {
                        if (featureInfo.isEnabled()) {
                            featuresEnabledAtSystemLevel.add(featureInfo);
                        } else {
                            featuresDisabledAtSystemLevel.add(featureInfo);
                        }
                    }
                ));
    }

    private static boolean setsOverlap(
        Set<FeatureInfo> enabledToggles, Set<FeatureInfo> disabledToggles) {
        // Compares every pair by feature type, so the cost is the product of the two set sizes.
        return enabledToggles.stream().anyMatch(enabledToggle ->
            disabledToggles.stream().anyMatch(disabledToggle ->
                enabledToggle.getFeatureType() == disabledToggle.getFeatureType()));
    }

    private static void removeCommonFeatureToggles(
        Set<FeatureInfo> targetTogglesSet, Set<FeatureInfo> sourceTogglesSet) {
        // Works on a copy so that retainAll leaves the caller's target set intact until the single
        // removeAll; matching uses FeatureInfo equality, not feature type alone.
        Set<FeatureInfo> intersectionTogglesSet = new HashSet<>(targetTogglesSet);
        intersectionTogglesSet.retainAll(sourceTogglesSet);
        targetTogglesSet.removeAll(intersectionTogglesSet);
    }

    private void updateInMemorySystemFeatureToggles(
        Map<String, Set<FeatureInfo>> systemToggleFeatures,
        Set<FeatureInfo> sourceTogglesSet) {
        // Each feature is removed from both buckets before being added to the one that matches its
        // new state, so a type never sits in both buckets.
        sourceTogglesSet.forEach(featureInfo -> {
            systemToggleFeatures.get(ENABLED_FOR_KEY)
                .removeIf(storedToggle -> storedToggle.getFeatureType() == featureInfo.getFeatureType());
            systemToggleFeatures.get(DISABLED_FOR_KEY)
                .removeIf(storedToggle -> storedToggle.getFeatureType() == featureInfo.getFeatureType());

            if (featureInfo.isEnabled()) {
                systemToggleFeatures.get(ENABLED_FOR_KEY).add(featureInfo);
            } else {
                systemToggleFeatures.get(DISABLED_FOR_KEY).add(featureInfo);
            }
        });
    }

    private void convertComputedFeatureSetToHolisticFeatureMap(
        Set<FeatureInfo> computedFeatureSet,
        Map<FeatureType, Boolean> targetFeatureMap,
        Map<String, Set<FeatureInfo>> systemToggleFeatures) {
        // First put all the system level features and then
        // put all tenant level features on top.
        convertToFeatureMap(targetFeatureMap, systemToggleFeatures);
        // Runs after the system values are written, so tenant entries override system ones of the
        // same type.
        computedFeatureSet.forEach(feature ->
            targetFeatureMap.put(feature.getFeatureType(), feature.isEnabled()));
    }

    private void convertToFeatureMap(
        Map<FeatureType, Boolean> targetFeatureMap,
        Map<String, Set<FeatureInfo>> systemToggleFeatures) {
        systemToggleFeatures.get(ENABLED_FOR_KEY).forEach(
            featureInfo -> targetFeatureMap.put(featureInfo.getFeatureType(), Boolean.TRUE));
        // Disabled entries are written after enabled ones, so if a type appeared in both buckets
        // it would end up false.
        systemToggleFeatures.get(DISABLED_FOR_KEY).forEach(
            featureInfo -> targetFeatureMap.put(featureInfo.getFeatureType(), Boolean.FALSE));
    }

    private void synchronizeSystemTogglesWithConfigFile(
        String defaultFeatureConfigFile, boolean readOnly) {
        Preconditions.checkArgument(defaultFeatureConfigFile != null,
            "Feature config file can't be null.");

        // Read before the possible write below, so on a cloud engine with an empty store the diff
        // is computed against this empty set, and every file feature is applied again through
        // addOrUpdateSystemToggles.
        Set<FeatureInfo> systemTogglesFromPersistence = storedTenantToggleData(SYSTEM_TOGGLE_TENANT);
        // Writes from the file unless readOnly, and only when no system toggles are stored or the
        // engine is not a cloud engine; non-cloud setups therefore take the file as-is on each
        // construction.
        if (!(readOnly) && (systemTogglesFromPersistence.isEmpty() ||
            !persistenceEngine.isCloudEngine())) {
            saveSystemTogglesFromConfigFile(defaultFeatureConfigFile);
        }

        // Non-cloud engines need no diff because the file was written above, or skipped because of
        // readOnly.
        if (!persistenceEngine.isCloudEngine()) {
            return;
        }

        Set<FeatureInfo> systemTogglesFromConfigFile =
            getSystemTogglesDataFromConfigFile(defaultFeatureConfigFile);
        List<FeatureInfo> systemToggleDiff =
            calculateSystemToggleDiff(systemTogglesFromPersistence, systemTogglesFromConfigFile);

        if (CollectionUtils.isEmpty(systemToggleDiff)) {
            return;
        }

        // Merges instead of overwriting, and runs even when readOnly is true.
        addOrUpdateSystemToggles(systemToggleDiff);
    }

    private List<FeatureInfo> calculateSystemToggleDiff(
        Set<FeatureInfo> systemTogglesFromPersistence,
        Set<FeatureInfo> systemTogglesFromConfigFile) {
        List<FeatureInfo> systemToggleDiff = new ArrayList<>();

        // Only entries from the file are examined, so stored features that are missing from the
        // file are left untouched.
        systemTogglesFromConfigFile.forEach(featureInfo -> {
                if (this.isFeatureToBeAddedToDiff(featureInfo, systemTogglesFromPersistence)) {
                    systemToggleDiff.add(featureInfo);
                }
            }
        );

        return systemToggleDiff;
    }

    private boolean isFeatureToBeAddedToDiff(FeatureInfo featureInfoFromConfig,
                                             Set<FeatureInfo> systemTogglesFromPersistence) {
        // A type that is not stored counts as not enabled here.
        boolean isFeatureEnabledInPersistence = systemTogglesFromPersistence.stream()
            .filter(featureInfo -> featureInfo.getFeatureType() == featureInfoFromConfig.getFeatureType())
            .findFirst()
            .map(FeatureInfo::isEnabled)
            .orElse(Boolean.FALSE);

        // Cases: stored enabled leads to no change, whatever the file says; stored disabled with
        // file disabled is equal and leads to no change; stored disabled with file enabled is
        // added; a type that is not stored is added. This sync therefore never disables a stored
        // feature.
        return !isFeatureEnabledInPersistence &&
            !systemTogglesFromPersistence.contains(featureInfoFromConfig);
    }
}
