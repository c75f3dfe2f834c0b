/*
 * Builds a choice list from the constants of an enum whose class name is read from the parameter's
 * valuesSourceDependencies constraint, loading the class through the supplied class loader.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IChoiceListValuesSource;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EnumChoiceListValuesSource implements IChoiceListValuesSource {

	@Override
	public List<ChoiceListValue> getChoiceListValues(IExecutionContext executionContext, ClassLoader classLoader, 
			IParameter forParameter, IHasArguments containingItem) {
		List<ChoiceListValue> result=new ArrayList<>();
		ChoiceValueType choiceValueType=forParameter.getValueType(ChoiceValueType.class);
		String enumClassName=choiceValueType.getValueTypeConstaint("valuesSourceDependencies", null);
		Class<?> valueClass;
		try {
			valueClass = classLoader.loadClass(enumClassName);
		} catch (ClassNotFoundException e1) {
			return result;
		}
		for (Object enumConstant:valueClass.getEnumConstants()) {
			// The internal value defaults to the constant's toString; a public getInternalValue
			// method overrides it when it returns a String or null, and any other return type
			// keeps toString.
			String internalValue=enumConstant.toString();
			String displayValue=null;
			try {
				Method getInternalValueMethod=enumConstant.getClass().getMethod("getInternalValue");
				Object value=getInternalValueMethod.invoke(enumConstant);
				if (value==null || (value instanceof String)) {
					internalValue=(String)value;
				}
			} catch (Exception e) {
				// OK no Internal Value method
			}
			// The display value comes from getTitle; getDescription is tried only when getTitle is
			// missing or throws, so a getTitle that returns a non-String leaves the display value
			// null.
			try {
				Method getTitleMethod=enumConstant.getClass().getMethod("getTitle");
				Object value=getTitleMethod.invoke(enumConstant);
				if (value instanceof String) {
					displayValue=(String)value;
				}
			} catch (Exception e2) {
				try {
					Method getDescrMethod=enumConstant.getClass().getMethod("getDescription");
					Object value=getDescrMethod.invoke(enumConstant);
					if (value instanceof String) {
						displayValue=(String)value;
					}
				} catch (Exception e3) {
					 // OK no Description method either
				}
				
			}
			
			result.add(new ChoiceListValue(internalValue, displayValue));
		}
		
		return result;
	}

}
