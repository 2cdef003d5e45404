package com.vmware.endusercatalog.domain;

/**
 * Model class for storing App package download information
 */
public class AppDownloadInfo {
	
	private final String downloadUrl;
	
	/**
	 * The URL is stored as given, with no null or format check.
	 */
	public AppDownloadInfo(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}
	
}
