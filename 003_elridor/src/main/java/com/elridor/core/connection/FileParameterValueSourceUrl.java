/*
 * A value that points at a file and carries optional where settings, stored as plain fields beside
 * the path. The text form is a scheme prefix, the file path and a query string: fromPublicString
 * splits and decodes it through parseQueryString and decodeString, and toPublicString rebuilds it
 * through encodeString. toPortable and fromPortable carry the same fields under ids 24 to 35. The
 * path is the only child value; it is resolved through a context, registered and stored with an
 * optional value manager, and refreshed from that manager. Subclasses supply the scheme prefix and
 * the blank instance that cloneForEdit fills in.
 */
package com.elridor.core.connection;

import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.IRefreshable;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractValue;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.MessageSupport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Refer to a file.  
 * 
 * Example: <code>excel:file:///c/users/user4/workspace/testproject/data/testdata.xlsx?sheet=Test Cases&key=A&resultRangeStart=B1</code>
 */
public abstract class FileParameterValueSourceUrl extends AbstractValue
        implements IPortable, IConnectionUrlImplementation, IResolvableValue, IUrlTargetValue, IHasValueManager,
        IHasChildValues, IRefreshable {

    /**
     * Object ID for Serialization
     */
    private static final long serialVersionUID = 4799916250598298832L;
    /** UTF-8 Charset String */
    public static final String Encoding = "UTF-8";

    /** Get the /list/of/files/<filename> part of the resolved URL */
    private IValue filePath;

    /** Get the /list/of/files/<filename> part of the unresolved URL */
    private IValue unresolvedFilePath;

    /** Where Name */
    private String whereName;
    /** Where Comparison Type */
    private ComparisonType whereComparison;
    /** Where Value */
    private String whereValue;
    /** Where Negative */
    private boolean whereNegative;
    /** Where Case Insensitive */
    private boolean whereCaseInsensitive;
    /** Where Null Greater */
    private boolean whereNullGreater;
    /** Where Regex */
    private boolean whereRegex;
    /** Where Multiline */
    private boolean whereMultiline;
    /** Where Dot All */
    private boolean whereDotAll;
    /** Debug */
    private boolean debug;
    /** PreserveHeadingCase Targets */
    private boolean preserveHeadingCase;

    /**
     * Null until setValueManager is called. When set, setFilePath(IValue) passes new paths through
     * it, resolve stores the resolved path with it, and the path value receives it.
     */
    private IValueManager valueManager;
    /**
     * Re-entry guard for refreshValue, true only while a refresh of this object is running.
     */
    private boolean refreshing;

    /**
     * The URL scheme prefix that precedes the file path
     * 
     * @return the scheme prefix
     */
    public abstract String getFileScheme();

    /**
     * Hook for Cloning
     * 
     * @return a new Instance of the class
     */
    protected abstract FileParameterValueSourceUrl createInstanceForClone();

    /**
     * Get the <code>/list/of/files/&lt;filename&gt;</code> part of the URL
     * 
     * @return the <code>/list/of/files/&lt;filename&gt;</code> part of the URL
     */
    public String getFilePath() {
        // Reads the current path, which after resolve is the resolved value rather than the
        // original expression.
        return BaseModelSupport.getStringValue(filePath);
    }

    /**
     * Set the <code>/list/of/files/&lt;filename&gt;</code> part of the URL
     * 
     * @param value
     */
    public void setFilePath(String value) {
        // Wraps the text directly and does not pass it through the value manager, unlike the
        // IValue overload.
        this.filePath = ValueFactory.makeValue(value);
        // Clearing the saved expression makes the next resolve start from this new path.
        this.unresolvedFilePath = null;
    }

    /**
     * Returns the value object itself, so a caller sees the resolved value once resolve has run.
     */
    public IValue getFilePathValue() {
        return filePath;
    }

    /**
     * Set the <code>/list/of/files/&lt;filename&gt;</code> part of the URL
     * 
     * @param value
     */
    public void setFilePath(IValue value) {
        // With a manager attached, the stored value is whatever makeValue returns, and it is
        // referenced before it is kept; without a manager the argument is kept as given.
        if (valueManager != null) {
            value = valueManager.makeValue(value);
            valueManager.referenceValue(value);
        }
        this.filePath = value;
        // Clearing the saved expression makes the next resolve start from this new path instead of
        // the earlier one.
        this.unresolvedFilePath = null;
    }

    /**
     * Indicates whether the Where Value comparison is case insensitive.
     */
    public boolean isWhereCaseInsensitive() {
        return whereCaseInsensitive;
    }

    /**
     * Set whether the Where Value comparison is case insensitive.
     */
    public void setWhereCaseInsensitive(boolean whereCaseInsensitive) {
        this.whereCaseInsensitive = whereCaseInsensitive;
    }

    /**
     * Null means no comparison is set; toPublicString then leaves the parameter out.
     */
    public ComparisonType getWhereComparison() {
        return whereComparison;
    }

    public void setWhereComparison(ComparisonType whereComparison) {
        this.whereComparison = whereComparison;
    }

    /**
     * Indicates whether the "." should also match line terminators. Default is
     * <code>false</code>
     */
    public boolean isWhereDotAll() {
        return whereDotAll;
    }

    /**
     * Set the DOTALL indicator
     * 
     * @see #isWhereDotAll()
     * @param whereDotAll
     */
    public void setWhereDotAll(boolean whereDotAll) {
        this.whereDotAll = whereDotAll;
    }

    public boolean isWhereMultiline() {
        return whereMultiline;
    }

    public void setWhereMultiline(boolean whereMultiline) {
        this.whereMultiline = whereMultiline;
    }

    public String getWhereName() {
        return whereName;
    }

    public void setWhereName(String whereName) {
        this.whereName = whereName;
    }

    public boolean isWhereNegative() {
        return whereNegative;
    }

    public void setWhereNegative(boolean whereNegative) {
        this.whereNegative = whereNegative;
    }

    public boolean isWhereNullGreater() {
        return whereNullGreater;
    }

    public void setWhereNullGreater(boolean whereNullGreater) {
        this.whereNullGreater = whereNullGreater;
    }

    public boolean isWhereRegex() {
        return whereRegex;
    }

    public void setWhereRegex(boolean whereRegex) {
        this.whereRegex = whereRegex;
    }

    /**
     * Null means no where value; toPublicString then leaves the parameter out.
     */
    public String getWhereValue() {
        return whereValue;
    }

    public void setWhereValue(String whereValue) {
        this.whereValue = whereValue;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Indicates whether or not we should preserve the heading case.
     * @return the PreserveHeadingCase indicator
     */
    public boolean isPreserveHeadingCase() {
        return preserveHeadingCase;
    }
    
    /**
     * Set the PreserveHeadingCase indicator
     * @param preserveHeadingCase
     */
    public void setPreserveHeadingCase(boolean preserveHeadingCase) {
        this.preserveHeadingCase = preserveHeadingCase;
    }

    ///////////////////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.elridor.core.model.base.api.IUrlTargetValue#fromPublicString(java.lang.String)
     */
    @Override
    public void fromPublicString(String url) {
        // The scheme prefix is removed by its length only and is never checked, so the url must
        // begin with getFileScheme(). For a prefix "x:", "x:/d/a.csv?debug=true" gives the path
        // "/d/a.csv" and the query "debug=true".
        String queryString;
        final int queryPos = url.indexOf('?');
        // Without a '?', everything after the prefix is the path and there are no parameters.
        if (queryPos < 0) {
            setFilePath(url.substring(getFileScheme().length()));
            queryString = null;
        } else {
            // The path stops at the first '?'; any later '?' stays inside the query string.
            setFilePath(url.substring(getFileScheme().length(), queryPos));
            queryString = url.substring(queryPos + 1);
        }
        // An empty query, as in "x:/d/a.csv?", returns here. Only the path has been replaced; the
        // where settings keep their earlier values.
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        try {
            // Only the first value of each key is used, so a repeated key's later values are
            // ignored. Keys not named below are skipped, so preserveHeadingCase cannot be set from
            // the text form. Each key sets its own field, so the HashMap's iteration order does
            // not matter.
            final Map<String, List<String>> params = parseQueryString(queryString);
            for (final Map.Entry<String, List<String>> paramEntry : params.entrySet()) {
                // Values are already decoded by parseQueryString
                final String firstValue = StringUtils.defaultIfEmpty(paramEntry.getValue().get(0), null);
                // A bare "whereName" or "whereName=" arrives as null, because decodeString and the
                // defaultIfEmpty call both turn an empty value into null.
                if ("whereName".equals(paramEntry.getKey())) {
                    setWhereName(firstValue);
                } else if ("whereComparison".equals(paramEntry.getKey())) {
                    // Enum.valueOf throws NullPointerException for a null name and
                    // IllegalArgumentException for a name that is not a ComparisonType constant.
                    // Neither is caught below, so either one leaves the method.
                    setWhereComparison(Enum.valueOf(ComparisonType.class, firstValue));
                } else if ("whereValue".equals(paramEntry.getKey())) {
                    setWhereValue(firstValue);
                } else if ("whereNegative".equals(paramEntry.getKey())) {
                    // parseBoolean gives true only for "true" in any letter case; null and every
                    // other text give false.
                    setWhereNegative(Boolean.parseBoolean(firstValue));
                } else if ("whereCaseInsensitive".equals(paramEntry.getKey())) {
                    setWhereCaseInsensitive(Boolean.parseBoolean(firstValue));
                } else if ("whereNullGreater".equals(paramEntry.getKey())) {
                    setWhereNullGreater(Boolean.parseBoolean(firstValue));
                } else if ("whereRegex".equals(paramEntry.getKey())) {
                    setWhereRegex(Boolean.parseBoolean(firstValue));
                } else if ("whereDotAll".equals(paramEntry.getKey())) {
                    setWhereDotAll(Boolean.parseBoolean(firstValue));
                } else if ("whereMultiline".equals(paramEntry.getKey())) {
                    setWhereMultiline(Boolean.parseBoolean(firstValue));
                } else if ("debug".equals(paramEntry.getKey())) {
                    setDebug(Boolean.parseBoolean(firstValue));
                }
            }
        } catch (final UnsupportedEncodingException ex) {
            // Only UnsupportedEncodingException is wrapped here, as a TestError that carries the
            // url. Other exceptions, such as a malformed '%' escape, pass through unchanged.
            throw new TestError(FileParameterValueSourceUrl.class, "parseUrl", "parseQueryString",
                    "Error parsing Query String.  URL: {0}, Messages: {1}", url,
                    MessageSupport.getExceptionMessages(ex));
        }
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.base.api.IUrlTargetValue#toPublicString()
     */
    @Override
    public String toPublicString() {
        // Parameters are written in a fixed order, and firstParam picks '?' for the first and '&'
        // for each later one. With whereName "Col A" and debug set, the result is the prefix, the
        // path, then "?whereName=Col+A&debug=true". Flags are written only when true, and an
        // absent flag parses back as false. preserveHeadingCase is never written, so it travels
        // only through the portable form and clones.
        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getFileScheme());
        // The path is appended as stored, without encoding; a null path leaves the prefix alone.
        if (getFilePath() != null) {
            urlBuilder.append(getFilePath());
        }
        boolean firstParam = true;
        if (getWhereName() != null) {
            // Names and values are encoded so that a '&' or '=' inside them cannot split the query
            // when it is parsed back.
            urlBuilder.append(firstParam ? '?' : '&').append("whereName=").append(encodeString(getWhereName()));
            firstParam = false;
        }
        if (getWhereComparison() != null) {
            urlBuilder.append(firstParam ? '?' : '&').append("whereComparison=")
                    .append(encodeString(getWhereComparison().name()));
            firstParam = false;
        }
        if (getWhereValue() != null) {
            urlBuilder.append(firstParam ? '?' : '&').append("whereValue=").append(encodeString(getWhereValue()));
            firstParam = false;
        }
        if (isWhereNegative()) {
            urlBuilder.append(firstParam ? '?' : '&').append("whereNegative=true");
            firstParam = false;
        }
        if (isWhereCaseInsensitive()) {
            urlBuilder.append(firstParam ? '?' : '&').append("whereCaseInsensitive=true");
            firstParam = false;
        }
        if (isWhereNullGreater()) {
            urlBuilder.append(firstParam ? '?' : '&').append("whereNullGreater=true");
            firstParam = false;
        }
        if (isWhereRegex()) {
            urlBuilder.append(firstParam ? '?' : '&').append("whereRegex=true");
            firstParam = false;
        }
        if (isWhereDotAll()) {
            urlBuilder.append(firstParam ? '?' : '&').append("whereDotAll=true");
            firstParam = false;
        }
        if (isWhereMultiline()) {
            urlBuilder.append(firstParam ? '?' : '&').append("whereMultiline=true");
            firstParam = false;
        }
        if (isDebug()) {
            urlBuilder.append(firstParam ? '?' : '&').append("debug=true");
            firstParam = false;
        }
        return urlBuilder.toString();
    }

    /**
     * Pack values into a Property Map which will be encrypted
     * @param securePropertiesMap
     */
    @Override
    public void toSecureProperties(Map<String, String> securePropertiesMap) {
        // No Implementation
    }

    /**
     * Takes Encrypted Input from a Configuration Item and Mechanism and map it to this Connection Target
     * @param securePropertiesMap
     */
    @Override
    public void fromSecureProperties(Map<String, String> securePropertiesMap) {
        // No Implementation
    }

    /**
     * Pack values into a Property Map which can be shared with other systems.  No secure values can be mapped here.
     * @param propertyMap
     */
    @Override
    public void toPropertyMap(Map<String, String> propertyMap) {
        // No Implementation
    }

    /**
     * Takes Input from a Property Map and map it to this Connection Target
     * @param propertyMap
     */
    @Override
    public void fromPropertyMap(Map<String, String> propertyMap) {
        // No Implementation
    }

    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Parse out the Query String
     * 
     * @param query
     * @return the query params
     * @throws UnsupportedEncodingException 
     */
    public Map<String, List<String>> parseQueryString(String query) throws UnsupportedEncodingException {
        // Splitting happens before decoding, so an encoded "%3D" or "%26" inside a value survives
        // as '=' or '&'. In "a=b=c" only "b" is kept as the value for key "a". A trailing '&' adds
        // nothing, because String.split drops trailing empty pieces. An empty piece from "&&"
        // gives a null key, which fromPublicString ignores. Repeated keys collect their values in
        // order.
        final Map<String, List<String>> params = new HashMap<>();
        for (final String param : query.split("&")) {
            final String[] pair = param.split("=");
            final String key = decodeString(pair[0]);
            // A piece with no '=' keeps the empty string, which fromPublicString then turns into
            // null.
            String value = "";
            if (pair.length > 1) {
                value = decodeString(pair[1]);
            }
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<>();
                params.put(key, values);
            }
            values.add(value);
        }
        return params;
    }

    ///////////////////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.elridor.core.serialization.api.IPortable#fromPortable(com.elridor.core.serialization.api.IPortableSerializer)
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The ids, names and defaults here must match the pairs written in toPortable. The
        // comparison is stored by enum name, and valueOf throws for a name that is not a
        // ComparisonType constant.
        super.fromPortable(serializer);
        this.whereName = serializer.getString(24, "whereName", FieldPlacement.AsAttribute, null);
        final String enumString = serializer.getString(25, "whereComparison", FieldPlacement.AsAttribute, null);
        this.whereComparison = (enumString == null ? null : ComparisonType.valueOf(enumString));
        this.whereValue = serializer.getString(26, "whereValue", FieldPlacement.AsAttribute, null);
        this.whereNegative = serializer.getBoolean(27, "whereNegative", FieldPlacement.AsAttribute, false);
        this.whereCaseInsensitive = serializer.getBoolean(28, "whereCaseInsensitive", FieldPlacement.AsAttribute,
                false);
        this.whereNullGreater = serializer.getBoolean(29, "whereNullGreater", FieldPlacement.AsAttribute, false);
        this.whereRegex = serializer.getBoolean(30, "whereRegex", FieldPlacement.AsAttribute, false);
        this.whereMultiline = serializer.getBoolean(31, "whereMultiline", FieldPlacement.AsAttribute, false);
        this.whereDotAll = serializer.getBoolean(32, "whereDotAll", FieldPlacement.AsAttribute, false);
        this.debug = serializer.getBoolean(33, "debug", FieldPlacement.AsAttribute, false);
        this.preserveHeadingCase = serializer.getBoolean(34, "preserveHeadingCase", FieldPlacement.AsAttribute, false);
        // The path is read last and goes through setFilePath(IValue), so a manager that is already
        // attached processes it, and any saved unresolved expression is cleared.
        setFilePath((IValue) serializer.get(35, "filePath", FieldPlacement.AsElement, null, "class"));
        return this;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.serialization.api.IPortable#toPortable(com.elridor.core.serialization.api.IPortableSerializer)
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Each field uses the same id and name that fromPortable reads. Booleans carry false as
        // their default, and strings carry null.
        super.toPortable(serializer);

        serializer.put(this.whereName, 24, "whereName", FieldPlacement.AsAttribute, null);
        serializer.put(this.whereComparison == null ? null : this.whereComparison.name(), 25, "whereComparison",
                FieldPlacement.AsAttribute, null);
        serializer.put(this.whereValue, 26, "whereValue", FieldPlacement.AsAttribute, null);
        serializer.put(this.whereNegative, 27, "whereNegative", FieldPlacement.AsAttribute, false);
        serializer.put(this.whereCaseInsensitive, 28, "whereCaseInsensitive", FieldPlacement.AsAttribute, false);
        serializer.put(this.whereNullGreater, 29, "whereNullGreater", FieldPlacement.AsAttribute, false);
        serializer.put(this.whereRegex, 30, "whereRegex", FieldPlacement.AsAttribute, false);
        serializer.put(this.whereMultiline, 31, "whereMultiline", FieldPlacement.AsAttribute, false);
        serializer.put(this.whereDotAll, 32, "whereDotAll", FieldPlacement.AsAttribute, false);
        serializer.put(this.debug, 33, "debug", FieldPlacement.AsAttribute, false);
        serializer.put(this.preserveHeadingCase, 34, "preserveHeadingCase", FieldPlacement.AsAttribute, false);
        serializer.put(this.filePath, 35, "filePath", FieldPlacement.AsElement, null, "class");
    }

    /**
     * Encode a string
     * @param string
     * @return the encoded form
     */
    public String encodeString(String string) {
        try {
            // UTF-8 encoding turns spaces into '+' and reserved characters into %XX escapes. Every
            // Java platform must support UTF-8, so the fallback of returning the raw string is not
            // expected to run.
            return URLEncoder.encode(string, Encoding);
        } catch (final UnsupportedEncodingException ex) {
            // Shouldn't happen
        }
        return string;
    }

    /**
     * Decode a string
     * @param string
     * @return the decoded form
     */
    public String decodeString(String string) {
        // An empty or null input gives null rather than "", so a bare "key=" decodes to null.
        if (StringUtils.isEmpty(string)) {
            return null;
        }
        try {
            // URLDecoder turns '+' back into a space, reversing encodeString. A malformed '%'
            // escape throws IllegalArgumentException, which this method does not catch.
            return URLDecoder.decode(string, Encoding);
        } catch (final UnsupportedEncodingException ex) {
            // Shouldn't happen
        }
        return string;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // IAnchored

    /*
     * (non-Javadoc)
     * @see com.elridor.core.model.base.api.IAnchored#isAnchored()
     */
    @Override
    public boolean isAnchored() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.base.java.IReference#isReference()
     */
    @Override
    public boolean isReference() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.base.api.IValue#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String name) {
        // No named properties are exposed; every name gives null.
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // IResolvableValue

    /*
     * (non-Javadoc)
     * @see com.elridor.core.model.base.api.resolvable.IResolvableValue#resolve(com.elridor.core.model.base.api.resolvable.IValueResolutionContext)
     */
    @Override
    public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
        // The first resolvable path is kept in unresolvedFilePath until the path is set again.
        // Later calls therefore resolve the original expression again, not the previously
        // resolved result.
        if (filePath instanceof IResolvableValue) {
            unresolvedFilePath = filePath;
        }

        // When nothing has been saved, the current path itself is given to the context. Either way
        // the context's result replaces filePath.
        filePath = context.resolveValue(unresolvedFilePath == null ? filePath : unresolvedFilePath);
        if (valueManager != null) {
            // Only the newly resolved path is stored (see storeChildValues). The method returns
            // this same object with its path replaced, not a copy.
            storeChildValues(valueManager);
        }
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // IUrlTargetValue

    /*
     * (non-Javadoc)
     * @see com.elridor.core.model.base.api.IUrlTargetValue#cloneForEdit()
     */
    @Override
    public IUrlTargetValue cloneForEdit() {
        // The subclass supplies a blank instance, and the shared fields are copied onto it.
        final FileParameterValueSourceUrl clone = createInstanceForClone();
        setInstanceParameters(clone);
        return clone;
    }

    /**
     * Set Specific Parameters for the clone of a specific class instance
     * 
     * @param clone
     */
    private void setInstanceParameters(FileParameterValueSourceUrl clone) {
        // The clone holds the same path value object. unresolvedFilePath, valueManager and
        // refreshing are not copied, so the clone has no manager and resolves from its current
        // path.
        clone.filePath = filePath;
        clone.whereName = whereName;
        clone.whereComparison = whereComparison;
        clone.whereValue = whereValue;
        clone.whereNegative = whereNegative;
        clone.whereCaseInsensitive = whereCaseInsensitive;
        clone.whereNullGreater = whereNullGreater;
        clone.whereRegex = whereRegex;
        clone.whereMultiline = whereMultiline;
        clone.whereDotAll = whereDotAll;
        clone.debug = debug;
        clone.preserveHeadingCase = preserveHeadingCase;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Object

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Only the path is shown; the where settings and flags are left out.
        ExpressionSupport.format(builder, filePath);
        return builder.toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // IHasValueManager

    @Override
    public IValueManager getValueManager() {
        return valueManager;
    }

    @Override
    public void setValueManager(IValueManager valueManager) {
        // The field must be assigned before the child call, because setValueManagerForChildValue
        // reads this.valueManager.
        this.valueManager = valueManager;
        setValueManagerForChildValue(filePath);
    }

    private void setValueManagerForChildValue(IValue childValue) {
        // With no path there is nothing to pass the manager to or to reference.
        if (childValue == null) {
            return;
        }
        // A path value that holds its own manager is given this one, so nested values share a
        // single manager.
        if (childValue instanceof IHasValueManager) {
            IHasValueManager hasValueManager = (IHasValueManager) childValue;
            hasValueManager.setValueManager(this.valueManager);
        }
        valueManager.referenceValue(childValue);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // IHasChildValues

    @Override
    public void storeChildValues(IValueManager vm) {
        // The path is the only child value; the where settings are plain fields and are not
        // stored.
        vm.storeValue(filePath);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // IRefreshable

    @Override
    public void refreshValue(IValueManager valueManager) {
        // If refreshing the path leads back to this object, the inner call returns here at once
        // instead of recursing without end.
        if (refreshing) {
            return;
        }
        refreshing = true;

        try {
            // The path is replaced by the manager's updated version. The finally block clears the
            // guard even when the refresh throws, so later refreshes still run.
            filePath = refreshChildValue(valueManager, filePath);
        } finally {
            refreshing = false;
        }
    }

    private IValue refreshChildValue(IValueManager valueManager, IValue childValue) {
        // An updated value that can itself refresh is refreshed before it is returned, so nested
        // values are brought up to date first.
        IValue updatedValue = valueManager.getUpdatedValue(childValue);
        if (updatedValue instanceof IRefreshable) {
            IRefreshable refreshable = (IRefreshable) updatedValue;
            refreshable.refreshValue(valueManager);
        }
        return updatedValue;
    }
}
