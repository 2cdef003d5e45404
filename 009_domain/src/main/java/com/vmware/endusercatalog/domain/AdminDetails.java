package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The console administrator, as the admin console sends it in its launch form (WSO_ADMIN_DETAILS
 * JSON) and as it is kept in the admin's user context.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminDetails implements Serializable {
    private static final long serialVersionUID = 3476105470207011253L;

    private String userName;
    private String firstName;
    private String lastName;
    private String email;
}
