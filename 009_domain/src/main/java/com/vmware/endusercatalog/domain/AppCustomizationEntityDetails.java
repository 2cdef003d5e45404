/*
 * Carries catalog display overrides for one app: its name, category names, icon URL and display
 * type. Once built, these can only be read through the getters.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Model class for Storing details of apps in App catalog which needs
 * customizations. 
 */
@Builder (builderClassName = "Builder", toBuilder =true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
@JsonDeserialize(builder= AppCustomizationEntityDetails.Builder.class)
public class AppCustomizationEntityDetails implements Serializable{
	@Getter
	private String name;
	@Getter
	private Set<String> categoryNames;
	@Getter
	private String iconUrl;
	@Getter
	private String displayType;
	
	// Jackson builds instances through this class, calling methods named like the fields with no
	// prefix and dropping unknown JSON fields.
	@JsonPOJOBuilder(withPrefix = "")
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Builder {
	}
}
