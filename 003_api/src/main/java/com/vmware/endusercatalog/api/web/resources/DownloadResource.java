/*
 * Wraps the download URL of an app's download info as a web resource with a self link, and refuses
 * to build when that info or its URL is missing.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.AppDownloadInfo;

import java.util.Objects;

import org.springframework.util.StringUtils;

public class DownloadResource extends BaseWebResource {

    private final String downloadUrl;

    public DownloadResource(ApiRequest apiRequest, AppDownloadInfo appDownloadInfo) {
        // The null check must come before the URL is read on the next line. Guava's checkArgument
        // throws IllegalArgumentException with the given message.
        Preconditions.checkArgument(Objects.nonNull(appDownloadInfo), "appDownloadInfo cannot be null");
        // Spring's isEmpty counts both null and "" as empty, so a whitespace-only URL such as " "
        // still passes.
        Preconditions.checkArgument(!StringUtils.isEmpty(appDownloadInfo.getDownloadUrl()), "DownloadUrl cannot be empty");
        this.downloadUrl = appDownloadInfo.getDownloadUrl();

        add(createRelativeLink(apiRequest, "self"));
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }
}
