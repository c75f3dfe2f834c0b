package com.elridor.core.testexecution.controller.java;

import com.elridor.core.connection.FileParameterValueSourceUrl;
import com.elridor.core.connection.json.JsonSupport;
import com.elridor.core.connection.json.JsonUrl;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testexecution.common.java.TestApiParameterImpl;
import com.elridor.core.testexecution.common.java.TestExecutionSupport;
import com.elridor.core.testexecution.controller.api.IParameterValueSourceImplementation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of file active parameter value source.
 */
public class FileParameterValueSourceImplementation implements IParameterValueSourceImplementation {
	/**
	 * String.split takes a regex, so the dot is escaped here; STRING_DOT is the literal used when
	 * joining parts back together.
	 */
	private static final String DOT_REGEX = "\\."; //$NON-NLS-1$
	private static final String STRING_DOT = "."; //$NON-NLS-1$

	private ITestFunctionManager testFunctionManager;
	private ITestExecutionContext testExecutionContext;
	private IValueManager valueManager;

	private IValueResolutionContext valueResolutionContext;
	private FileParameterValueSourceUrl fileUrl;

	/**
	 * Cached file values.
	 */
	private ArrayList<IValue> values;

	/**
	 * Cached parameters.
	 */
	private List<ITestApiParameter> names;

	private ComparisonType.Options options;

	/**
	 * Create the implementation instance.
	 * 
	 * @param testFunctionManager The test function manager for parsing the where expression.
	 * @param testExecutionContext The test execution context.
	 * @param valueResolutionContext The value resolution context for parsing argument values.
	 * @param parameterValueSource The active parameter value source.
	 */
	protected FileParameterValueSourceImplementation(ITestFunctionManager testFunctionManager, ITestExecutionContext testExecutionContext,
			IValueResolutionContext valueResolutionContext, IParameterValueSource parameterValueSource) {
		this.testFunctionManager = testFunctionManager;
		this.testExecutionContext = testExecutionContext;
		this.valueResolutionContext = valueResolutionContext;
		// Must run before the options are set below, because they read the where settings from
		// fileUrl.
		createConcreteFileUrl(parameterValueSource);

		options = new ComparisonType.Options();
		options.caseInsensitive = fileUrl.isWhereCaseInsensitive();
		options.nullGreater = fileUrl.isWhereNullGreater();
		options.regex = fileUrl.isWhereRegex();
		options.multiline = fileUrl.isWhereMultiline();
		options.dotAll = fileUrl.isWhereDotAll();
	}

	/**
	 * A source value that is already a JsonUrl is used as is; any other source is rebuilt as a
	 * JsonUrl from its URL string, so fileUrl is always a JsonUrl after construction.
	 */
	private void createConcreteFileUrl(IParameterValueSource parameterValueSource) {
		if (parameterValueSource.getSourceValue() instanceof JsonUrl) {
			fileUrl = (JsonUrl) parameterValueSource.getSourceValue();
		} else {
			fileUrl = new JsonUrl(parameterValueSource.getSourceUrlString(), null);
		}
	}

	@Override
	public Iterator<IValue> iterator() {
		List<IValue> values = getValues();
		return values == null ? null : values.iterator();
	}

	@Override
	public int size() {
		List<IValue> values = getValues();
		return values == null ? 0 : values.size();
	}

	@Override
	public List<IValue> getValues() {
		// Rows are read and filtered once, on the first call; size, iterator and isEmpty all reuse
		// the cached list. An empty list is cached as well, so a failed resolve is not retried.
		if (values == null) {
			values = new ArrayList<IValue>();
			FileParameterValueSourceUrl resolvedUrl;
			try {
				// On a resolve failure the empty list is returned and stays cached.
				resolvedUrl = (FileParameterValueSourceUrl) fileUrl.resolve(valueResolutionContext);
			} catch (Exception e) {
				testExecutionContext.getTestLogger().severe(new StringBuilder("Failed to resolved Csv parameter value source.  Cause: ")
						.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				return values;
			}

			int rowNumber = 0;

			IValueListValue namedValueMaps = getTestExecutionResultValue(testExecutionContext.getTestProjectPath(), resolvedUrl);

			// A file with no content, or a URL other than JsonUrl, gives an empty list.
			if (CollectionSupport.isNullOrEmpty(namedValueMaps)) {
				return values;
			}

			for (IValue row : namedValueMaps.getValues()) {
				INamedValueListValue rowNvlv = (INamedValueListValue) row;
				// Row numbers in log messages start at 1 and count every row, including skipped
				// ones.
				rowNumber++;

				// A where name and comparison implies a where value.
				if (!StringUtils.isEmpty(fileUrl.getWhereName()) && fileUrl.getWhereComparison() != null) {
					Object value = getValueForWhereNameFromNameValListVal(rowNvlv, fileUrl, fileUrl.getWhereName());
					// Comparison is numeric only when this row's value is a BigDecimal; options is
					// shared, so this is reset for each row.
					options.numeric = value instanceof BigDecimal;

					// Parse and resolve the where value expression before comparing.
					IValue whereValueValue;
					try {
						// The where value is parsed and resolved again for every row; a failure
						// skips only that row and logs its number.
						whereValueValue = ExpressionSupport.parse(testFunctionManager, fileUrl.getWhereValue(), false);
						whereValueValue = TestExecutionSupport.resolveValue(testExecutionContext, valueResolutionContext, whereValueValue, null, null);
					} catch (Exception ex) {
						testExecutionContext.getTestLogger().severe(new StringBuilder("Failed to resolve Where expression.  Row number: ").append(rowNumber).append(", message: ")
								.append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
						continue;
					}
					Serializable whereValue = BaseModel.getValueAsSerializable(whereValueValue, null);

					if (value instanceof List) {
						// A list path keeps the row when any of its items matches.
						boolean anyMatch = false;
						for (Object val : (List) value) {
							anyMatch |= fileUrl.getWhereComparison().Compare(val, whereValue, fileUrl.isWhereNegative(), options);
						}
						if (!anyMatch) {
							if (fileUrl.isDebug()) {
								testExecutionContext.getTestLogger().info(new StringBuilder("Skipping Entry ").append(rowNumber).append(" because Where doesn't match.")
										.append("  File value: ").append(value).append(", Where value: ").append(whereValue).toString());
							}
							continue;
						}
					} else {
						// Negation is applied inside Compare, so a row is kept whenever Compare
						// returns true.
						if (!fileUrl.getWhereComparison().Compare(value, whereValue, fileUrl.isWhereNegative(), options)) {
							if (fileUrl.isDebug()) {
								testExecutionContext.getTestLogger().info(new StringBuilder("Skipping Entry  ").append(rowNumber).append(" because Where doesn't match.")
										.append("  File value: ").append(value).append(", Where value: ").append(whereValue).toString());
							}
							continue;
						}
					}

				}
				// When no where name and comparison are set, every row is kept.
				values.add(row);
			}
		}

		return values;
	}

	@Override
	public boolean isEmpty() {
		if (getValues() == null || getValues().isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public List<ITestApiParameter> getResultParameters() {
		if (names == null) {
			names = new ArrayList<>();
			List<IValue> values = getValues();
			IValue first = CollectionSupport.first(values);
			if (first instanceof INamedValueListValue) {
				for (INamedValue namedValue : ((INamedValueListValue) first).getNamedValues()) {
					IParameter param = new TestApiParameterImpl();
					param.setName(namedValue.getValueName());
					names.add((ITestApiParameter) param);
				}
			}
		}
		return names;
	}

	@Override
	public boolean isSizeKnown() {
		return true;
	}

	@Override
	public String getSourceDescription() {
		// String.valueOf shows a null scheme as "null" rather than throwing; the result is the
		// scheme, a space, then the file path.
		return new StringBuilder(String.valueOf(fileUrl.getFileScheme())).append(" ").append(fileUrl.getFilePath()).toString();
	}

	private IValueListValue getTestExecutionResultValue(String projectPath, FileParameterValueSourceUrl resolvedUrl) {
		// Only JSON files are read; any other URL type gives null, which getValues treats as
		// empty.
		if (resolvedUrl instanceof JsonUrl) {
			return JsonSupport.fillPropertyValuesOfJsonFile(valueManager, projectPath, resolvedUrl.getFilePath());
		}
		return null;
	}

	/**
	 * When INamedValueListValue contains child NamedValueListValue. It find names
	 * and returns a url relative to the point of the parent value
	 * 
	 * For example if a object passed to this function has the structure
	 * VALUE { NAMEDVALUES { NAMEDVALUE { obj = VALUE { NAMEDVALUES { NAMEDVALUE {
	 * ....., ...})}}}} and url passed is $.find[...].obj.objName The last string
	 * after obj is returned i.e. objName
	 * 
	 * @param nameParts The parts of the url split at the dots.
	 * @param i         The index of the parent part.
	 * @return The parts after index i joined with dots.
	 */
	private String createRelativeUrl(String[] nameParts, int i) {
		// Example: parts ["items", "obj", "objName"] with i = 0 give "obj.objName". If i is the
		// last index the builder stays empty and deleteCharAt(-1) throws, so callers pass only
		// indexes before the last part.
		StringBuilder builder = new StringBuilder();
		for (int j = i + 1; j < nameParts.length; j++) {

			builder.append(nameParts[j]);
			builder.append(STRING_DOT);

		}
		// Removes the trailing dot appended after the final part.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * When value contains child object values. It looks for it into nameValueList
	 * 
	 * 
	 * For example if a object passed to this function has the structure VALUE {
	 * NAMEDVALUES { NAMEDVALUE { obj = VALUE { NAMEDVALUES { NAMEDVALUE { ..... ,
	 * ...})}}}} and url passed is $.find[...].obj.objName calling this function
	 * will return the value of the objName
	 * 
	 * @param rowNvlv            main object
	 * @param fileUrl            the file parameter value source url
	 * @param url                $url path to the objName attribute
	 * @return The found value, a list of values for child lists, or null.
	 */
	private Object getValueForWhereNameFromNameValListVal(INamedValueListValue rowNvlv, FileParameterValueSourceUrl fileUrl, String url) {

		// Only a dotted name on a JSON URL is walked as a path; a plain name is looked up directly
		// in the row.
		if (fileUrl != null && fileUrl instanceof JsonUrl && url != null && url.contains(STRING_DOT)) {
			INamedValueListValue resultMap = rowNvlv;
			String[] nameParts = url.toString().split(DOT_REGEX);

			int i = 0;

			// Example: "a.b.c" descends into a, then b, and returns c from b's values.
			for (String namePart : nameParts) {
				boolean lastPart = i == nameParts.length - 1;
				if (lastPart) {
					return resultMap.get(namePart);
				} else {
					INamedValue partNv = resultMap.getNamedValue(namePart);
					// A missing part, or a scalar at an intermediate step, ends the walk with
					// null.
					if (partNv != null && (partNv.getValue() instanceof INamedValueListValue || partNv.getValue() instanceof IValueListValue)) {
						// At a list, the rest of the path is applied to each named-value item and
						// the results are returned as one flat List, a nested list's results item by
						// item. Other items are skipped. Example: "items.price" on two objects gives
						// two prices.
						if (partNv.getValue() instanceof IValueListValue) {
							List<Object> valuesWithNames = new ArrayList<>();
							for (IValue val : ((IValueListValue) partNv.getValue()).getValues()) {
								if (!(val instanceof INamedValueListValue)) {
									continue;
								}
								Object fetchedVal = getValueForWhereNameFromNameValListVal((INamedValueListValue) val, fileUrl,
										createRelativeUrl(nameParts, i));
								if (fetchedVal instanceof List) {
									valuesWithNames.addAll((List<?>) fetchedVal);
								} else {
									valuesWithNames.add(fetchedVal);
								}
							}
							return valuesWithNames;
						}
						resultMap = (INamedValueListValue) partNv.getValue();
					} else {
						return null;
					}
					// i tracks namePart's index for the last-part check and for createRelativeUrl.
					i++;
				}
			}
		} else {
			return rowNvlv.get(url);
		}
		return null;
	}
}
