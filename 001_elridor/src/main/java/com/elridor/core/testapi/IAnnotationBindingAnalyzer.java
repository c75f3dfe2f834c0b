/*
 * Extracts model and screen binding strings from a given annotation.
 */
package com.elridor.core.testapi;

import java.lang.annotation.Annotation;

public interface IAnnotationBindingAnalyzer
{
	String getModelBinding(Annotation anno);
	String getScreenBinding(Annotation anno);
}
