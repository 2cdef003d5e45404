/*
 * Asks the ESR service for an app's download link. It first validates the inputs, then fills a URI
 * template with platform, OEM, app id, OS version and an optional app version. It sends a GET with
 * a versioned Accept header, plus Accept-Language when a locale is known. The response status
 * decides the outcome: a 3xx redirect returns its Location as the link, 404 and other 4xx statuses
 * become ESR-specific exceptions, and every other status is logged and thrown as an unmapped
 * client error.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.EsrService;
import com.vmware.endusercatalog.api.web.EsrDownloadUriException;
import com.vmware.endusercatalog.api.web.EsrDownloadUriNotFoundException;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AppDownloadInfo;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Implements {@link EsrService} interface to get app download url
 *
 */
@Service
public class EsrServiceImpl implements EsrService {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EsrServiceImpl.class);

    /**
     * The root is joined directly to a path that starts with "/", and the default applies when the
     * property is unset.
     */
    @Value("${euc.esr.root.url:https://esr-service.example}")
    private String esrRootUrl;
    /**
     * The two templates differ only in the appVersion query parameter. Each {name} placeholder is
     * filled from the key of the same name in the parameter map.
     */
    private static final String DOWNLOAD_APP_URI_PART = "/esr/services/api/platforms/{platformId}/"
            + "oems/{oemId}/apps/{appId}/latest?osVersion={osVersion}&appVersion={appVersion}";
    private static final String DOWNLOAD_APP_URI_PART_WITHOUT_APP_VERSION = "/esr/services/api/platforms/{platformId}/"
            + "oems/{oemId}/apps/{appId}/latest?osVersion={osVersion}";
    /**
     * Vendor media type sent as the Accept header to pick the response format of this ESR
     * operation.
     */
    private static final String DOWNLOAD_APP_ACCEPT_HEADER_VALUE = "application/vnd.vmware.esr.get-latest-app-update-v1+json";
    private static final String PLATFORM_ID = "platformId";
    private static final String OEM_ID = "oemId";
    private static final String APP_ID = "appId";
    private static final String OS_VERSION = "osVersion";
    private static final String APP_VERSION = "appVersion";

    @Autowired
    @Qualifier("restHttpClient")
    private RestHttpClient restHttpClient;

    @Override
    public AppDownloadInfo getAppDownloadLink(UserContext userContext, String appId,
            DevicePlatformType deviceType, String deviceOem, String osVersion, Optional<String> appVersion) {
        // Each check throws IllegalArgumentException with its message. ObjectUtils.isEmpty rejects
        // both null and "" strings.
        Preconditions.checkArgument(Objects.nonNull(userContext), "UserContext is null");
        Preconditions.checkArgument(!ObjectUtils.isEmpty(appId), "appId is null");
        Preconditions.checkArgument(Objects.nonNull(deviceType), "deviceType is null");
        Preconditions.checkArgument(!ObjectUtils.isEmpty(deviceOem), "deviceOem is null");
        Preconditions.checkArgument(!ObjectUtils.isEmpty(osVersion), "osVersion is null");

        // The keys put here are the placeholder names used in both templates.
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(PLATFORM_ID, deviceType.name());
        queryParams.put(APP_ID, appId);
        queryParams.put(OS_VERSION, osVersion);
        queryParams.put(OEM_ID, deviceOem);
        // The lambda adds appVersion to the map only when it is present, which is exactly when the
        // template containing {appVersion} is chosen. For example, Optional.of("2.1") selects the
        // full template with appVersion=2.1, while Optional.empty() selects the template that ends
        // at osVersion.
        String downloadAppUri = getKeysReplacedUri(
                appVersion.map(applicationVersion -> {
                    queryParams.put(APP_VERSION, applicationVersion);
                    return DOWNLOAD_APP_URI_PART;
                })
                .orElse(DOWNLOAD_APP_URI_PART_WITHOUT_APP_VERSION), queryParams);

        String finalUrl = esrRootUrl + downloadAppUri;
        HttpHeaders httpHeaders = getHttpHeaders(userContext.getLocale());
        httpHeaders.add(HttpHeaders.ACCEPT, DOWNLOAD_APP_ACCEPT_HEADER_VALUE);
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class, true);

        HttpStatus responseStatus = responseEntity.getStatusCode();
        // A redirect is the success path, and only the first Location header value is used as the
        // download link.
        if (responseStatus.is3xxRedirection()) {
            List<String> locationURIs = responseEntity.getHeaders().get("Location");
            return new AppDownloadInfo(locationURIs.get(0));
        } else if (HttpStatus.NOT_FOUND == responseStatus) {
            throw new EsrDownloadUriNotFoundException(appId, appVersion, deviceType, deviceOem, osVersion);
        } else if (responseStatus.is4xxClientError()) {
            throw new EsrDownloadUriException(appId, responseEntity.getStatusCode(), responseEntity.getBody());
        } else {
            // Every status that is neither 3xx nor 4xx reaches this branch, including 5xx and 2xx
            // responses.
            LOGGER.error("Error from ESR while getting App Download Link using the url {}, method {},"
                    + " response status obtained {}", requestData.getUri(),
                    requestData.getHttpMethod(), responseStatus);
            throw new UnMappedRestClientException(requestData.getUri().toString(), requestData.getHttpMethod(),
                    responseStatus);
        }
    }

    private String getKeysReplacedUri(String templateUri, Map<String, String> keyValuePairs) {
        return UrlUtils.replaceUriTemplateParams(templateUri, keyValuePairs);
    }

    /**
     * Accept-Language is added only for a non-null locale. toLanguageTag gives the BCP 47 form,
     * for example "en-US" for Locale.US.
     */
    private HttpHeaders getHttpHeaders(final Locale locale) {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (Objects.nonNull(locale)) {
           httpHeaders.set(HttpHeaders.ACCEPT_LANGUAGE, locale.toLanguageTag());
        }
        return httpHeaders;
    }

}
