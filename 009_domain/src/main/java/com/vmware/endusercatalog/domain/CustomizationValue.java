/*
 * Value object pairing a customization entity type with an identifier and a display alias. Lombok
 * generates getters, setters, toString, and equals and hashCode over all three fields. Jackson
 * builds instances through the builder and skips unknown JSON properties.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@ToString
@Getter
@Setter
@EqualsAndHashCode
@JsonDeserialize(builder = CustomizationValue.Builder.class)
public class CustomizationValue implements Serializable {
    private static final long serialVersionUID = -8779744127142000068L;
    CustomizationEntityType customizationEntityType;
	String identifier;
	String displayAlias;
	
	/**
	 * Lombok fills this empty class with one method per field, and the empty prefix lets JSON
	 * names such as identifier match those methods directly.
	 */
	@JsonPOJOBuilder(withPrefix = "")
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Builder {
		
	}

}
