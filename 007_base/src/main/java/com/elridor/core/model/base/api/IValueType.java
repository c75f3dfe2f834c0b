/*
 * Describes a named, portable value type: whether it allows null, its default value, and named
 * constraints that can be added, looked up and removed, along with parsing text into an IValue and
 * acceptance checks.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IValueType extends IPortable, INamed, ITitled, IWithPropertyChangeSupport {

    public boolean isNullable();

    public boolean isGeneralPurpose();

    public Object getDefaultValue();

    public List<IValueTypeConstraint> getValueTypeConstraints();
    public void addValueTypeConstraint(String constraintName, String constraintValue);
    public void addValueTypeConstraint(String constraintName, int constraintValue);
    public void addValueTypeConstraint(String constraintName, boolean constraintValue);
    public void addValueTypeConstraint(IValueTypeConstraint valueTypeConstraint);
    public IValueTypeConstraint getValueTypeConstraint(String constraintName);
    public void removeValueTypeConstraint(String constraintName);
    
    public String[] getSupportedConstaints();
    
    public boolean accept(Object object);

    /**
     * Three typed lookups of a constraint by name, chosen by the type of the supplied default
     * value.
     */
    String getValueTypeConstaint(String tokenExpectedLength, String defaultValue);

    int getValueTypeConstaint(String decimalPlaces, int defaultDecimalPlaces);

    boolean getValueTypeConstaint(String boolean1, boolean defaultValue);

    public IValue parse(String string);

    public String toSummaryString();

    public void appendAnnotation(StringBuilder stringBuilder, String indent);

    /**
     * Checks a source value against this type and reports problems through the given validation
     * context.
     */
    public void validate(IValidationContext testItemValidationContext, IValue sourceValue);    
    
}
