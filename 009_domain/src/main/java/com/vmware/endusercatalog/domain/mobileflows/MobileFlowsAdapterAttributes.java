/*
 * Wraps the connection attributes of a mobile flows adapter, tagged with the MOBILE_FLOWS type and
 * built from either a JSON node or a bare url. Both constructors pass the input to the superclass
 * first and then check the url it ends up holding.
 */
package com.vmware.endusercatalog.domain.mobileflows;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ToString
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MobileFlowsAdapterAttributes extends AdapterAttributes {

    private static final long serialVersionUID = 8390651508998694382L;

    public MobileFlowsAdapterAttributes(JsonNode attributes) {
        super(attributes, AdapterType.MOBILE_FLOWS);
        verifyMandatoryAttributes();
    }

    public MobileFlowsAdapterAttributes(String url) {
        super(url, AdapterType.MOBILE_FLOWS);
        verifyMandatoryAttributes();
    }

    /**
     * Throws IllegalArgumentException when the url is null, empty or whitespace, so no instance is
     * ever returned without a usable url.
     */
    private void verifyMandatoryAttributes() {
        Preconditions.checkArgument(StringUtils.isNotBlank(this.getUrl()), "Attribute url value is missing.");
    }
}
