/*
 * Lists the three outcomes of an app catalog fetch, each with the message key used for its error
 * text, and merges a list of outcomes into one. getErrorMessage looks that key up in the supplied
 * Messages and returns an empty Optional when the lookup yields null.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.localization.Messages;

import java.util.List;
import java.util.Optional;

/**
 * Defines the result of App catalog sync. Also contains error message appropriate for this result
 */
public enum AppCatalogResponseStatus {

    SUCCESS("SUCCESS", ""),
    PARTIAL_SUCCESS("PARTIAL_SUCCESS", "catalog.fetch.status.partial_success"),
    FAILED("FAILED", "catalog.fetch.status.failed");


    private String status;

    private String messageKey;

    AppCatalogResponseStatus(String status, String messageKey) {
        this.status = status;
        this.messageKey = messageKey;
    }

    public String getStatus() {
        return status;
    }

    /**
     * An empty list gives SUCCESS. Any PARTIAL_SUCCESS, or FAILED alongside SUCCESS, gives
     * PARTIAL_SUCCESS. Otherwise the first entry is returned, so [FAILED, FAILED] gives FAILED.
     */
    public static AppCatalogResponseStatus getAppCatalogResponseStatus(List<AppCatalogResponseStatus> responseStatusList){

        if(responseStatusList.isEmpty()){
            return SUCCESS;
        }else if(responseStatusList.contains(PARTIAL_SUCCESS)){
            return PARTIAL_SUCCESS;
        }else if(responseStatusList.contains(FAILED) && responseStatusList.contains(SUCCESS)){
            return PARTIAL_SUCCESS;
        }

        return responseStatusList.get(0);
    }


    public Optional<String> getErrorMessage(Messages messages) {
        return Optional.ofNullable(messages.getErrorMessage(messageKey));
    }
}
