/*
 * Sample page object that describes a product table on two levels. The list field declares named
 * ElementBy locators, and each ProductRow field binds to one of them through a matching
 * elementName string. Each product's discounts form a nested table of DiscountsForProductRow,
 * whose cells are found relative to a row with td[1] and td[2].
 */
package com.elridor.core.testapi.annotations;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

public class TestPageObject1 {
	
	/**
	 * The elementGroupBy XPath ancestor::tr[1]/preceding-sibling::tr[th][1] climbs from a matched
	 * cell to its row, then back to the nearest earlier row that contains a th. This groups the
	 * price, netPrice and discount cells under the header row that holds the product type.
	 */
	@PageTable(row=ProductRow.class)
	@ElementBys({
		@ElementBy(elementName="type", findBy=@FindBy(xpath="//table[@class='productTable']/tr/th[1]")),
		@ElementBy(elementName="price",
			visualforceBy=@VisualforceBy(componentXPath="//apex:inputField[@value='{!product.Price__c}']"),
			elementGroupBy=@FindBy(xpath="ancestor::tr[1]/preceding-sibling::tr[th][1]")),
		@ElementBy(elementName="netPrice",
			visualforceBy=@VisualforceBy(componentXPath="//apex:inputField[@value='{!product.Net_Price__c}']"),
			elementGroupBy=@FindBy(xpath="ancestor::tr[1]/preceding-sibling::tr[th][1]")),
		@ElementBy(elementName="discountsForProduct", /* Contains tr elements */
			findBy=@FindBy(css="td.productDelimiter"),
			elementGroupBy=@FindBy(xpath="ancestor::tr[1]/preceding-sibling::tr[th][1]"))
	})
	public List<ProductRow> productRow;

	@PageRow
	public static class ProductRow {
		@NamedElement(elementName="type")
		public WebElement type;

		@NamedElement(elementName="price")
		public WebElement price;

		@NamedElement(elementName="netPrice")
		public WebElement netPrice;

		@PageTable(row=DiscountsForProductRow.class)
		@FindBy(css="tr")
		@NamedElement(elementName="discountsForProduct")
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
