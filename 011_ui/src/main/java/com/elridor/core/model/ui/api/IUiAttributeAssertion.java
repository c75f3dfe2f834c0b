/*
 * One assertion on a named UI attribute. It combines an expected value with a comparison type and
 * flags that adjust the comparison: negation, case, null ordering, regex with dot-all and
 * multiline, seconds and milliseconds precision, normalisation and HTML attribute reading. It is
 * portable, carries a line ending type and reports edits through property change support.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IHasLineEndingType;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.serialization.api.IPortable;

public interface IUiAttributeAssertion extends IWithPropertyChangeSupport, IPortable, IHasValue, IHasLineEndingType {
    /**
     * Tag used for this assertion when it is written or read in portable form.
     */
    public static final String PORTABLE_TAG = "uiAttributeAssertion";

    public String getAttributeName();

    public void setAttributeName(final String name);

    /**
     * Chooses between the two operators declared in the nested ListOperator enum.
     */
    public ListOperator getListOperator();

    public void setListOperator(final ListOperator listOperator);

    public ComparisonType getComparisonType();

    public void setComparisonType(final ComparisonType comparisonType);

    public boolean isNegative();

    public void setNegative(final boolean isNegative);

    public boolean isCaseInsensitive();

    public void setCaseInsensitive(final boolean caseInsensitive);

    public boolean isNullGreater();

    public void setNullGreater(final boolean nullGreater);

    public boolean isDotAll();

    public void setDotAll(final boolean dotAll);

    public boolean isMultiline();

    public void setMultiline(final boolean multiline);

    /**
     * The regex flag sits beside dotAll and multiline, which are separate booleans set
     * independently of it.
     */
    public boolean isRegex();

    public void setRegex(final boolean isRegex);

    public boolean isIgnoreSeconds();

    public void setIgnoreSeconds(final boolean ignoreSeconds);

    public boolean isIgnoreMilliseconds();

    public void setIgnoreMilliseconds(final boolean ignoreMilliseconds);

    public boolean isNormalize();

    public void setNormalize(final boolean normalizeText);

    public boolean isHtmlAttribute();

    public void setHtmlAttribute(final boolean htmlAttribute);

    /**
     * Only Contains and NotContains exist, so a switch over this enum needs no other case.
     */
    public static enum ListOperator {
        Contains, NotContains
    }
}
