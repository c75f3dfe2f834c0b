package com.elridor.core.model.base.api;

/**
 * 
 * Parameters of a value type that constrain its values
 *
 */
public interface IValueTypeConstraint extends IPortable, IWithPropertyChangeSupport {

	/**
	 * '|' separates bounded values, and ':' separates a bounded value from its description.
	 */
	public static final char BOUNDED_VALUE_SEPARATOR = '|';
	public static final char BOUNDED_DESCRIPTION_SEPARATOR = ':';
	/**
	 * ';' separates multiple values, e.g. "a;b;c" holds three.
	 */
	public static final char MULTI_VALUE_SEPARATOR = ';';

	/**
	 * These strings are constraint names matched by getName, so changing one orphans constraints
	 * already using it.
	 */
	public static final String LENGTH = "length";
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

	public String getName();
	public String getValue();
	/**
	 * The value is held as a string; the typed getters below convert it and fall back to their
	 * default when it is null.
	 */
	public void setValue(String value);

	/**
	 * Retrieve the value of the constraint value as a String value.
	 * 
	 * @param defaultValue
	 *            The value to return if the constraint value is null.
	 * @return The value as a String constraint value, or the specified default
	 *         value if it is null.
	 */
	public String getValue(String defaultValue);

	/**
	 * Retrieve the value of the constraint value as an integer value.
	 * 
	 * @param defaultValue
	 *            The value to return if the constraint value is null.
	 * @return The integer value the constraint value converts to, or the
	 *         specified default value if it is null.
	 */
	public int getValue(int defaultValue);

	/**
	 * Retrieve the value of the constraint value as an boolean value.
	 * 
	 * @param defaultValue
	 *            The value to return if the constraint value is null.
	 * @return The boolean value the constraint value converts to, or the
	 *         specified default value if it is null.
	 */
	public boolean getValue(boolean defaultValue);

}
