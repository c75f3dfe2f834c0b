/*
 * Describes a CSV data source: a file path held as a possibly resolvable value, plus where-filter
 * options, a debug flag and a heading-case flag. The same state travels three ways: as a csv: URL
 * string with URL-encoded query parameters (fromPublicString and toPublicString), as a portable
 * serialized form with numbered fields (fromPortable and toPortable), and as an editable copy
 * (cloneForEdit). Only the path takes part in the value-manager lifecycle, since setValueManager,
 * resolve, storeChildValues and refreshValue act on csvFilePath alone. The secure and property
 * maps hold nothing.
 */
package com.elridor.core.connection.csv;

import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.IRefreshable;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractValue;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.MessageSupport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CsvUrl extends AbstractValue
		implements IPortable, IConnectionUrlImplementation, IResolvableValue, IUrlTargetValue,
		IHasValueManager, IHasChildValues, IRefreshable {

	private static final long serialVersionUID = 4799916250598298832L;

	public static final String PORTABLE_TAG = "csvTarget";
	public static final String Encoding = "UTF-8";
	public static final String CsvScheme = "csv";
	public static final String CsvSchemeWithColon = "csv:";

	/**
	 * Current path value; after resolve it holds the resolved result rather than the expression.
	 */
	IValue csvFilePath;
	/**
	 * Keeps the original resolvable path so that repeated resolve calls start again from the
	 * expression; both setters clear it whenever a new path is set.
	 */
	IValue unresolvedCsvFilePath;

	/**
	 * Filter settings are stored here and carried through the URL, the portable form and clones;
	 * nothing in this class evaluates them.
	 */
	String whereName;
	ComparisonType whereComparison;
	String whereValue;
	boolean whereNegative;
	boolean whereCaseInsensitive;
	boolean whereNullGreater;
	boolean whereRegex;
	boolean whereMultiline;
	boolean whereDotAll;
	
	boolean debug;
	boolean preserveHeadingCase;

	private IValueManager valueManager;
	/**
	 * Guards refreshValue against re-entry when a refresh cycle leads back to this object.
	 */
	private boolean refreshing;
	
	public CsvUrl() {
	}

	/**
	 * Parses the public URL first; the secure-properties step then adds nothing, since
	 * fromSecureProperties is empty.
	 */
	public CsvUrl(String urlString, Map<String, String> secureProperties) {
		fromPublicString(urlString);
		fromSecureProperties(secureProperties);
	}

	public String getCsvFilePath() {
		return BaseModelSupport.getStringValue(csvFilePath);
	}
	
	public void setCsvFilePath(String value) {
		// Replaces the path with a plain value built from the string; the value manager is not
		// consulted here, unlike in the IValue overload.
		csvFilePath = ValueFactory.makeValue(value);
		unresolvedCsvFilePath = null;
	}
	
	public IValue getCsvFilePathValue() {
		return csvFilePath;
	}
	
	/**
	 * When a value manager is attached, the incoming value is passed through it and referenced, so
	 * the stored path is the manager's instance and not necessarily the argument.
	 */
	public void setCsvFilePath(IValue value) {
		if( valueManager != null )
		{
			value = valueManager.makeValue(value);
			valueManager.referenceValue(value);
		}
			
		this.csvFilePath = value;
		this.unresolvedCsvFilePath = null;
	}

	public boolean isWhereCaseInsensitive() {
		return whereCaseInsensitive;
	}

	public void setWhereCaseInsensitive(boolean whereCaseInsensitive) {
		this.whereCaseInsensitive = whereCaseInsensitive;
	}

	public ComparisonType getWhereComparison() {
		return whereComparison;
	}

	public void setWhereComparison(ComparisonType whereComparison) {
		this.whereComparison = whereComparison;
	}

	public boolean isWhereDotAll() {
		return whereDotAll;
	}

	public void setWhereDotAll(boolean whereDotAll) {
		this.whereDotAll = whereDotAll;
	}

	public boolean isWhereMultiline() {
		return whereMultiline;
	}

	public void setWhereMultiline(boolean whereMultiline) {
		this.whereMultiline = whereMultiline;
	}

	public String getWhereName() {
		return whereName;
	}

	public void setWhereName(String whereName) {
		this.whereName = whereName;
	}

	public boolean isWhereNegative() {
		return whereNegative;
	}

	public void setWhereNegative(boolean whereNegative) {
		this.whereNegative = whereNegative;
	}

	public boolean isWhereNullGreater() {
		return whereNullGreater;
	}

	public void setWhereNullGreater(boolean whereNullGreater) {
		this.whereNullGreater = whereNullGreater;
	}

	public boolean isWhereRegex() {
		return whereRegex;
	}

	public void setWhereRegex(boolean whereRegex) {
		this.whereRegex = whereRegex;
	}

	public String getWhereValue() {
		return whereValue;
	}

	public void setWhereValue(String whereValue) {
		this.whereValue = whereValue;
	}
	
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isPreserveHeadingCase() {
		return preserveHeadingCase;
	}

	public void setPreserveHeadingCase(boolean preserveHeadingCase) {
		this.preserveHeadingCase = preserveHeadingCase;
	}

	@Override
	public void fromPublicString(String url) {
		String queryString;

		int queryPos = url.indexOf('?');
		if (queryPos < 0) {
			this.setCsvFilePath(url.substring(CsvSchemeWithColon.length()));
			queryString = null;
		} else {
			this.setCsvFilePath(url.substring(CsvSchemeWithColon.length(), queryPos));
			queryString = url.substring(queryPos + 1);
		}

		if (!StringUtils.isEmpty(queryString)) {
			try {
				Map<String, List<String>> params = parseQueryString(queryString);
				// Only the first value of a repeated key counts; for example,
				// whereName=a&whereName=b sets a.
				for (Map.Entry<String, List<String>> paramEntry : params.entrySet()) {
					// values are already decoded by parseQueryString
					String firstValue = paramEntry.getValue().get(0);

					if ("whereName".equals(paramEntry.getKey())) {
						this.setWhereName(firstValue);
					} else if ("whereComparison".equals(paramEntry.getKey())) {
						// The name must match a ComparisonType constant exactly, otherwise
						// Enum.valueOf throws IllegalArgumentException.
						this.setWhereComparison(Enum.valueOf(ComparisonType.class, firstValue));
					} else if ("whereValue".equals(paramEntry.getKey())) {
						this.setWhereValue(firstValue);
					} else if ("whereNegative".equals(paramEntry.getKey())) {
						// Boolean.parseBoolean gives true only for the word true in any letter
						// case, so yes or 1 become false.
						this.setWhereNegative(Boolean.parseBoolean(firstValue));
					} else if ("whereCaseInsensitive".equals(paramEntry.getKey())) {
						this.setWhereCaseInsensitive(Boolean.parseBoolean(firstValue));
					} else if ("whereNullGreater".equals(paramEntry.getKey())) {
						this.setWhereNullGreater(Boolean.parseBoolean(firstValue));
					} else if ("whereRegex".equals(paramEntry.getKey())) {
						this.setWhereRegex(Boolean.parseBoolean(firstValue));
					} else if ("whereDotAll".equals(paramEntry.getKey())) {
						this.setWhereDotAll(Boolean.parseBoolean(firstValue));
					} else if ("whereMultiline".equals(paramEntry.getKey())) {
						this.setWhereMultiline(Boolean.parseBoolean(firstValue));
					} else if("debug".equals(paramEntry.getKey())) {
						this.setDebug(Boolean.parseBoolean(firstValue));
					}
				}

			} catch (UnsupportedEncodingException ex) {
				throw new TestError(CsvUrl.class, "parseUrl", "parseQueryString",
						"Error parsing Query String.  URL: {0}, Messages: {1}", url, MessageSupport.getExceptionMessages(ex));
			}
		}
	}

	@Override
	public String toPublicString() {
		StringBuilder urlBuilder = new StringBuilder(CsvSchemeWithColon);

		if (this.getCsvFilePath() != null) {
			urlBuilder.append(this.getCsvFilePath());
		}

		boolean firstParam = true;

		if (this.getWhereName() != null) {
			urlBuilder.append((firstParam) ? '?' : '&').append("whereName=").append(encodeString(this.getWhereName()));
			firstParam = false;
		}
		if (this.getWhereComparison() != null) {
			// The enum name is written so that fromPublicString can restore it with Enum.valueOf.
			urlBuilder.append((firstParam) ? '?' : '&').append("whereComparison=").append(encodeString(this.getWhereComparison().name()));
			firstParam = false;
		}

		if (this.getWhereValue() != null) {
			urlBuilder.append((firstParam) ? '?' : '&').append("whereValue=").append(encodeString(this.getWhereValue()));
			firstParam = false;
		}

		if (this.isWhereNegative()) {
			urlBuilder.append((firstParam) ? '?' : '&').append("whereNegative=").append("true");
			firstParam = false;
		}

		if (this.isWhereCaseInsensitive()) {
			urlBuilder.append((firstParam) ? '?' : '&').append("whereCaseInsensitive=").append("true");
			firstParam = false;
		}

		if (this.isWhereNullGreater()) {
			urlBuilder.append((firstParam) ? '?' : '&').append("whereNullGreater=").append("true");
			firstParam = false;
		}

		if (this.isWhereRegex()) {
			urlBuilder.append((firstParam) ? '?' : '&').append("whereRegex=").append("true");
			firstParam = false;
		}

		if (this.isWhereDotAll()) {
			urlBuilder.append((firstParam) ? '?' : '&').append("whereDotAll=").append("true");
			firstParam = false;
		}

		if (this.isWhereMultiline()) {
			urlBuilder.append((firstParam) ? '?' : '&').append("whereMultiline=").append("true");
			firstParam = false;
		}

		if(this.isDebug()) {
			urlBuilder.append((firstParam ) ? '?' : '&').append("debug=").append("true");
			firstParam = false;
		}
		
		return urlBuilder.toString();
	}

	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		// Sensitive information is not stored here. nothing to store here.
		return;
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		// As Sensitive information is not stored , nothing to retrieve.
	}

	public static boolean testUrlString(String urlString) {
		// Null returns false; only the csv: prefix is checked, not the rest of the string.
		if (urlString != null && urlString.startsWith(CsvSchemeWithColon))
			return true;
		else
			return false;
	}

	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		// Nothing to store
		return;
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		// Nothing to fetch

	}

	/**
	 * Splits on & and then on =, URL-decodes the key and value, and groups values per key in
	 * arrival order. A parameter without = maps to an empty string; for example, debug&x=1 gives
	 * debug mapped to [""] and x mapped to ["1"].
	 */
	public Map<String, List<String>> parseQueryString(String query) throws UnsupportedEncodingException {
		final Map<String, List<String>> params = new HashMap<>();
		for (String param : query.split("&")) {
			String[] pair = param.split("=");
			String key;
			key = decodeString(pair[0]);
			String value = "";

			if (pair.length > 1)
				value = decodeString(pair[1]);

			List<String> values = params.get(key);
			if (values == null) {
				values = new ArrayList<>();
				params.put(key, values);
			}
			values.add(value);
		}
		return params;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);

		this.whereName = serializer.getString(24, "whereName", IPortable.FieldPlacement.AsAttribute, null);
		String enumString = serializer.getString(25, "whereComparison", IPortable.FieldPlacement.AsAttribute, null);
		this.whereComparison = (enumString == null) ? null: ComparisonType.valueOf(enumString);
		this.whereValue = serializer.getString(26, "whereValue", IPortable.FieldPlacement.AsAttribute, null);
		this.whereNegative = serializer.getBoolean(27, "whereNegative", IPortable.FieldPlacement.AsAttribute, false);
		this.whereCaseInsensitive = serializer.getBoolean(28, "whereCaseInsensitive", IPortable.FieldPlacement.AsAttribute, false);
		this.whereNullGreater = serializer.getBoolean(29, "whereNullGreater", IPortable.FieldPlacement.AsAttribute, false);
		this.whereRegex = serializer.getBoolean(30, "whereRegex", IPortable.FieldPlacement.AsAttribute, false);
		this.whereMultiline = serializer.getBoolean(31, "whereMultiline", IPortable.FieldPlacement.AsAttribute, false);
		this.whereDotAll = serializer.getBoolean(32, "whereDotAll", IPortable.FieldPlacement.AsAttribute, false);
		this.debug = serializer.getBoolean(33, "debug", IPortable.FieldPlacement.AsAttribute, false);
		this.preserveHeadingCase = serializer.getBoolean(34, "preserveHeadingCase", IPortable.FieldPlacement.AsAttribute, false);
		
		this.setCsvFilePath((IValue)serializer.get(35, "csvFilePath", IPortable.FieldPlacement.AsElement, null, "class"));

		return this;

	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);

		serializer.put(this.whereName, 24, "whereName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put((this.whereComparison == null) ? null : this.whereComparison.name(), 25, "whereComparison", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.whereValue, 26, "whereValue", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.whereNegative, 27, "whereNegative", IPortable.FieldPlacement.AsAttribute, false);
		serializer.put(this.whereCaseInsensitive, 28, "whereCaseInsensitive", IPortable.FieldPlacement.AsAttribute, false);
		serializer.put(this.whereNullGreater, 29, "whereNullGreater", IPortable.FieldPlacement.AsAttribute, false);
		serializer.put(this.whereRegex, 30, "whereRegex", IPortable.FieldPlacement.AsAttribute, false);
		serializer.put(this.whereMultiline, 31, "whereMultiline", IPortable.FieldPlacement.AsAttribute, false);
		serializer.put(this.whereDotAll, 32, "whereDotAll", IPortable.FieldPlacement.AsAttribute, false);
		serializer.put(this.debug, 33, "debug", IPortable.FieldPlacement.AsAttribute, false);
		serializer.put(this.preserveHeadingCase, 34, "preserveHeadingCase", IPortable.FieldPlacement.AsAttribute, false);

		serializer.put(this.csvFilePath, 35, "csvFilePath", IPortable.FieldPlacement.AsElement, null, "class");
	}

	/**
	 * URL-encodes with UTF-8, so spaces become +; if the encoding is unsupported, the raw string
	 * is returned.
	 */
	public String encodeString(String string) {
		try {
			return URLEncoder.encode(string, Encoding);
		} catch (UnsupportedEncodingException ex) {
			return string;
		}
	}

	/**
	 * Null or empty input returns null instead of an empty string, so an empty key in
	 * parseQueryString becomes a null map key.
	 */
	public String decodeString(String string) {
		if (StringUtils.isEmpty(string))
			return null;

		try {
			return URLDecoder.decode(string, Encoding);
		} catch (UnsupportedEncodingException ex) {
			return string;
		}
	}

	@Override
	public boolean isAnchored() {
		return false;
	}

	@Override
	public boolean isReference() {
		return false;
	}

	@Override
	public String getProperty(String name) {
		return null;
	}

	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
		if( this.csvFilePath instanceof IResolvableValue )
			this.unresolvedCsvFilePath = this.csvFilePath;

		this.csvFilePath = context.resolveValue(this.unresolvedCsvFilePath == null ? this.csvFilePath : this.unresolvedCsvFilePath);

		if( this.valueManager != null )
			this.storeChildValues(this.valueManager);
		
		return this;
	}

	@Override
	public IUrlTargetValue cloneForEdit() {
		CsvUrl clone = new CsvUrl();

		clone.csvFilePath = this.csvFilePath;
		clone.whereName = this.whereName;
		clone.whereComparison = this.whereComparison;
		clone.whereValue = this.whereValue;
		clone.whereNegative = this.whereNegative;
		clone.whereCaseInsensitive = this.whereCaseInsensitive;
		clone.whereNullGreater = this.whereNullGreater;
		clone.whereRegex = this.whereRegex;
		clone.whereMultiline = this.whereMultiline;
		clone.whereDotAll = this.whereDotAll;
		clone.debug = this.debug;
		clone.preserveHeadingCase = this.preserveHeadingCase;
		
		return clone;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		ExpressionSupport.format(builder, this.csvFilePath);

		return builder.toString();
	}

	@Override
	public IValueManager getValueManager() {
		return this.valueManager;
	}

	@Override
	public void setValueManager(IValueManager valueManager) {
		this.valueManager = valueManager;

		this.setValueManagerForChildValue(this.csvFilePath);
			

	}
	
	/**
	 * Runs after valueManager is assigned in setValueManager; a null child is skipped.
	 */
	private void setValueManagerForChildValue(IValue childValue) {
		if (childValue == null) {
			return;
		}
		if (childValue instanceof IHasValueManager) {
			IHasValueManager hasValueManager = (IHasValueManager) childValue;
			hasValueManager.setValueManager(this.valueManager);
		}
		this.valueManager.referenceValue(childValue);
	}

	@Override
	public void storeChildValues(IValueManager vm) {
		vm.storeValue(this.csvFilePath);

	}

	@Override
	public void refreshValue(IValueManager valueManager) {
		if (this.refreshing)
			return;
		this.refreshing = true;
		
		try {

			this.csvFilePath = this.refreshChildValue(valueManager, this.csvFilePath);			
		}
		finally {
			this.refreshing = false;
		}				
	}

	private IValue refreshChildValue(IValueManager valueManager, IValue childValue) {
		
		// Asks the manager for the latest version of the value and refreshes that version in turn
		// when it is refreshable; the caller replaces its old value with the one returned.
		IValue updatedValue = valueManager.getUpdatedValue(childValue);
		if (updatedValue instanceof IRefreshable) {
			IRefreshable refreshable = (IRefreshable) updatedValue;
			refreshable.refreshValue(valueManager);
		}
		
		return updatedValue;
	}

}
