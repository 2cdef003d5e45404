package com.vmware.endusercatalog.toggles;

import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;

import java.util.List;
import java.util.Map;

/**
 * Represents an API service used for managing feature toggles.
 */
public interface TogglesService {

    /**
     * Returns Map of all system and tenant-level toggles.
     *
     * @param tenantId the tenant for which the toggles are evaluated
     * @return the mapped booleans with feature as key and status as value
     * @throws IllegalArgumentException if the tenantId is null
     */
    Map<FeatureType, Boolean> getToggles(String tenantId);

    /**
     * Adds the provided toggles to the toggle list of the tenant.
     * Existing toggles will be updated.
     *
     * @param tenantId the tenant to add or update the toggles
     * @param featureInfos feature toggles to be added or update
     * @throws IllegalArgumentException if the tenantId or featureInfos is null
     * or featureInfos is empty
     * @throws InvalidFeatureToggleInputException if tenantId is not a System level request
     * and if the featureInfos contain features not belonging to system level
     * @throws InvalidFeatureConfigurationException if the feature toggle set contains
     * conflicting toggles data
     */
    void addOrUpdateToggles(String tenantId, List<FeatureInfo> featureInfos);

    /**
     * Delete all entries for a tenant.
     *
     * @param tenantId tenant to delete entries
     * @throws IllegalArgumentException if the tenantId is null
     */
    void deleteToggles(String tenantId);

    /**
     * Returns the list of system toggles.
     *
     * @return the mapped booleans with feature as key and status as value
     */
    Map<FeatureType, Boolean> getSystemToggles();

    /**
     * Adds the provided system level feature toggles.
     * Existing toggles will be updated.
     *
     * @param featureInfos feature toggles to be added or update
     * @throws InvalidFeatureConfigurationException if the feature toggle set contains conflicting toggles data
     */
    void addOrUpdateSystemToggles(List<FeatureInfo> featureInfos);

    /**
     * Clear system level feature toggles.
     */
    void deleteSystemToggles();

    /**
     * Checks the status of the provided feature toggle type
     * for the specific tenant.
     *
     * @param tenantId the tenant, for which the feature is evaluated
     * @param featureType the type of feature to be checked
     * @throws IllegalArgumentException if tenantId is null
     */
    boolean isFeatureEnabled(String tenantId, FeatureType featureType);

    /**
     * Checks the status of the provided feature toggle type
     * for the specific tenant in config and fails if mismatch.
     *
     * @param featureType the type of feature to be checked
     * @param tenantId the tenant, for which the feature is evaluated
     * @param isFeatureEnabledInConfig the status of the same feature in application props
     * @throws IllegalArgumentException if tenantId is null
     * @throws FeatureToggleAndDataConfigMismatchException if the statuses differ
     */
    boolean checkFeatureToggleAndConfigParity(FeatureType featureType, String tenantId, Boolean isFeatureEnabledInConfig);

    /**
     * Method to add system toggles from the config file
     *
     * @param defaultFeatureConfigFile name of default feature config json file that needs to be added
     */
    void saveSystemToggles(String defaultFeatureConfigFile);
}
