/*
 * Static factory that builds base model objects by creating the matching Impl classes and filling
 * them through their setters. Parameter creation runs through a chain of overloads. The
 * six-argument form adds required as false. The String-summary form wraps a non-empty summary as
 * formatted content. The IFormattedContent form sets every property on a new ParameterImpl.
 * makeSlaTag copies descriptive fields from any source tag, plus durations and weighting when the
 * source is itself an SLA tag. makeTagReference copies the tag and tag type names.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IAssociation;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ISlaTag;
import com.elridor.core.model.base.api.ISynchronizingProgressMonitor;
import com.elridor.core.model.base.api.ITag;
import com.elridor.core.model.base.api.ITagReference;
import com.elridor.core.model.base.api.ITagType;
import com.elridor.core.model.base.api.ITagTypeTarget;
import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IValueType;

/***
 * Convenience top-level factory for creating ProvarModel objects.
 *
 */
public class BaseModelFactory {
    static public IIdentifier makeIdentifier(final String id) {
        return new IdentifierImpl(id);
    }

    static public IParameter makeParameter(final String name) {
        return new ParameterImpl(name);
    }

    static public IParameter makeParameter(
        final String groupName,
        final String name,
        final String title,
        final String summary,
        final IValueType valueType,
        final String defaultValue) {

        // Delegates with required as false, so parameters made this way are not mandatory.
        return makeParameter(groupName, name, title, summary, valueType, defaultValue, false);
    }

    static public IParameter makeParameter(
        final String groupName,
        final String name,
        final String title,
        final String summary,
        final IValueType valueType,
        final String defaultValue,
        boolean required) {
        
        // A null or empty summary gives a null summary rather than empty formatted content; for
        // example, "" leaves no summary set.
        final IFormattedContent fcSummary = (summary == null || summary.isEmpty()) ? null : makeFormattedContent(summary);
        return makeParameter(groupName, name, title, fcSummary, valueType, defaultValue, required);
    }

    static public IParameter makeParameter(
        final String groupName,
        final String name,
        final String title,
        final IFormattedContent summary,
        final IValueType valueType,
        final String defaultValue,
        final boolean required) {
        
        final IParameter param = new ParameterImpl(name);
        param.setParameterGroupName(groupName);
        param.setTitle(title);
        param.setSummary(summary);
        // A null value type adds nothing, so the parameter keeps whatever type list ParameterImpl
        // starts with.
        if (valueType != null) {
            param.addValueType(valueType);
        }
        param.setDefaultValue(defaultValue);
        param.setMandatory(required);
        return param;
    }

    static public ITagType makeTagType(final String tagClass, final String name, final String title, final String description) {
        final ITagType result = new TagTypeImpl();
        result.setTagClass(tagClass);
        result.setName(name);
        result.setTitle(title);
        // A null or empty description leaves the summary unset instead of storing empty formatted
        // content.
        if (description != null && !description.isEmpty()) {
            result.setSummary(makeFormattedContent(description));
        }
        return result;
    }

    static public ITag makeTag() {
        return new TagImpl();
    }

    static public ISlaTag makeSlaTag(final ITag fromTag) {
        final ISlaTag result = new SlaTagImpl();
        // A null source yields a blank SLA tag; instanceof is false for null, so the SLA-specific
        // copy below is skipped as well.
        if (fromTag != null) {
            result.setName(fromTag.getName());
            result.setTitle(fromTag.getTitle());
            result.setSummary(fromTag.getSummary());
            result.setRemarks(fromTag.getRemarks());
        }

        // Only SLA tags carry expected and maximum durations and a weighting factor; a plain tag
        // leaves these at SlaTagImpl's defaults.
        if (fromTag instanceof ISlaTag) {
            ISlaTag fromSlaTag = (ISlaTag)fromTag;
            result.setExpectedDurationMs(fromSlaTag.getExpectedDurationMs());
            result.setMaximumDurationMs(fromSlaTag.getMaximumDurationMs());
            result.setWeightingFactor(fromSlaTag.getWeightingFactor());
        }

        return result;
    }

    static public IFormattedContent makeFormattedContent() {
        // The no-argument form passes null html to FormattedContentImpl.
        return new FormattedContentImpl(null);
    }

    static public IFormattedContent makeFormattedContent(final String html) {
        return new FormattedContentImpl(html);
    }

    static public ITagReference makeTagReference(final ITag toTag) {
        final ITagReference result = new TagReferenceImpl();
        if (toTag != null) {
            // A tag without a tag type gives a null type name, while the tag name is still copied.
            result.setTagTypeName(toTag.getTagType() == null ? null : toTag.getTagType().getName());
            result.setTagName(toTag.getName());
        }
        return result;
    }

    static public ITagTypeTarget makeTagTypeTarget(
        final ITagTypeTarget.TargetType targetType,
        final String targetName,
        final int minOccurs,
        final int maxOccurs,
        final int defaultOccurs) {

        // Occurrence bounds are stored exactly as given; nothing here compares min, max and
        // default.
        final ITagTypeTarget result = new TagTypeTargetImpl();
        result.setTargetType(targetType);
        result.setTargetName(targetName);
        result.setMinOccurs(minOccurs);
        result.setMaxOccurs(maxOccurs);
        result.setDefaultOccurs(defaultOccurs);
        return result;
    }

    static public IUiInteractionValue makeUiInteractionValue(final String url) {
        return new UiInteractionValueImpl(url);
    }

    static public IUiTargetValue makeUiTargetValue(final String url) {
        return new UiTargetValueImpl(url);
    }

    static public IUiLocatorValue makeUiLocatorValue(final String url) {
        return new UiLocatorValueImpl(url);
    }

    static public ITextSearch makeTextSearch() {
        return new TextSearchImpl();
    }

    static public ITextReplacement makeTextReplacement() {
        return new TextReplacementImpl();
    }

    static public IMimeContent makeMimeContent(final String contentTypeCode) {
        return new MimeContentImpl(contentTypeCode);
    }

    static public IAssociation makeAssociation(
        final String associationType,
        final IIdentifier connectionId,
        final String testEnvironmentName,
        final String entityKey) {
        // Arguments are passed in the same order the AssociationImpl constructor takes them.
        return new AssociationImpl(associationType, connectionId, testEnvironmentName, entityKey);
    }

    static public ISynchronizingProgressMonitor newSynchronizingProgressMonitor() {
        return new SynchronizingProgressMonitorImpl();
    }
}
