package com.elridor.core.testapi;

/**
 * Describes the browsers that the nodes of a Selenium Grid, or a remote desktop browser provider,
 * offer per platform.
 */
public class SeleniumGridSupport {

	/**
	 * A browser name and version offered by a grid node. Equal name and version make equal
	 * instances, so lists of them can drop duplicates.
	 */
	public static class BrowserInfo {
		private final String browser;
		private final String version;

		public BrowserInfo(String browser, String version) {
			this.browser = browser;
			this.version = version;
		}

		public String getBrowser() {
			return browser;
		}

		public String getVersion() {
			return version;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof BrowserInfo)) {
				return false;
			}
			BrowserInfo other = (BrowserInfo)obj;
			return java.util.Objects.equals(browser, other.browser) && java.util.Objects.equals(version, other.version);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(browser, version);
		}

		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(browser)).append(' ').append(version).toString();
		}
	}
}
