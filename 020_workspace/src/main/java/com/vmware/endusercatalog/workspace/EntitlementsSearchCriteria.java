package com.vmware.endusercatalog.workspace;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The body of the identity server's entitlements search: the catalog types to return.
 */
@Getter
@Setter
@NoArgsConstructor
public class EntitlementsSearchCriteria {
    private List<String> catalogTypes;
}
