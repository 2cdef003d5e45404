/*
 * Builds and updates a tenant's TenantCustomizations from two sources. One is a config listing
 * whose JSON body holds an items array of named entries; the other is single
 * TenantConfigChangeNotification messages. createTenantCustomizations runs every JSON entry
 * through a fixed chain of per-setting setters. Each setter uses an Optional filter pair to match
 * the entry name against one SupportedNotificationType and to validate the value before writing.
 * setNotificationInTenantCustomizations first checks that a notification's attribute is supported
 * and its timestamp is newer, then runs the notification setters and records the timestamp in
 * per-attribute metadata. readNotifications turns raw message text into notification objects for
 * that path.
 */
package com.vmware.endusercatalog.workspace;

import static com.vmware.endusercatalog.domain.TenantCustomizations.SUPPORTED_NOTIFICATION_TYPE_KEYS;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.endusercatalog.domain.DefaultConfigChangeNotification;
import com.vmware.endusercatalog.domain.TenantConfigChangeNotification;
import com.vmware.endusercatalog.domain.TenantCustomizationMetadata;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.TenantCustomizations.CustomTabPosition;
import com.vmware.endusercatalog.domain.TenantCustomizations.PlatformType;
import com.vmware.endusercatalog.domain.TenantCustomizations.SupportedNotificationType;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * A Spring bean so TogglesService can be injected. Apart from that service and the mapper used by
 * readNotifications it keeps no state, and each setter writes only into the TenantCustomizations
 * passed to it.
 */
@Component
public class TenantCustomizationsUtil {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantCustomizationsUtil.class);

    /**
     * Field names read from the listing JSON: ITEMS holds the array of entries, VALUE each entry's
     * setting value and DEFAULT its operator-default flag.
     */
    public static final String ITEMS = "items";
    public static final String VALUE = "value";
    public static final String DEFAULT = "default";
    /**
     * Exact lower-case texts accepted by the boolean validators; a value such as "True" or "1"
     * fails both comparisons and the setting is left unchanged.
     */
    public static final String TRUE_LITERAL = Boolean.TRUE.toString();
    public static final String FALSE_LITERAL = Boolean.FALSE.toString();
    /**
     * Jackson's asText on a JSON null node returns this text, so comparing against it rejects both
     * an explicit null value and the literal string "null".
     */
    public static final String NULL_LITERAL = "null";

    /**
     * Used only by readNotifications to deserialize message bodies; the Okta setters parse their
     * nested JSON through JsonUtils instead.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Consulted only to decide the nativenav flag per tenant in createTenantCustomizations.
     */
    @Autowired
    private TogglesService togglesService;

    /**
     * Applies one change notification to existing customizations in place. Every setter is called,
     * but each compares the notification's attribute with its own type and does nothing otherwise.
     * The metadata update runs last and does not depend on the value passing validation: a
     * notification for a supported boolean key with value "yes" changes no setting yet still
     * records its timestamp.
     */
    public void setNotificationInTenantCustomizations(TenantConfigChangeNotification notification,
        TenantCustomizations tenantCustomizations) {

        // Stale or unsupported notifications stop here, so neither the setting nor the stored
        // timestamp is touched.
        if (!isUpdateNeeded(tenantCustomizations, notification)) {
            return;
        }

        addSuppressLaunchDialogForPlatformToTenantCustomizations(tenantCustomizations, notification);
        setUseNonNPAPIForCitrixLaunchToTenantCustomizations(tenantCustomizations, notification);
        setTermsOfUseApplicableToTenantCustomizations(tenantCustomizations, notification);
        setBookmarkRecommendedAppsToTenantCustomizations(tenantCustomizations, notification);
        setHideBookmarksTabToTenantCustomizations(tenantCustomizations, notification);
        setHideCatalogTabToTenantCustomizations(tenantCustomizations, notification);
        setHidePeopleTabToTenantCustomizations(tenantCustomizations, notification);
        setPeopleSearchEnabledToTenantCustomizations(tenantCustomizations, notification);
        setHideSupportTabToTenantCustomizations(tenantCustomizations, notification);
        setCustomTabUrlToTenantCustomizations(tenantCustomizations, notification);
        setCustomLabelToTenantCustomizations(tenantCustomizations, notification);
        setCustomTabPositionToTenantCustomizations(tenantCustomizations, notification);
        setVacTelemetryOptOutStatusToTenantCustomizations(tenantCustomizations, notification);
        setOktaConfigToTenantCustomizations(tenantCustomizations, notification);
        // Stores this notification's timestamp so the next isUpdateNeeded call for the same
        // attribute compares against it; after a notification at 200, one at 150 for the same key
        // is ignored.
        updateTenantCustomizationMetadata(tenantCustomizations, notification);

    }


    /**
     * Builds a fresh TenantCustomizations from a listing response whose body is expected to
     * contain an items array. Each entry is offered to every setter, and a later entry with the
     * same name overwrites what an earlier one set. The result is always wrapped with Optional.of,
     * so this method never returns an empty Optional.
     */
    public Optional<TenantCustomizations> createTenantCustomizations(ResponseEntity<JsonNode> responseEntity,
        String tenantId) {

        // The cast assumes items is a JSON array.
        ArrayNode configEntries = (ArrayNode) responseEntity.getBody().get(ITEMS);

        TenantCustomizations tenantCustomizations = new TenantCustomizations();

        // Setters whose matcher does not accept this entry's name skip it, so one entry changes
        // only the settings keyed to its name, plus its operator-default metadata.
        configEntries.forEach(configEntry -> {
            addSuppressLaunchDialogForPlatformToTenantCustomizations(tenantCustomizations, configEntry);
            setUseNonNPAPIForCitrixLaunchToTenantCustomizations(tenantCustomizations, configEntry);
            setTermsOfUseApplicableToTenantCustomizations(tenantCustomizations, configEntry);
            setBookmarkRecommendedAppsToTenantCustomizations(tenantCustomizations, configEntry);
            setHideBookmarksTabToTenantCustomizations(tenantCustomizations, configEntry);
            setHideCatalogTabToTenantCustomizations(tenantCustomizations, configEntry);
            setHidePeopleTabToTenantCustomizations(tenantCustomizations, configEntry);
            setPeopleSearchEnabledToTenantCustomizations(tenantCustomizations, configEntry);
            setHideSupportTabToTenantCustomizations(tenantCustomizations, configEntry);
            setCustomTabUrlToTenantCustomizations(tenantCustomizations, configEntry);
            setCustomLabelToTenantCustomizations(tenantCustomizations, configEntry);
            setCustomTabPositionToTenantCustomizations(tenantCustomizations, configEntry);
            setVacTelemetryOptOutStatusToTenantCustomizations(tenantCustomizations, configEntry);
            // Runs for any entry whose name is a supported key, independently of the value setters
            // above, so one entry can set both a setting and its metadata.
            setOperatorDefaultToTenantCustomizations(tenantCustomizations, configEntry);
            // This is recomputed after every entry from whatever URL has been set so far. After
            // the loop it reflects whether any entry supplied a custom tab URL. With an empty
            // items array the loop body never runs, so this flag keeps whatever value
            // TenantCustomizations starts with. The notification path recomputes it when a URL arrives.
            setHideCustomTabToTenantCustomizations(tenantCustomizations);
            setOktaConfigToTenantCustomizations(tenantCustomizations, configEntry);
        });
        // Set once after the loop from the toggles service, not from any config entry.
        tenantCustomizations.setNativenavEnabled(isNativenavSupported(tenantId));
        return Optional.of(tenantCustomizations);
    }

    /**
     * Public timestamp check for DefaultConfigChangeNotification, following the same rule as the
     * private overload for TenantConfigChangeNotification. Returns true when the attribute is
     * supported and either no metadata exists for it, the notification timestamp is 0, or it is
     * positive and strictly greater than the stored one. With a stored timestamp of 100: 0 passes,
     * 100 fails, 101 passes and -5 fails.
     */
    public boolean isUpdateNeeded(@Nonnull TenantCustomizations tenantCustomizations,
        @Nonnull DefaultConfigChangeNotification notification) {

        // Unsupported attributes are skipped with a debug log rather than raising an error.
        if (!TenantCustomizations.SUPPORTED_NOTIFICATION_TYPE_KEYS.contains(notification.getConfigAttribute())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unsupported notification type. Ignoring notification: {}",
                    notification.getConfigAttribute());
            }
            return false;
        }

        TenantCustomizationMetadata tenantCustomizationMetadata = tenantCustomizations
            .getTenantCustomizationMetadata(notification.getConfigAttribute());

        // A timestamp of 0 bypasses the ordering check entirely, so such notifications always
        // apply; a negative timestamp passes only when no metadata exists yet.
        return Objects.isNull(tenantCustomizationMetadata) || notification.getTimestamp() == 0
            || (notification.getTimestamp() > 0 && notification.getTimestamp() > tenantCustomizationMetadata
            .getTimestamp());
    }

    /**
     * The listing stores position as a boolean meaning left: true maps to LEFT and false to RIGHT.
     * Because the boolean validator must pass first, an invalid value leaves the previous position
     * in place instead of falling back to RIGHT.
     */
    private void setCustomTabPositionToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenCustomTabPositionPresent)
            .filter(this::whenBooleanConfigEntryHasValidInfo)
            .ifPresent(customTabPositionLeftConfig -> {
                // asText of a JSON boolean is "true" or "false", so a JSON boolean and the
                // matching string both pass validation and read the same here.
                boolean tabPositionLeft = customTabPositionLeftConfig
                    .get(VALUE).asBoolean();
                if (tabPositionLeft) {
                    settings.setCustomTabPosition(CustomTabPosition.LEFT);
                } else {
                    settings.setCustomTabPosition(CustomTabPosition.RIGHT);
                }
            });
    }

    /**
     * Copies the label text as is; missing, empty and JSON null values are rejected by the
     * validator, but whitespace-only text passes.
     */
    private void setCustomLabelToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenCustomTabLabelPresent)
            .filter(this::whenCustomTabLabelHasValidInfo)
            .ifPresent(customTabLabelConfig -> settings
                .setCustomTabLabel(customTabLabelConfig.get(VALUE).asText()));
    }

    /**
     * Same acceptance rules as the label. The hide-custom-tab flag is not touched here; the entry
     * loop recomputes it after each entry.
     */
    private void setCustomTabUrlToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenCustomTabUrlPresent)
            .filter(this::whenCustomTabUrlHasValidInfo)
            .ifPresent(customTabUrlConfig -> settings
                .setCustomTabUrl(customTabUrlConfig.get(VALUE).asText()));
    }

    /**
     * Unlike the other boolean listing settings, this one is validated only for being present,
     * non-empty and not null, so values other than true or false reach asBoolean. For a text node
     * Jackson's asBoolean gives true only for "true", so "yes" sets opt-out to false.
     */
    private void setVacTelemetryOptOutStatusToTenantCustomizations(TenantCustomizations settings,
        JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenVacTelemetryOptOutPresent)
            .filter(this::whenVacTelemetryOptOutHasValidInfo)
            .ifPresent(isVacTelemetryOptedOut -> settings
                .setOrgTelemetryOptOut(isVacTelemetryOptedOut.get(VALUE).asBoolean()));
    }

    /**
     * Records the entry's default flag as operator-default metadata for its attribute. It creates
     * the metadata when none exists yet and leaves the other metadata fields untouched. The flag
     * must be a JSON boolean: a string "true" under default fails isBoolean and is skipped.
     */
    private void setOperatorDefaultToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenOperatorDefaultPresentForSupportedCustomization)
            .filter(this::whenOperatorDefaultHasValidInfo)
            .ifPresent(operatorDefaultConfig -> {
                // configEntry and operatorDefaultConfig are the same node here, so this is the
                // matched entry's name.
                String configAttribute = getConfigEntryName(configEntry);
                TenantCustomizationMetadata tenantCustomizationMetadata = settings
                    .getTenantCustomizationMetadata(configAttribute);
                if (tenantCustomizationMetadata == null) {
                    tenantCustomizationMetadata = new TenantCustomizationMetadata();
                }
                boolean operatorDefaultConfigVal = operatorDefaultConfig.get(DEFAULT).asBoolean();
                tenantCustomizationMetadata.setOperatorDefault(operatorDefaultConfigVal);
                // Stored back explicitly so a newly created metadata object becomes reachable
                // through the customizations.
                settings.putTenantCustomizationMetadata(configAttribute, tenantCustomizationMetadata);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Updated tenant customization metadata for: {} with operator default value: {}",
                        configAttribute, operatorDefaultConfig);
                }
            });
    }

    /**
     * Derives visibility purely from the current URL. hasText rejects null, empty and
     * whitespace-only text, so a URL of " " accepted by the listing validator still hides the tab.
     */
    private void setHideCustomTabToTenantCustomizations(TenantCustomizations settings) {
        if (StringUtils.hasText(settings.getCustomTabUrl())) {
            settings.setHideCustomTab(false);
        } else {
            settings.setHideCustomTab(true);
        }
    }

    /**
     * Overwritten only when the value is exactly true or false; otherwise the earlier value stays.
     */
    private void setHideSupportTabToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenHideSupportTabPresent)
            .filter(this::whenBooleanConfigEntryHasValidInfo)
            .ifPresent(hideSupportTabConfig -> settings.setHideSupportTab(hideSupportTabConfig.get(VALUE)
                .asBoolean()));
    }

    /**
     * The entry's value is itself a JSON document; it is read as text and parsed again by
     * setOktaConfigsInTenantCustomizations. Only the URL and user search parameter are logged, not
     * the token.
     */
    private void setOktaConfigToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenOktaConfigPresent)
            .filter(this::whenOktaConfigHasValidInfo)
            .ifPresent(oktaConfig -> {
                LOGGER.info("Got Okta configuration from tenant customizations");
                String value = oktaConfig.get(VALUE).asText();
                setOktaConfigsInTenantCustomizations(settings, value);
                LOGGER.info("Set Okta config params to tenant setting object with url {} and userSearchParam {}",
                    settings.getOktaCloudUrl(), settings.getOktaUserSearchParam());
            });
    }

    /**
     * Parses the nested JSON and copies oktaApiToken, oktaCloudUrl and userSearchParam. A key that
     * is absent or has blank text leaves the current setting unchanged. A later config holding
     * only oktaCloudUrl therefore updates the URL and keeps the earlier token and search
     * parameter.
     */
    private void setOktaConfigsInTenantCustomizations(TenantCustomizations settings, String value) {
        JsonNode configNode = JsonUtils.convertFromJson(value, JsonNode.class);
        String apiKey = null;
        String url = null;
        String userSearchParam = null;
        // get returns null for a missing key, leaving the local null, which the hasText checks
        // below then skip.
        if (configNode.get("oktaApiToken") != null) {
            apiKey = configNode.get("oktaApiToken").asText();
        }
        if (configNode.get("oktaCloudUrl") != null) {
            url = configNode.get("oktaCloudUrl").asText();
        }
        if (configNode.get("userSearchParam") != null) {
            userSearchParam = configNode.get("userSearchParam").asText();
        }
        if (StringUtils.hasText(url)) {
            settings.setOktaCloudUrl(url);
        }
        if (StringUtils.hasText(apiKey)) {
            settings.setOktaApiKey(apiKey);
        }
        if (StringUtils.hasText(userSearchParam)) {
            settings.setOktaUserSearchParam(userSearchParam);
        }
    }

    /**
     * Notification counterpart: the config value string is the nested JSON and goes through the
     * same parser, so partial updates merge the same way.
     */
    private void setOktaConfigToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenOktaConfigPresent)
            .filter(this::whenOktaConfigHasValidInfo)
            .ifPresent(oktaApiParamConfig -> {
                LOGGER.info("Got Okta configuration from tenant config notification");
                String value = oktaApiParamConfig.getConfigValue();
                setOktaConfigsInTenantCustomizations(settings, value);
                LOGGER.info("From tenant config notification "
                        + "Set Okta config params to tenant setting object with url {} and userSearchParam {}",
                    settings.getOktaCloudUrl(), settings.getOktaUserSearchParam());
            });
    }

    /**
     * Notification matchers compare case-insensitively, while the listing matchers further down
     * use exact, case-sensitive equals.
     */
    private boolean whenOktaConfigPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_OKTA_API_PARAMS.getNotificationType(),
            notification.getConfigAttribute());
    }

    private void setPeopleSearchEnabledToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenPeopleSearchEnabled)
            .filter(this::whenBooleanConfigEntryHasValidInfo)
            .ifPresent(enablePeopleSearchConfig -> settings.setPeopleSearchEnabled(enablePeopleSearchConfig
                .get(VALUE).asBoolean()));
    }

    private void setHidePeopleTabToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenHidePeopleTabPresent)
            .filter(this::whenBooleanConfigEntryHasValidInfo)
            .ifPresent(hidePeopleTabConfig -> settings
                .setHidePeopleTab(hidePeopleTabConfig.get(VALUE).asBoolean()));
    }

    private void setHideCatalogTabToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenHideCatalogTabPresent)
            .filter(this::whenBooleanConfigEntryHasValidInfo)
            .ifPresent(hideCatalogTabConfig -> settings
                .setHideCatalogTab(hideCatalogTabConfig.get(VALUE).asBoolean()));
    }

    private void setHideBookmarksTabToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenHideBookmarksTabPresent)
            .filter(this::whenBooleanConfigEntryHasValidInfo)
            .ifPresent(hideBookmarksTabConfig -> settings
                .setHideBookmarksTab(hideBookmarksTabConfig.get(VALUE).asBoolean()));
    }

    private void setBookmarkRecommendedAppsToTenantCustomizations(TenantCustomizations settings,
        JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenBookmarkRecommendedAppsPresent)
            .filter(this::whenBooleanConfigEntryHasValidInfo)
            .ifPresent(bookmarkRecommendedAppsConfig -> settings
                .setBookmarkRecommendedApps(bookmarkRecommendedAppsConfig.get(VALUE).asBoolean()));
    }

    private void setTermsOfUseApplicableToTenantCustomizations(TenantCustomizations settings, JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenEnforceTermsOfUseRequirements)
            .filter(this::whenEnforceTermsOfUseRequirementsHasValidInfo)
            .ifPresent(isTermsOfUseEnforced -> settings
                .setTermsOfUseApplicable(isTermsOfUseEnforced.get(VALUE).asBoolean()));
    }

    private void setUseNonNPAPIForCitrixLaunchToTenantCustomizations(TenantCustomizations settings,
        JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenDisableNPAPIFixForCitrixLaunchPresent)
            .filter(this::whenDisableNPAPIFixForCitrixLaunchHasValidInfo)
            .ifPresent(disableNPAPIFixForCitrixLaunchConfig -> settings
                .setUseNonNPAPIForCitrixLaunch((disableNPAPIFixForCitrixLaunchConfig.get(VALUE).asBoolean())));
    }

    /**
     * Writes all three platforms on every call, so a later entry replaces each platform's flag
     * rather than adding to it. For example, a mask with only the WINDOWS bit set gives WINDOWS
     * true and MAC and MOBILE false. A non-numeric value makes parseInt throw
     * NumberFormatException, which leaves this method and the entry loop.
     */
    private void addSuppressLaunchDialogForPlatformToTenantCustomizations(TenantCustomizations settings,
        JsonNode configEntry) {
        Optional.of(configEntry)
            .filter(this::whenSuppressDialogpresent)
            .filter(this::whenSuppressDialogHasValidInfo)
            .ifPresent(suppressDialogConfig -> {
                // The value is a bit mask with one bit per platform type.
                int val = Integer.parseInt(suppressDialogConfig.get(VALUE).asText());
                settings.addSuppressLaunchDialogForPlatform(PlatformType.WINDOWS,
                    ((val & PlatformType.WINDOWS.getType()) != 0));
                settings.addSuppressLaunchDialogForPlatform(PlatformType.MAC,
                    ((val & PlatformType.MAC.getType()) != 0));
                settings.addSuppressLaunchDialogForPlatform(PlatformType.MOBILE,
                    ((val & PlatformType.MOBILE.getType()) != 0));
            });
    }

    /**
     * Checks the NATIVENAV feature toggle for the given tenant through the injected service.
     */
    private boolean isNativenavSupported(String tenantId) {
        return togglesService.isFeatureEnabled(tenantId, FeatureType.NATIVENAV);
    }

    /**
     * Notification setters parse the config string with Boolean.parseBoolean, but only after the
     * validator has limited it to exactly "true" or "false".
     */
    private void setHideSupportTabToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenHideSupportTabPresent)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(hideSupportTabConfig -> settings
                .setHideSupportTab(Boolean.parseBoolean(hideSupportTabConfig.getConfigValue())));
    }

    private void setPeopleSearchEnabledToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenPeopleSearchEnabled)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(enablePeopleSearchConfig -> settings
                .setPeopleSearchEnabled(Boolean.parseBoolean(enablePeopleSearchConfig.getConfigValue())));
    }

    private void setHidePeopleTabToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenHidePeopleTabPresent)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(hidePeopleTabConfig -> settings
                .setHidePeopleTab(Boolean.parseBoolean(hidePeopleTabConfig.getConfigValue())));
    }

    private void setHideCatalogTabToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenHideCatalogTabPresent)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(hideCatalogTabConfig -> settings
                .setHideCatalogTab(Boolean.parseBoolean(hideCatalogTabConfig.getConfigValue())));
    }

    private void setHideBookmarksTabToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenHideBookmarksTabPresent)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(hideBookmarksTabConfig -> settings
                .setHideBookmarksTab(Boolean.parseBoolean(hideBookmarksTabConfig.getConfigValue())));
    }

    private void setBookmarkRecommendedAppsToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenBookmarkRecommendedAppsPresent)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(bookmarkRecommendedAppsConfig -> settings
                .setBookmarkRecommendedApps(Boolean.parseBoolean(bookmarkRecommendedAppsConfig.getConfigValue())));
    }


    private void setTermsOfUseApplicableToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenEnforceTermsOfUseRequirements)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(isTermsOfUseEnforced -> settings
                .setTermsOfUseApplicable(Boolean.parseBoolean(isTermsOfUseEnforced.getConfigValue())));
    }


    private void setUseNonNPAPIForCitrixLaunchToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenDisableNPAPIFixForCitrixLaunchPresent)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(disableNPAPIFixForCitrixLaunchConfig -> settings
                .setUseNonNPAPIForCitrixLaunch(
                    (Boolean.parseBoolean(disableNPAPIFixForCitrixLaunchConfig.getConfigValue()))));
    }


    /**
     * Unlike the listing path, the telemetry value here must be exactly true or false.
     */
    private void setVacTelemetryOptOutStatusToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenVacTelemetryOptOutPresent)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(isVacTelemetryOptedOut -> settings
                .setOrgTelemetryOptOut(Boolean.parseBoolean(isVacTelemetryOptedOut.getConfigValue())));
    }

    /**
     * Decodes the raw config string as the same mask as the listing version. The validator only
     * checks for non-blank text, so "abc" reaches parseInt and throws NumberFormatException to the
     * caller before the metadata update runs.
     */
    private void addSuppressLaunchDialogForPlatformToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenSuppressDialogpresent)
            .filter(this::whenSuppressDialogHasValidInfo)
            .ifPresent(suppressDialogConfig -> {
                int val = Integer.parseInt(suppressDialogConfig.getConfigValue());
                settings.addSuppressLaunchDialogForPlatform(PlatformType.WINDOWS,
                    ((val & PlatformType.WINDOWS.getType()) != 0));
                settings.addSuppressLaunchDialogForPlatform(PlatformType.MAC,
                    ((val & PlatformType.MAC.getType()) != 0));
                settings.addSuppressLaunchDialogForPlatform(PlatformType.MOBILE,
                    ((val & PlatformType.MOBILE.getType()) != 0));

            });
    }


    /**
     * true means LEFT; the only other value that passes validation is "false", which gives RIGHT.
     */
    private void setCustomTabPositionToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenCustomTabPositionPresent)
            .filter(this::whenBooleanNotificationConfigValueHasValidInfo)
            .ifPresent(customTabPositionLeftConfig -> {
                boolean tabPositionLeft = Boolean.parseBoolean(customTabPositionLeftConfig.getConfigValue());
                if (tabPositionLeft) {
                    settings.setCustomTabPosition(CustomTabPosition.LEFT);
                } else {
                    settings.setCustomTabPosition(CustomTabPosition.RIGHT);
                }
            });
    }

    /**
     * Blank labels, including whitespace-only ones, are rejected here, which is stricter than the
     * listing path.
     */
    private void setCustomLabelToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenCustomTabLabelPresent)
            .filter(this::whenCustomTabLabelHasValidInfo)
            .ifPresent(customTabLabelConfig -> settings
                .setCustomTabLabel(customTabLabelConfig.getConfigValue()));
    }

    /**
     * Recomputes hide-custom-tab right after storing the URL, since this path has no loop to do
     * it. A blank URL is filtered out first, so through notifications this only ever sets
     * hideCustomTab to false.
     */
    private void setCustomTabUrlToTenantCustomizations(TenantCustomizations settings,
        TenantConfigChangeNotification notification) {
        Optional.of(notification)
            .filter(this::whenCustomTabUrlPresent)
            .filter(this::whenCustomTabUrlHasValidInfo)
            .ifPresent(customTabUrlConfig -> {
                settings.setCustomTabUrl(customTabUrlConfig.getConfigValue());
                setHideCustomTabToTenantCustomizations(settings);
            });
    }

    private boolean whenDisableNPAPIFixForCitrixLaunchPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_USE_NONNPAPI_FOR_CITRIX_LAUNCH.getNotificationType(),
            notification.getConfigAttribute());
    }

    private boolean whenSuppressDialogpresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_SUPPRESS_LAUNCH_PREFERENCE_DIALOG.getNotificationType(),
            notification.getConfigAttribute());
    }

    private boolean whenBookmarkRecommendedAppsPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_BOOKMARK_RECOMMENDED_APPS.getNotificationType(),
            notification.getConfigAttribute());
    }

    private boolean whenHideBookmarksTabPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils
            .equalsIgnoreCase(SupportedNotificationType.ORG_HIDE_BOOKMARKS_TAB.getNotificationType(),
                notification.getConfigAttribute());
    }

    private boolean whenHideCatalogTabPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils
            .equalsIgnoreCase(SupportedNotificationType.ORG_HIDE_CATALOG_TAB.getNotificationType(),
                notification.getConfigAttribute());
    }

    private boolean whenPeopleSearchEnabled(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils
            .equalsIgnoreCase(SupportedNotificationType.ORG_ENABLE_PEOPLE_SEARCH.getNotificationType(),
                notification.getConfigAttribute());
    }

    private boolean whenHidePeopleTabPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils
            .equalsIgnoreCase(SupportedNotificationType.ORG_HIDE_PEOPLE_TAB.getNotificationType(),
                notification.getConfigAttribute());
    }

    private boolean whenHideSupportTabPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils
            .equalsIgnoreCase(SupportedNotificationType.ORG_HIDE_SUPPORT_TAB.getNotificationType(),
                notification.getConfigAttribute());
    }

    private boolean whenCustomTabUrlPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_CUSTOM_TAB_URL.getNotificationType(),
            notification.getConfigAttribute());
    }

    private boolean whenCustomTabLabelPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_CUSTOM_TAB_LABEL.getNotificationType(),
            notification.getConfigAttribute());
    }

    private boolean whenCustomTabPositionPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_CUSTOM_TAB_POSITION_LEFT.getNotificationType(),
            notification.getConfigAttribute());
    }

    private boolean whenVacTelemetryOptOutPresent(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_TELEMETRY_OPT_OUT.getNotificationType(),
            notification.getConfigAttribute());
    }

    /**
     * Listing matchers compare the entry's name with exact, case-sensitive equals.
     */
    private boolean whenDisableNPAPIFixForCitrixLaunchPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry).equals(
            SupportedNotificationType.ORG_USE_NONNPAPI_FOR_CITRIX_LAUNCH.getNotificationType());
    }

    private boolean whenSuppressDialogpresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry).equals(
            SupportedNotificationType.ORG_SUPPRESS_LAUNCH_PREFERENCE_DIALOG.getNotificationType());
    }

    private boolean whenBookmarkRecommendedAppsPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_BOOKMARK_RECOMMENDED_APPS.getNotificationType());
    }

    private boolean whenHideBookmarksTabPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_HIDE_BOOKMARKS_TAB.getNotificationType());
    }

    private boolean whenHideCatalogTabPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_HIDE_CATALOG_TAB.getNotificationType());
    }

    private boolean whenPeopleSearchEnabled(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_ENABLE_PEOPLE_SEARCH.getNotificationType());
    }

    private boolean whenHidePeopleTabPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_HIDE_PEOPLE_TAB.getNotificationType());
    }

    private boolean whenHideSupportTabPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_HIDE_SUPPORT_TAB.getNotificationType());
    }

    private boolean whenCustomTabUrlPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_CUSTOM_TAB_URL.getNotificationType());
    }

    private boolean whenVacTelemetryOptOutPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_TELEMETRY_OPT_OUT.getNotificationType());
    }

    private boolean whenCustomTabLabelPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_CUSTOM_TAB_LABEL.getNotificationType());
    }

    private boolean whenCustomTabPositionPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_CUSTOM_TAB_POSITION_LEFT.getNotificationType());
    }

    /**
     * Matches any supported key rather than one setting, so every supported entry is a candidate
     * for operator-default metadata.
     */
    private boolean whenOperatorDefaultPresentForSupportedCustomization(JsonNode configEntry) {
        return SUPPORTED_NOTIFICATION_TYPE_KEYS.contains(getConfigEntryName(configEntry));
    }

    private boolean whenOktaConfigPresent(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_OKTA_API_PARAMS.getNotificationType());
    }

    private boolean whenEnforceTermsOfUseRequirements(TenantConfigChangeNotification notification) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(
            SupportedNotificationType.ORG_ENFORCE_TOU_REQUIREMENT.getNotificationType(),
            notification.getConfigAttribute());
    }

    private boolean whenEnforceTermsOfUseRequirements(JsonNode configEntry) {
        return getConfigEntryName(configEntry)
            .equals(SupportedNotificationType.ORG_ENFORCE_TOU_REQUIREMENT.getNotificationType());
    }

    /**
     * Check used by setNotificationInTenantCustomizations; same rule and worked cases as the
     * public overload above.
     */
    private boolean isUpdateNeeded(@Nonnull TenantCustomizations tenantCustomizations,
        @Nonnull TenantConfigChangeNotification notification) {

        if (!SUPPORTED_NOTIFICATION_TYPE_KEYS.contains(notification.getConfigAttribute())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unsupported notification type. Ignoring notification: {}",
                    notification.getConfigAttribute());
            }
            return false;
        }

        TenantCustomizationMetadata tenantCustomizationMetadata = tenantCustomizations
            .getTenantCustomizationMetadata(notification.getConfigAttribute());

        return Objects.isNull(tenantCustomizationMetadata) || notification.getTimestamp() == 0
            || (notification.getTimestamp() > 0 && notification.getTimestamp() > tenantCustomizationMetadata
            .getTimestamp());

    }

    /**
     * Overwrites the attribute's metadata with the notification's timestamp and operator-default
     * flag, creating the entry if needed. A timestamp of 0 is stored as is, which lowers the bar.
     * After 0 replaces a stored 50, a later notification at 10 passes isUpdateNeeded because 10 >
     * 0.
     */
    private void updateTenantCustomizationMetadata(@Nonnull TenantCustomizations tenantCustomizations,
        @Nonnull TenantConfigChangeNotification notification) {
        TenantCustomizationMetadata tenantCustomizationMetadata = tenantCustomizations
            .getTenantCustomizationMetadata(notification.getConfigAttribute());
        if (tenantCustomizationMetadata == null) {
            tenantCustomizationMetadata = new TenantCustomizationMetadata();
        }
        tenantCustomizationMetadata.setTimestamp(notification.getTimestamp());
        tenantCustomizationMetadata.setOperatorDefault(notification.isOperatorDefault());

        tenantCustomizations
            .putTenantCustomizationMetadata(notification.getConfigAttribute(), tenantCustomizationMetadata);
    }


    /**
     * Accepts only the exact texts "true" and "false"; " true" or "TRUE" fail and the setting
     * stays as it was.
     */
    private boolean whenBooleanNotificationConfigValueHasValidInfo(TenantConfigChangeNotification notification) {
        return isNotBlank(notification.getConfigValue()) && (
            TRUE_LITERAL.equals(notification.getConfigValue()) || FALSE_LITERAL
                .equals(notification.getConfigValue()));
    }

    /**
     * Rejects null, empty and whitespace-only values.
     */
    private boolean whenCustomTabUrlHasValidInfo(TenantConfigChangeNotification notification) {
        return isNotBlank(notification.getConfigValue());
    }

    private boolean whenCustomTabLabelHasValidInfo(TenantConfigChangeNotification notification) {
        return isNotBlank(notification.getConfigValue());
    }

    private boolean whenSuppressDialogHasValidInfo(TenantConfigChangeNotification notification) {
        return isNotBlank(notification.getConfigValue());
    }

    /**
     * Rejects a missing value, empty text and JSON null, but accepts whitespace-only text because
     * isEmpty does not trim.
     */
    private boolean whenCustomTabUrlHasValidInfo(JsonNode configEntry) {
        return configEntry.get(VALUE) != null && !isEmpty(configEntry.get(VALUE).asText()) && !NULL_LITERAL
            .equals(configEntry.get(VALUE).asText());
    }

    private boolean whenCustomTabLabelHasValidInfo(JsonNode configEntry) {
        return configEntry.get(VALUE) != null && !isEmpty(configEntry.get(VALUE).asText()) && !NULL_LITERAL
            .equals(configEntry.get(VALUE).asText());
    }

    /**
     * Only presence is checked here; whether the text is a number is left to parseInt in the
     * caller.
     */
    private boolean whenSuppressDialogHasValidInfo(JsonNode configEntry) {
        return configEntry.get(VALUE) != null && !isEmpty(configEntry.get(VALUE).asText()) && !NULL_LITERAL
            .equals(configEntry.get(VALUE).asText());
    }

    /**
     * A JSON boolean passes because its asText is "true" or "false"; a number such as 1 or a
     * string in other casing fails.
     */
    private boolean whenBooleanConfigEntryHasValidInfo(JsonNode configEntry) {
        return configEntry.get(VALUE) != null && !isEmpty(configEntry.get(VALUE).asText()) && (
            TRUE_LITERAL.equals(configEntry.get(VALUE).asText()) || FALSE_LITERAL
                .equals(configEntry.get(VALUE).asText()));
    }

    private boolean whenVacTelemetryOptOutHasValidInfo(JsonNode configEntry) {
        return configEntry.get(VALUE) != null && !isEmpty(configEntry.get(VALUE).asText()) && !NULL_LITERAL
            .equals(configEntry.get(VALUE).asText());
    }

    private boolean whenDisableNPAPIFixForCitrixLaunchHasValidInfo(JsonNode configEntry) {
        return configEntry.get(VALUE) != null && !isEmpty(configEntry.get(VALUE).asText()) && (
            TRUE_LITERAL.equals(configEntry.get(VALUE).asText()) || FALSE_LITERAL
                .equals(configEntry.get(VALUE).asText()));
    }

    private boolean whenEnforceTermsOfUseRequirementsHasValidInfo(JsonNode configEntry) {
        return configEntry.get(VALUE) != null && !isEmpty(configEntry.get(VALUE).asText()) && (
            TRUE_LITERAL.equals(configEntry.get(VALUE).asText()) || FALSE_LITERAL
                .equals(configEntry.get(VALUE).asText()));
    }

    /**
     * Reads the default field rather than value, and accepts only a JSON boolean node.
     */
    private boolean whenOperatorDefaultHasValidInfo(JsonNode configEntry) {
        return configEntry.get(DEFAULT) != null && configEntry.get(DEFAULT).isBoolean();
    }

    /**
     * hasText also rejects whitespace-only text, unlike the isEmpty checks above.
     */
    private boolean whenOktaConfigHasValidInfo(JsonNode configEntry) {
        return configEntry.get(VALUE) != null && StringUtils.hasText(configEntry.get(VALUE).asText());
    }

    private boolean whenOktaConfigHasValidInfo(TenantConfigChangeNotification notification) {
        return StringUtils.hasText(notification.getConfigValue());
    }

    /**
     * Each listing entry is expected to carry a name field; every listing matcher and the
     * operator-default setter read the name through here.
     */
    private String getConfigEntryName(JsonNode configEntry) {
        return configEntry.get("name").asText();
    }

    /**
     * Deserializes a message body into the caller's expected type. Blank input and unreadable JSON
     * both return null, the latter after an info log with the exception, so callers must handle
     * null. The cast to T is unchecked, so a TypeReference that does not match T only fails where
     * the caller uses the result.
     */
    @Nullable
    public <T> T readNotifications(String messageBody, @Nonnull TypeReference<?> typeReference) {
        if (isBlank(messageBody)) {
            return null;
        }

        try {
            return (T) objectMapper.readValue(messageBody, typeReference);
        } catch (IOException e) {
            LOGGER.info("Got invalid message from the notifications system", e);
            return null;
        }

    }
}
