/*
 * Supplies parameter rows read from an Excel worksheet, optionally filtered by a Where condition.
 * The constructor obtains an ExcelUrl from the parameter value source and turns its Where flags
 * into comparison options. On the first call, getValues resolves that url, reads the worksheet
 * rows, keeps those that pass the Where test and caches them. Iteration, size, emptiness and the
 * result parameter names are all derived from that cache, with the names coming from the columns
 * of the first kept row.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.connection.excel.ExcelSupport;
import com.elridor.core.connection.excel.ExcelUrl;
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

public class ExcelParameterValueSourceImplementation implements IParameterValueSourceImplementation {
	private ITestFunctionManager testFunctionManager;
	private ITestExecutionContext testExecutionContext;
	private IValueManager valueManager;
	private IValueResolutionContext valueResolutionContext;

	private ExcelUrl excelUrl;
	private ArrayList<IValue> values;
	private List<ITestApiParameter> names;
	/**
	 * One options object serves every row; the constructor fixes the case, null ordering and regex
	 * flags, and getValues rewrites only numeric for each row.
	 */
	private ComparisonType.Options options;

	protected ExcelParameterValueSourceImplementation(ITestFunctionManager testFunctionManager,
    		ITestExecutionContext testExecutionContext, IValueResolutionContext valueResolutionContext,
			IParameterValueSource parameterValueSource) {
		this.testFunctionManager = testFunctionManager;
		this.testExecutionContext = testExecutionContext;
		this.valueResolutionContext = valueResolutionContext;

		// An ExcelUrl source value is used as is; any other source value falls back to parsing the
		// source url string.
		if (parameterValueSource.getSourceValue() instanceof ExcelUrl) {
			this.excelUrl = (ExcelUrl) parameterValueSource.getSourceValue();
		}
		else {
			this.excelUrl = new ExcelUrl(parameterValueSource.getSourceUrlString(), null);
		}

		this.options = new ComparisonType.Options();
		options.caseInsensitive = excelUrl.isWhereCaseInsensitive();
		options.nullGreater = excelUrl.isWhereNullGreater();
		options.regex = excelUrl.isWhereRegex();
		options.multiline = excelUrl.isWhereMultiline();
		options.dotAll = excelUrl.isWhereDotAll();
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
		// The field is set to an empty list before loading starts, so a resolve failure or an
		// empty worksheet is cached as an empty result and never retried.
		if (this.values == null) {
			this.values = new ArrayList<>();

			int rowNumber = 0;

			ExcelUrl resolvedUrl;
			try {
				resolvedUrl = (ExcelUrl) excelUrl.resolve(valueResolutionContext);
			}
			catch (Exception e) {
				testExecutionContext.getTestLogger().severe(new StringBuilder(
						"Failed to resolved Excel parameter value source.  Cause: ")
						.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				return values;
			}

			// Reads with the resolved url, while the Where name, value, comparison and flags below
			// are taken from the url held since construction.
			IValueListValue namedValueMaps = ExcelSupport.getWorksheetValues(valueManager,
				testExecutionContext.getTestProjectPath(), resolvedUrl);

			if (CollectionSupport.isNullOrEmpty(namedValueMaps)) {
				return values;
			}

			for (IValue row : namedValueMaps.getValues()) {
				INamedValueListValue rowNvlv = (INamedValueListValue) row;
				rowNumber++;
				// Without both a Where column name and a comparison, the row is kept unfiltered.
				if ( !StringUtils.isEmpty(excelUrl.getWhereName()) && excelUrl.getWhereComparison() != null) {
					Object value = rowNvlv.get(excelUrl.getWhereName());
					// For example, if the cell value is a BigDecimal the comparison runs
					// numerically; a String or null cell value turns numeric off again.
					this.options.numeric = value instanceof BigDecimal;

					IValue whereValueValue;
					try {
						// Parsing and resolving happen for each row, so a resolution error logs
						// the row number and excludes just that row.
						whereValueValue = ExpressionSupport.parse(testFunctionManager, excelUrl.getWhereValue(), false);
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
					// A false comparison result excludes the row; the reason is logged only when
					// the url's debug flag is set.
					if ( !excelUrl.getWhereComparison().Compare(value, whereValue, excelUrl.isWhereNegative(), this.options)) {
						if (excelUrl.isDebug()) {
					    	testExecutionContext.getTestLogger().info(
					    			new StringBuilder("Skipping Excel row ").append(rowNumber)
										.append(" because Where doesn't match.").append("  Speadsheet value: ")
										.append(value).append(", Where value: ").append(whereValue).toString());
						}
						continue;
					}
				}

				// Kept rows retain worksheet order; rowNumber counts every loaded row, kept or
				// not, so logged numbers give the position among all loaded rows.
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
			// Column names come from the first kept row only; if that row is not a named value
			// list, the cached name list stays empty.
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
		// True because getValues loads every row before returning.
		return true;
	}

	@Override
	public String getSourceDescription() {
		return new StringBuilder("Excel spreadsheet.  ")
				.append("  Workbook: ").append(excelUrl.getWorkbookPath())
				.append(", sheet: ").append(excelUrl.getWorksheetName())
				.append(", range: ").append(excelUrl.getValuesRange()).toString();
	}
}
