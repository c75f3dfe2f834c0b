package com.elridor.core.model.base.api;

/**
 *
 *         Class that combines an IValuePath and an IValidationMarker.
 *         Instances of this class will be used to store the association
 *         between a model component identified by the ValuePath and a
 *         validation marker that exists for that component.
 */
public class ValuePathAndValidationMarker {

	private IValuePath valuePath;
	private IValidationMarker validationMarker;

	public ValuePathAndValidationMarker(IValuePath testItemPath, IValidationMarker validationMarker) {
		valuePath = testItemPath;
		this.validationMarker = validationMarker;
	}

	public IValuePath getValuePath() {
		return valuePath;
	}

	/**
	 * Setters change equality and hash, so don't call them while the instance is a key in a hash
	 * collection.
	 */
	public void setValuePath(IValuePath testItemPath) {
		this.valuePath = testItemPath;
	}

	public IValidationMarker getValidationMarker() {
		return validationMarker;
	}

	public void setValidationMarker(IValidationMarker validationMarker) {
		this.validationMarker = validationMarker;
	}

	@Override
	public int hashCode() {
		// Combines both fields with prime 31, null counting as 0; e.g. both null gives
		// 31*(31*1+0)+0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((valuePath == null) ? 0 : valuePath.hashCode());
		result = prime * result + ((validationMarker == null) ? 0 : validationMarker.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals an instance of this class.
		if (getClass() != obj.getClass())
			return false;
		ValuePathAndValidationMarker other = (ValuePathAndValidationMarker) obj;
		// A null field equals only null, matching how hashCode treats null as 0.
		if (valuePath == null) {
			if (other.valuePath != null)
				return false;
		} else if (!valuePath.equals(other.valuePath))
			return false;
		if (validationMarker == null) {
			if (other.validationMarker != null)
				return false;
		} else if (!validationMarker.equals(other.validationMarker))
			return false;
		return true;
	}
	
}
