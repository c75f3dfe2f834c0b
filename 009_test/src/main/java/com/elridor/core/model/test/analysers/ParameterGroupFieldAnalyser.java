package com.elridor.core.model.test.analysers;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestApiResultFieldAnalyser;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * A test api result field analyser that returns all the generated parameters
 * of an API call that are members of the parameter group named by the
 * analyser parameters.
 */
public class ParameterGroupFieldAnalyser implements ITestApiResultFieldAnalyser {

	@Override
	public List<IParameter> getResultFields(ClassLoader classLoader, ITestApi forApi, IApiCall forApiCall, String analyserParameters) {
		List<IParameter> result = new ArrayList<>();

		// The analyser parameters string is used as the group name without parsing.
		String groupName = analyserParameters;
		if (CollectionSupport.isNullOrEmpty(forApiCall.getGeneratedParameters())) {
			return result;
		}
		
		for (IParameter param: forApiCall.getGeneratedParameters()) {
			// A parameter with no group name matches only when groupName is null or empty;
			// otherwise the names must be equal, case included.
			if ((StringSupport.isNullOrEmpty(param.getParameterGroupName()) ? !StringSupport.isNullOrEmpty(groupName): !param.getParameterGroupName().equals(groupName))) {
				continue;
			}
			result.add(param);
		}
		
		return result;
	}

}
