package com.elridor.integration.zephyr;

import com.elridor.core.model.base.api.IHasRemedialAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Exception raised for Zephyr connection problems.
 * It also contains a {@code getRemedialAction()} method that can tell the user how they
 * might go about resolving the issue.
 *
 */
public class ZephyrConnectionException extends java.lang.Exception implements IHasRemedialAction {

	// Serial version UID.
	private static final long
		serialVersionUID = -621374755097464914L;

	// The error code, which supplies the message and remedial action.
	private ZephyrErrorCode
		errorCode;

	// Properties.
	private Map<ZephyrErrorProperty, Object>
		properties;

	/**
	 * Constructs a new {@code ZephyrConnectionException}.
	 * 
	 * @param errorCode The {@code ZephyrErrorCode} for the exception.
	 */
	public ZephyrConnectionException(
		ZephyrErrorCode			errorCode
		) { this(errorCode, null); }

	/**
	 * Constructs a new {@code ZephyrConnectionException}.
	 * 
	 * @param errorCode The {@code ZephyrErrorCode} for the exception.
	 * @param cause The cause of the exception.
	 */
	public ZephyrConnectionException(
		ZephyrErrorCode			errorCode,
		Throwable			    cause
		) {

		// The cause may be null. errorCode must not be null because getMessage and
		// getRemedialAction dereference it.
		super(cause);

		// Retain for later.
		this.errorCode = errorCode;

		return;
	}

	/**
	 * This returns this for chaining. Setting the same property again replaces its earlier value.
	 */
	public ZephyrConnectionException property(
		ZephyrErrorProperty		property,
		Object					value) {

		// Create map?
		if(this.properties==null)
			this.properties = new HashMap<ZephyrErrorProperty, Object>();

		// Add property.
		this.properties.put(property, value);

		return this;
	}
	
	/**
	 * Gets the message for the {@code Error} instance.
	 * 
	 * @return The error message, possibly with substitution parameters replaced.
	 */
	@Override
	public String getMessage() {

		// Get error code message.
		String
			message = this.errorCode.getMessage();

		// Not needed.
		if(this.properties==null)
			return message;

		// Traverse.
		for(Map.Entry<ZephyrErrorProperty, Object> propertyEntry: this.properties.entrySet()) {
			// Format value.
			String
				propertyValue = propertyEntry.getValue()==null?"null":propertyEntry.getValue().toString();
			// Do replacement.
			message = message.replace(
				"" + '{' + propertyEntry.getKey().name() + '}',
				propertyValue
				);
		}

		// Every "{NAME}" occurrence is replaced, and a null value becomes "null". Placeholders
		// with no property stay as written. For example, PROJECT_KEY=ABC gives "Project 'ABC' was
		// not found in JIRA."
		return message;
	}
	
	/**
	 * Gets the remedial action for the {@code Error} instance.
	 * 
	 * @return The remedial action.
	 */
	@Override
	public String getRemedialAction() { return this.errorCode.getRemedialAction(); }
}
