/*
 * Declares a named, titled value type that holds named constraints, tests objects with accept,
 * turns strings into IValue through parse, and validates a value against an IValidationContext.
 * Constraints can be added from string, int or boolean values or as IValueTypeConstraint objects.
 * They can be read back by name with a default of the matching type, and the interface also
 * extends IWithPropertyChangeSupport.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IValueType extends IPortable, IHasName, IHasTitle, IWithPropertyChangeSupport {

	boolean isNullable();
	boolean isGeneralPurpose();
	Object getDefaultValue();

	List<IValueTypeConstraint> getValueTypeConstraints();
	void addValueTypeConstraint(String name, String value);
	void addValueTypeConstraint(String name, int value);
	void addValueTypeConstraint(String name, boolean value);
	void addValueTypeConstraint(IValueTypeConstraint constraint);
    IValueTypeConstraint getValueTypeConstraint(String name);
	void removeValueTypeConstraint(String name);

	String[] getSupportedConstaints();
	boolean accept(Object value);

    String getValueTypeConstaint(String name, String defaultValue);
    int getValueTypeConstaint(String name, int defaultValue);
    boolean getValueTypeConstaint(String name, boolean defaultValue);

    IValue parse(String value);

    String toSummaryString();

    void appendAnnotation(StringBuilder toStringBuilder, String indent);

    void validate(IValidationContext context, IValue value);

}
