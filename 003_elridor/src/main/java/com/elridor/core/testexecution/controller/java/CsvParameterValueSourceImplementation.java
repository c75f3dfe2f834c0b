/*
 * Supplies parameter rows read from a CSV file, optionally filtered by a Where condition, for a
 * test run. The constructor takes the CSV url from the parameter value source and copies its Where
 * match flags into comparison options. The first call to getValues resolves the url, loads the
 * rows, filters them and caches the result. The iterator, size, isEmpty and getResultParameters
 * all go through that cached list, and getResultParameters takes column names from the first kept
 * row.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.connection.csv.CsvSupport;
import com.elridor.core.connection.csv.CsvUrl;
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

public class CsvParameterValueSourceImplementation implements IParameterValueSourceImplementation {
	private ITestFunctionManager testFunctionManager;
	private ITestExecutionContext testExecutionContext;
	private IValueManager valueManager;
	private IValueResolutionContext valueResolutionContext;

	private CsvUrl csvUrl;
	private ArrayList<IValue> values;
	private List<ITestApiParameter> names;
	/**
	 * Shared across rows; its numeric flag is reset for each row from that row's column value,
	 * while the other flags stay as the constructor set them.
	 */
	private ComparisonType.Options options;

	protected CsvParameterValueSourceImplementation(ITestFunctionManager testFunctionManager,
    		ITestExecutionContext testExecutionContext, IValueResolutionContext valueResolutionContext,
			IParameterValueSource parameterValueSource) {
		this.testFunctionManager = testFunctionManager;
		this.testExecutionContext = testExecutionContext;
		this.valueResolutionContext = valueResolutionContext;

		// Uses the source value directly when it is already a CsvUrl; otherwise a new CsvUrl is
		// built from the source url string.
		if (parameterValueSource.getSourceValue() instanceof CsvUrl) {
			this.csvUrl = (CsvUrl) parameterValueSource.getSourceValue();
		}
		else {
			this.csvUrl = new CsvUrl(parameterValueSource.getSourceUrlString(), null);
		}

		this.options = new ComparisonType.Options();
		options.caseInsensitive = csvUrl.isWhereCaseInsensitive();
		options.nullGreater = csvUrl.isWhereNullGreater();
		options.regex = csvUrl.isWhereRegex();
		options.multiline = csvUrl.isWhereMultiline();
		options.dotAll = csvUrl.isWhereDotAll();
	}

	@Override
	public Iterator<IValue> iterator() {
		List<IValue> values = getValues();

		return values == null ? null: values.iterator();
	}

	@Override
	public int size() {
		List<IValue> values = getValues();

		return values == null ? 0 : values.size();
	}

	@Override
	public List<IValue> getValues() {
		// Loads once: the list is assigned before any loading, so a failed resolve or an empty
		// file leaves an empty list that later calls return without retrying.
		if (this.values == null) {
			this.values = new ArrayList<>();

			int rowNumber = 0;

			CsvUrl resolvedUrl;
			try {
				resolvedUrl = (CsvUrl) csvUrl.resolve(valueResolutionContext);
			}
			catch (Exception e) {
				testExecutionContext.getTestLogger().severe(new StringBuilder(
						"Failed to resolved Csv parameter value source.  Cause: ")
						.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				return values;
			}

			IValueListValue namedValueMaps = CsvSupport.getCsvFileValues(valueManager,
				testExecutionContext.getTestProjectPath(), resolvedUrl);

			if (CollectionSupport.isNullOrEmpty(namedValueMaps)) {
				return values;
			}

			for (IValue row : namedValueMaps.getValues()) {
				// Each row must be a named value list; a row of another type throws
				// ClassCastException here.
				INamedValueListValue rowNvlv = (INamedValueListValue) row;
				rowNumber++;
				// Filtering applies only when both a Where column name and a comparison are set;
				// otherwise every row is kept.
				if ( !StringUtils.isEmpty(csvUrl.getWhereName()) && csvUrl.getWhereComparison() != null) {
					Object value = rowNvlv.get(csvUrl.getWhereName());
					// A BigDecimal cell switches the comparison to numeric for this row only; a
					// text or missing cell sets it back to non-numeric.
					this.options.numeric = value instanceof BigDecimal;

					IValue whereValueValue;
					try {
						// The Where expression is parsed and resolved again for every row, so a
						// failure drops only that row, which is logged and skipped.
						whereValueValue = ExpressionSupport.parse(testFunctionManager, csvUrl.getWhereValue(), false);
						whereValueValue = TestExecutionSupport.resolveValue(testExecutionContext,
								valueResolutionContext, whereValueValue, null, null);
					}
					catch (Exception ex) {
					    testExecutionContext.getTestLogger().severe(
					    		new StringBuilder("Failed to resolve Where expression.  Row number: ").append(rowNumber).
									append(", message: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
						continue;
					}

					Serializable whereValue = BaseModel.getValueAsSerializable(whereValueValue, null);
					// Rows the comparison rejects are dropped; for example, with three rows where
					// only the second fails to match, the cached list holds rows one and three and
					// size returns 2.
					if ( !csvUrl.getWhereComparison().Compare(value, whereValue, csvUrl.isWhereNegative(), this.options)) {
						if (csvUrl.isDebug()) {
					    	testExecutionContext.getTestLogger().info(
					    			new StringBuilder("Skipping Csv row ").append(rowNumber)
										.append(" because Where doesn't match.").append("  Speadsheet value: ")
										.append(value).append(", Where value: ").append(whereValue).toString());
						}
						continue;
					}
				}

				this.values.add(row);
			}
		}

		return values;
	}

	@Override
	public boolean isEmpty() {
		if (getValues() == null || getValues().isEmpty()) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public List<ITestApiParameter> getResultParameters() {
		if (this.names == null) {
			this.names = new ArrayList<>();
			List<IValue> values = getValues();
			// If the first kept row is not a named value list, no names are added and the empty
			// list is cached.
			IValue first = CollectionSupport.first(values);
			if (first instanceof INamedValueListValue) {
				for (INamedValue namedValue : ((INamedValueListValue) first).getNamedValues()) {
					IParameter param = new TestApiParameterImpl();
					param.setName(namedValue.getValueName());
					this.names.add((ITestApiParameter) param);
				}
			}
		}

		return this.names;
	}

	@Override
	public boolean isSizeKnown() {
		// The whole filtered list is held in memory once loaded, so its size can always be given.
		return true;
	}

	@Override
	public String getSourceDescription() {
		return new StringBuilder("Csv spreadsheet.  ")
				.append("  Workbook: ").append(csvUrl.getCsvFilePath()).toString();
	}
}
