package com.vmware.endusercatalog.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PersistableAppMetaData {

    /**
     * Milliseconds; 0 when created through the no-argument constructor.
     */
    private long creationTimeInMillis;

    private boolean initialApp;
}
