/*
 * A mutable pair of a value path and a validation marker with value-based equals and hashCode, so
 * instances compare by content in sets and maps.
 */
package com.elridor.core.model.base.api;

public class ValuePathAndValidationMarker {

    private IValuePath valuePath;
    private IValidationMarker validationMarker;

    public ValuePathAndValidationMarker(IValuePath testItemPath, IValidationMarker validationMarker) {
        this.valuePath = testItemPath;
        this.validationMarker = validationMarker;
    }

    public IValuePath getValuePath() {
        return valuePath;
    }
    /**
     * Both setters change fields that hashCode and equals read, so changing an instance used as a
     * HashMap key or HashSet element leaves it in the wrong bucket.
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

    /**
     * Uses a 31-based combination that counts null as 0, so two null fields give 31 * (31 * 1 + 0)
     * + 0 = 961. It reads the same two fields as equals, which keeps the two methods consistent.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((valuePath == null) ? 0 : valuePath.hashCode());
        result = prime * result + ((validationMarker == null) ? 0 : validationMarker.hashCode());
        return result;
    }

    /**
     * Each field is compared with null-safe equality: two nulls match, and one null against a
     * non-null does not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain one,
        // which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ValuePathAndValidationMarker other = (ValuePathAndValidationMarker) obj;
        if (valuePath == null) {
            if (other.valuePath != null) {
                return false;
            }
        } else if (!valuePath.equals(other.valuePath)) {
            return false;
        }

        if (validationMarker == null) {
            if (other.validationMarker != null) {
                return false;
            }
        } else if (!validationMarker.equals(other.validationMarker)) {
            return false;
        }

        return true;
    }


}
