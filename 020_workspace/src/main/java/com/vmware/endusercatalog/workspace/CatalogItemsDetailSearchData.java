package com.vmware.endusercatalog.workspace;

import java.util.List;

/**
 * Request data class to represent a collection of catalog item ids and their
 * attributes to retrieve from Workspace One
 */
public class CatalogItemsDetailSearchData {
	/**
	 * Both lists are stored as passed in, not copied, so later changes by the caller show through
	 * the getters.
	 */
	private final List<String> catalogItemIds;
	private final List<String> includeAttributes;
	
	/**
	 * Class constructor
	 * @param catalogItemIds list of catalog item ids which is uuid from catalog item details
	 * @param includeAttributes list of attributes to retrieve use overwrite to retrieve some defined by the api
	 */
	public CatalogItemsDetailSearchData(List<String> catalogItemIds, List<String> includeAttributes) {
		this.catalogItemIds = catalogItemIds;
		this.includeAttributes = includeAttributes;
	}
	
	/**
	 * Property for catalog item ids
	 * @return the catalogItemIds 
	 */
	public List<String> getCatalogItemIds() {
		return catalogItemIds;
	}
	
	/**
	 * attributes value to retrive catalog items
	 * @return the includeAttributes
	 */
	public List<String> getIncludeAttributes() {
		return includeAttributes;
	}

}
