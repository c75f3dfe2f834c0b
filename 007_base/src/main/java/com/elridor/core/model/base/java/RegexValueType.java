/*
 * Describes a nullable value type named "regex" that accepts only String values, has no default
 * value and supports no constraints.
 */
package com.elridor.core.model.base.java;

public class RegexValueType extends ValueTypeBase {

  public static final String PORTABLE_TAG = "regexType";

  @Override
  public String getName() {
    return "regex";
  }

  @Override
  public String getTitle() {
    return "Regular Expression";
  }

  @Override
  public boolean isNullable() {
    return true;
  }

  @Override
  public Object getDefaultValue() {
    return null;
  }

  /**
   * One shared empty array is returned on every call.
   */
  public static final String[] SUPPORTED_CONSTRAINTS = new String[0];

  @Override
  public String[] getSupportedConstaints() {
    return SUPPORTED_CONSTRAINTS;
  }

  @Override
  public boolean accept(Object value) {
    // A null value fails the instanceof test and is rejected here.
    return value instanceof String;
  }
}
