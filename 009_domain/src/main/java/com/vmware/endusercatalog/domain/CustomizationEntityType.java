/*
 * The two customizable entity kinds, whose names match the JSON map keys in
 * CustomizationEntityDetails.
 */
package com.vmware.endusercatalog.domain;

public enum CustomizationEntityType {
   APPLICATION, CATEGORY
}
