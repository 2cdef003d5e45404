/*
 * A name-value pair with Lombok-generated accessors, equals and hashCode; value is an Object, so
 * Jackson reads a JSON number such as 3 back as an Integer.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named configuration value of a catalog customization.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationValue implements Serializable {
    private static final long serialVersionUID = -6107360517127340195L;

    private String name;
    private Object value;
}
