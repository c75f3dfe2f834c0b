/*
 * Sample page object that models the same product table as TestPageObject1, but with locators
 * placed directly on the row fields instead of named ElementBy entries. The row class is marked
 * byColumn, and GroupBy appears both on the class and on the type field.
 */
package com.elridor.core.testapi.annotations;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

public class TestPageObject2 {
	@PageTable(row=ProductRow.class)
	public List<ProductRow> productRow;

	@PageRow(byColumn=true)
	@GroupBy(xpath="preceding-sibling::tr[xxx]")
	public static class ProductRow {
		@GroupBy(xpath="preceding-sibling::tr[yyyy]")
		@FindBy(xpath="//table[@class='productTable']/tr/th")
		public WebElement type;

		@VisualforceBy(componentXPath="//apex:inputField[@value='{!product.Price__c}']")
		public WebElement price;

		@VisualforceBy(componentXPath="//apex:inputField[@value='{!product.Net_Price__c}']")
		public WebElement netPrice;

		@FindBy(css="td.productDelimiter") // Contains tr elements
		public List<DiscountsForProductRow> discountsForProductTable;
	}

	@PageRow
	public static class DiscountsForProductRow {
		@FindBy(xpath="td[1]")
		public WebElement col1;

		@FindBy(xpath="td[2]")
		public WebElement col2;
	}
}
