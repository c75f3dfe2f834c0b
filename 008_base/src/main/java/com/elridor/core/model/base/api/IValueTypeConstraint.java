/*
 * Declares one named constraint on a value type whose value is kept as a String that can be
 * replaced, read raw, or read through getters taking a string, int or boolean default. It also
 * fixes the separator characters and the constraint name keys used with such constraints. As
 * interface fields these constants are implicitly public, static and final, so the explicit
 * modifiers change nothing.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface IValueTypeConstraint extends IPortable, IWithPropertyChangeSupport {

    /**
     * The separators are char constants rather than strings, so code can compare them directly
     * with single characters taken from a string.
     */
    public static final char BOUNDED_VALUE_SEPARATOR = '|';
    public static final char BOUNDED_DESCRIPTION_SEPARATOR = ':';
    public static final char MULTI_VALUE_SEPARATOR = ';';

    /**
     * These are constraint name keys matched as exact strings, so changing one of these values
     * stops lookups from finding any constraint stored under the old text.
     */
    public static final String LENGTH = "length";
    public static final String TRISTATE = "tristate";
    public static final String MIN_LENGTH = "minLength";
    public static final String MAX_LENGTH = "maxLength";
    public static final String MAX_LINES = "maxLines";
    public static final String MIME_TYPE = "mimeType";
    public static final String MIN_VALUE = "minValue";
    public static final String MAX_VALUE = "maxValue";
    public static final String DECIMAL_PLACES = "decimalPlaces";
    public static final String UNSIGNED = "unsigned";
    public static final String SHOW_SEPARATOR = "showSeparator";
    public static final String REGEX = "regex";
    public static final String BOUNDED_VALUES = "boundedValues";
    public static final String EMPTY_VALUE = "emptyValue";
    public static final String UNRESTRICTED = "unrestricted";
    public static final String MULTI_SELECTION = "multiSelection";
    public static final String PASSWORD = "password";

    public static final String I18N_KEY = "i18nKey";

    public static final String REQUIRED_CAPABILITIES = "requiredCapabilities";

    public static final String VARIABLE_NAME = "variableName";
    public static final String OPERATIONS = "operations";
    public static final String EXTERNAL_FORMAT = "externalFormat";
    public static final String PERMITTED_SCHEMES = "permittedSchemes";
    public static final String TARGET = "target";

    public static final String MODEL_BINDING = "modelBinding";
    public static final String OBJECT_NAMES = "objectNames";
    public static final String VALUES_SOURCE = "valuesSource";
    public static final String VALUES_SOURCE_DEPENDENCIES = "valuesSourceDependencies";

    public static final String FILE_BUTTON = "fileButton";
    public static final String FILE_MATCH_PATTERNS = "fileMatchPatterns";
    public static final String FILE_MODE = "fileMode";

    public static final String PAGE_CONTROL_SOURCE = "pageControlSource";
    public static final String READER = "reader";
    public static final String WAIT_MODE = "waitMode";
    public static final String DISABLE_TEMPLATE_EDITOR = "disableTemplateEditor";


    /**
     * This is the key passed as name to IValueType.getValueTypeConstraint and
     * removeValueTypeConstraint.
     */
    String getName();

    String getValue();
    void setValue(String value);

    /**
     * The overloads differ only in the type of the default, so the argument picks the getter:
     * getValue(0) reads the value as an int and getValue(false) as a boolean.
     */
    String getValue(String defaultValue);

	int getValue(int defaultValue);

	boolean getValue(boolean defaultValue);
}
