/*
 * Picks, in order, the API call's generated parameters whose group name equals the group name
 * given as the analyser parameters; an empty or null group name picks only the parameters that
 * have no group name.
 */
package com.elridor.core.model.test.analysers;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestApiResultFieldAnalyser;
import com.elridor.core.support.java.CollectionSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ParameterGroupFieldAnalyser implements ITestApiResultFieldAnalyser {

	@Override
	public List<IParameter> getResultFields(ClassLoader classLoader, ITestApi forApi, IApiCall forApiCall,
			String analyserParameters) {
		List<IParameter> result = new ArrayList<IParameter>();
		String parameterGroupName = analyserParameters;

		if (CollectionSupport.isNullOrEmpty(forApiCall.getGeneratedParameters()) == false) {
			for (IParameter param : forApiCall.getGeneratedParameters()) {
				// A parameter with no group matches only an empty or null request; otherwise the
				// match is a case-sensitive equals, so a null request never matches a grouped
				// parameter.
				if (StringUtils.isEmpty(param.getParameterGroupName()) ? !StringUtils.isEmpty(parameterGroupName) : !param
						.getParameterGroupName().equals(parameterGroupName)) {
					continue;
				}
				result.add(param);
			}
		}

		return result;
	}
}
