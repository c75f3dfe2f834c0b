package com.elridor.integration.zephyr;

import com.google.gson.JsonElement;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.support.adf.AdfToHtmlConverter;
import com.elridor.integration.zephyr.model.Issue;

/**
 * Hash an Issue field's content based on some fields.
 *
 * At the moment this hashes just the description.
 * 
 *
 */
public class ZephyrIssueHash {
	
	// The hash version.
	private String 
		version = "1";
	
	// The Issue hash.
	private String 
		hash;

	/**
	 * Constructor.
	 *
	 * Make a hash of the specified issue fields.
	 * 
	 * @param forIssue The Issue from which to construct a hash
	 */
	public ZephyrIssueHash(
		IRuntimeConfiguration		runtimeConfiguration,
		Issue 						forIssue
		) {

		// Get description and hash it.
		JsonElement
			summaryJson = forIssue.getFields().getDescription();
		// The description is converted from ADF to HTML so it forms the same kind of text as the
		// test case constructor. A null result would hash as "summary=null".
		String
			hashSummary = AdfToHtmlConverter.adfToHtml(null, summaryJson, null);
		
		// Compute hash.
		this.computeHash(
			runtimeConfiguration,
			hashSummary
			);

		return;
	}

	/**
	 * Constructor.
	 *
	 * Make a hash of the test case summary.
	 * 
	 * @param testCase The test case from which to create a hash
	 * @param issueKey The issue key (not used in the hash).
	 */
	public ZephyrIssueHash(
		IRuntimeConfiguration		runtimeConfiguration,
		ITestCase 					testCase,
		String 						issueKey
		) {

		// Get summary.
		IFormattedContent
			summaryFc = testCase.getSummary();
		String
			hashSummary = summaryFc==null?null:summaryFc.getContent();

		
		// A missing summary hashes as "summary=". "<br>" becomes "<br/>", so "a<br>b" gives
		// "summary=a<br/>b".
		if(hashSummary != null){
			// Convert any simple line breaks to XHTML fragments.
			hashSummary = hashSummary.replace("<br>", "<br/>");
		}else{
			hashSummary = "";
		}
		
		// Compute hash.
		this.computeHash(
			runtimeConfiguration,
			hashSummary
			);

		return;
	}

	/**
	 * Gets the hash version.
	 * 
	 * @return
	 */
	public String getVersion() { return version; }

	/**
	 * Gets the hash value.
	 * 
	 * @return
	 */
	public String getHash() { return hash; }

	/**
	 * Compute the hash from the specified description.
	 * 
	 * @param description The test case description.
	 */
	private void computeHash(
		IRuntimeConfiguration			runtimeConfiguration,
		String 							description
		) {
		// The hash is the plain text "summary=" plus the description, for example "summary=x", not
		// a digest. The version "1" names this format.
		this.hash =
			new StringBuilder()
			.append("summary=").append(description).toString();
	}
}
