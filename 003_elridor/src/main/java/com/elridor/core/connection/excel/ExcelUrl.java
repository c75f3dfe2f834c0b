/*
 * Holds the settings of one Excel data target and converts them to and from two text forms: a
 * public "excel:" string whose query parameters are URL-encoded with UTF-8, and a portable record
 * written and read under fixed numeric keys. The workbook path, worksheet name and values range
 * are IValue children, while the name, exclusion, condition and mode settings are plain strings,
 * enums and flags. resolve replaces the three children with their resolved values, and it keeps
 * the first expression of the path and sheet name so that later calls start from it again. When a
 * value manager is attached, setValueManager, setWorkbookPath(IValue), resolve and refreshValue
 * register, store or swap the children through it.
 */
package com.elridor.core.connection.excel;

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

public class ExcelUrl extends AbstractValue
        implements IPortable, IConnectionUrlImplementation, IResolvableValue, IUrlTargetValue, IHasValueManager, IHasChildValues, IRefreshable {

    private static final long serialVersionUID = -490762695023899181L;

    public static final String PORTABLE_TAG = "excelTarget";

    /**
     * Charset name passed to URLEncoder and URLDecoder in encodeString and decodeString. Both
     * methods return the raw string if the JVM rejects the charset.
     */
    public static final String Encoding = "UTF-8";

    public final static String ExcelScheme = "excel";

    /**
     * fromPublicString cuts this prefix off by its length of six characters, toPublicString writes
     * it first, and testUrlString checks for it.
     */
    public final static String ExcelSchemeWithColon = "excel:";

    /**
     * Current value of the path. After resolve it holds the resolved result rather than the
     * expression.
     */
    IValue workbookPath;

    /**
     * Resolvable form of workbookPath saved by resolve. Every workbook path setter sets it back to
     * null, so the next resolve starts from the new value.
     */
    IValue unresolvedWorkbookPath;

    /**
     * Plays the same role as unresolvedWorkbookPath for worksheetName, and both worksheet name
     * setters clear it.
     */
    IValue unresolvedWorksheetName;

    IValue worksheetName;

    /**
     * No unresolved copy is kept for this field, unlike the path and sheet name, so resolve
     * replaces it with its result.
     */
    IValue valuesRange;

    /**
     * When null, no namesLocation parameter is written and a null portable attribute is stored.
     */
    NamesLocation namesLocation;

    String namesRange;

    String excludeCols;

    /**
     * The where fields are only stored, encoded and decoded here. They appear in the public string
     * under their own names and in the portable form under keys 24 to 32.
     */
    String whereName;

    ComparisonType whereComparison;

    String whereValue;

    boolean whereNegative;

    boolean whereCaseInsensitive;

    boolean whereNullGreater;

    boolean whereRegex;

    boolean whereMultiline;

    boolean whereDotAll;

    boolean debug;

    /**
     * When null, the sheetMode parameter is left out and a null portable attribute is written.
     */
    SheetMode sheetWriteMode;

    boolean preserveHeadingCase;

    /**
     * Each constant carries a fixed description that getDescription returns.
     */
    public static enum MatchType {
        RowOrColNumber("Match by Position"),
        Where("Match on Condition"),
        MatchColumns("Match by Columns");

        private String description;

        private MatchType(String description){
            this.description = description;
        }

        public String getDescription(){
            return description;
        }
    }

    /**
     * Stored as the constant name in both text forms, for example "FirstColumnOfRange", and read
     * back by exact-name lookup.
     */
    public static enum NamesLocation {
        FirstRowOfRange("Across the first row"),
        FirstColumnOfRange("Down the first column");

        private String title;

        NamesLocation(String title){
            this.title = title;
        }

        public String getTitle(){
            return title;
        }
    }

    /**
     * Each constant has two spellings: the lowercase modeName goes into the public string, and the
     * constant name goes into the portable form.
     */
    public static enum SheetMode{
        Overwrite("overwrite", "Replace the sheet contents"),
        Append("append", "Append to the sheet content."),
        Update("update", "Update the sheet content based on a condition");

        private String modeName;
        private String description;

        SheetMode(String modeName, String description){
            this.description = description;
            this.modeName = modeName;
        }

        public String getModeName(){
            return modeName;
        }

        public String getDescription(){
            return description;
        }

        /**
         * Compares the argument with each modeName ignoring case, so "APPEND" and "Append" both
         * give Append. A null or unknown value falls through the loop and returns null, because
         * equalsIgnoreCase(null) is false.
         */
        public static SheetMode getFromValue(String value){
            for(SheetMode mode : SheetMode.values()){
                if(mode.getModeName().equalsIgnoreCase(value)){
                    return mode;
                }
            }

            return null;
        }
    }


    /**
     * Null until setValueManager is called. While it is null, setWorkbookPath(IValue) stores the
     * value as given and resolve stores nothing.
     */
    private IValueManager valueManager;

    /**
     * Set only while refreshValue runs, so a refresh that leads back to this object returns at
     * once instead of recursing.
     */
    private boolean refreshing;

    /**
     * Leaves every field null or false. cloneForEdit relies on this and fills the fields itself.
     */
    public ExcelUrl() {

    }

    /**
     * urlString must begin with the "excel:" prefix, because fromPublicString removes that many
     * characters without checking. testUrlString can confirm the prefix beforehand.
     */
    public ExcelUrl(String urlString, Map<String, String> secureProperties) {
        fromPublicString(urlString);
        fromSecureProperties(secureProperties);
    }

    /**
     * Reads the text of the IValue through BaseModelSupport, so it reflects the resolved value
     * once resolve has run.
     */
    public String getValuesRange() {
        return BaseModelSupport.getStringValue(valuesRange);
    }

    public IValue getValuesRangeValue() {
        return valuesRange;
    }

    public void setValuesRange(IValue range) {
        valuesRange = range;
    }

    /**
     * Wraps the text with ValueFactory and fires no property change, unlike setExcludeCols.
     */
    public void setValuesRange(String range) {
        this.valuesRange = ValueFactory.makeValue(range);
    }

    public NamesLocation getNamesLocation() {
        return namesLocation;
    }

    public void setNamesLocation(NamesLocation namesLocation) {
        this.namesLocation = namesLocation;
    }

    public String getNamesRange() {
        return namesRange;
    }

    public void setNamesRange(String range) {
        this.namesRange = range;
    }

    public String getExcludeCols() {
        return excludeCols;
    }

    public void setExcludeCols(String exclude) {
        // The old value is captured before assignment so listeners receive both the old and new
        // values.
        String oldValue = this.excludeCols;
        this.excludeCols = exclude;
        firePropertyChange("excludeCols", oldValue, exclude);
    }

    public String getWorkbookPath() {
        return BaseModelSupport.getStringValue(workbookPath);
    }

    /**
     * Skips the value manager and fires no event. Clearing the unresolved copy makes the next
     * resolve work from this new value.
     */
    public void setWorkbookPath(String workbookPath) {
        this.workbookPath = ValueFactory.makeValue(workbookPath);
        this.unresolvedWorkbookPath = null;
    }

    public IValue getWorkbookPathValue() {
        return workbookPath;
    }

    /**
     * With a manager attached, the value first goes through makeValue, and the returned value is
     * referenced. That returned value is what gets stored and reported in the event. fromPortable
     * reads the path through this method.
     */
    public void setWorkbookPath(IValue workbookPath) {
        if (valueManager != null) {
            workbookPath = valueManager.makeValue(workbookPath);
            valueManager.referenceValue(workbookPath);
        }
        IValue oldValue = this.workbookPath;
        this.workbookPath = workbookPath;
        this.unresolvedWorkbookPath = null;
        firePropertyChange("workbookPath", oldValue, workbookPath);
    }

    public String getWorksheetName() {
        return BaseModelSupport.getStringValue(worksheetName);
    }

    /**
     * Behaves like the String path setter: no manager, no event, and the unresolved copy is
     * cleared.
     */
    public void setWorksheetName(String worksheetName) {
        this.worksheetName = ValueFactory.makeValue(worksheetName);
        this.unresolvedWorksheetName = null;
    }

    public IValue getWorksheetNameValue() {
        return worksheetName;
    }

    /**
     * Unlike setWorkbookPath(IValue), this setter does not pass the value through the value
     * manager.
     */
    public void setWorksheetName(IValue worksheetName) {
        IValue oldValue = this.worksheetName;
        this.worksheetName = worksheetName;
        this.unresolvedWorksheetName = null;
        firePropertyChange("worksheetName", oldValue, worksheetName);
    }

    public boolean isWhereCaseInsensitive() {
        return whereCaseInsensitive;
    }

    public void setWhereCaseInsensitive(boolean whereCaseInsensitive) {
        this.whereCaseInsensitive = whereCaseInsensitive;
    }

    public ComparisonType getWhereComparison() {
        return whereComparison;
    }

    public void setWhereComparison(ComparisonType whereComparison) {
        this.whereComparison = whereComparison;
    }

    public boolean isWhereDotAll() {
        return whereDotAll;
    }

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

    public boolean isWhereRegex(){
        return whereRegex;
    }

    public void setWhereRegex(boolean regex){
        this.whereRegex = regex;
    }

    public String getWhereValue() {
        return whereValue;
    }

    public void setWhereValue(String whereValue) {
        this.whereValue = whereValue;
    }

    public SheetMode getSheetWriteMode(){
        return sheetWriteMode;
    }

    public void setSheetWriteMode(SheetMode mode){
        SheetMode oldValue = this.sheetWriteMode;
        this.sheetWriteMode = mode;
        firePropertyChange("sheetWriteMode", oldValue, mode);
    }

    public boolean isDebug(){
        return debug;
    }

    public void setDebug(boolean debug){
        // The old value is boxed so it can be handed to firePropertyChange alongside the new one.
        Boolean oldValue = this.debug;
        this.debug = debug;
        firePropertyChange("debug", oldValue, debug);
    }

    public boolean isPreserveHeadingCase(){
        return preserveHeadingCase;
    }

    public void setPreserveHeadingCase(boolean preserveHeadingCase){
        this.preserveHeadingCase = preserveHeadingCase;
    }

    /**
     * Splits at the first '?'. The text between the prefix and that mark becomes the workbook path
     * without any decoding, and the rest is parsed as parameters. For
     * "excel:book.xlsx?worksheet=My+Sheet&sheetMode=Append" the path is "book.xlsx", the sheet
     * name is "My Sheet" and the mode is Append. Keys that match no branch are ignored, and fields
     * without a parameter keep whatever value they already had.
     */
    @Override
    public void fromPublicString(String urlString) {
        // e.g. "excel:workbook.xlsx?worksheet=Sheet1&range=A1%3AC3&namesLocation=FirstRowOfRange"
        int pos = urlString.indexOf('?');
        String queryString;
        if(pos < 0){
            setWorkbookPath(urlString.substring(ExcelSchemeWithColon.length()));
            queryString = null;
        } else {
            setWorkbookPath(urlString.substring(ExcelSchemeWithColon.length(), pos)); // trim off scheme
            queryString = urlString.substring(pos+1);
        }
        // StringUtils.isEmpty covers both a missing '?' and a trailing one, as in
        // "excel:book.xlsx?".
        if (!StringUtils.isEmpty(queryString)) {
            try {
                Map<String, List<String>> params = parseQueryString(queryString);
                for(Map.Entry<String, List<String>> paramEntry : params.entrySet()){
                    // Only the first value of each key is used, so "worksheet=A&worksheet=B" sets
                    // A. Every list has at least one entry, because parseQueryString creates a
                    // list only when adding to it. Values pass through decodeString again here
                    // after parseQueryString, and an empty value such as "whereName=" becomes
                    // null.
                    String firstValue = decodeString(paramEntry.getValue().get(0));
                    if("worksheet".equals(paramEntry.getKey())){
                        setWorksheetName(firstValue);
                    } else if("range".equals(paramEntry.getKey())){
                        setValuesRange(firstValue);
                    } else if("namesLocation".equals(paramEntry.getKey())){
                        // Enum.valueOf needs the exact constant name and throws
                        // IllegalArgumentException for anything else, or NullPointerException for
                        // an empty value. Only UnsupportedEncodingException is caught below, so
                        // these exceptions reach the caller.
                        setNamesLocation(Enum.valueOf(NamesLocation.class, firstValue));
                    } else if("namesRange".equals(paramEntry.getKey())){
                        setNamesRange(firstValue);
                    } else if("excludeCols".equals(paramEntry.getKey())){
                        setExcludeCols(firstValue);
                    } else if("whereName".equals(paramEntry.getKey())){
                        setWhereName(firstValue);
                    } else if("whereComparison".equals(paramEntry.getKey())){
                        setWhereComparison(Enum.valueOf(ComparisonType.class, firstValue));
                    } else if("whereValue".equals(paramEntry.getKey())){
                        setWhereValue(firstValue);
                    } else if("whereNegative".equals(paramEntry.getKey())){
                        // Boolean.parseBoolean returns true only for "true" in any letter case, so
                        // an empty or misspelt value gives false.
                        setWhereNegative(Boolean.parseBoolean(firstValue));
                    }  else if("whereCaseInsensitive".equals(paramEntry.getKey())){
                        setWhereCaseInsensitive(Boolean.parseBoolean(firstValue));
                    } else if("whereNullGreater".equals(paramEntry.getKey())){
                        setWhereNullGreater(Boolean.parseBoolean(firstValue));
                    } else if("whereRegex".equals(paramEntry.getKey())){
                        setWhereRegex(Boolean.parseBoolean(firstValue));
                    } else if("whereDotAll".equals(paramEntry.getKey())){
                        setWhereDotAll(Boolean.parseBoolean(firstValue));
                    } else if("whereMultiline".equals(paramEntry.getKey())){
                        setWhereMultiline(Boolean.parseBoolean(firstValue));
                    } else if("debug".equals(paramEntry.getKey())){
                        setDebug(Boolean.parseBoolean(firstValue));
                    }  else if("sheetMode".equals(paramEntry.getKey())){
                        // Read through getFromValue, so the match ignores case and an unknown mode
                        // sets null instead of throwing.
                        setSheetWriteMode(SheetMode.getFromValue(firstValue));
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                // TestError wraps the failure together with the full URL and the exception
                // messages.
                throw new TestError(ExcelUrl.class, "parseUrl",
                        "parseQueryString", "Error parsing Query String.  URL: {0}, Messages: {1}", urlString,
                        MessageSupport.getExceptionMessages(ex));
            }
        }
    }

    /**
     * Produces the inverse of fromPublicString: the prefix, the raw workbook path, then each set
     * parameter. The firstParam flag puts '?' before the first parameter and '&' before the rest.
     * For sheet "My Sheet", range "A1:C3" and mode Append the result is
     * "excel:book.xlsx?worksheet=My+Sheet&range=A1%3AC3&sheetMode=append".
     */
    @Override
    public String toPublicString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ExcelSchemeWithColon);
        // A null path yields just "excel:" before any parameters.
        if(getWorkbookPath() != null){
            sb.append(getWorkbookPath());
        }
        boolean firstParam = true;

        if(getWorksheetName() != null){
            sb.append(firstParam ? '?' : '&').append("worksheet=").append(encodeString(getWorksheetName()));
            firstParam = false;
        }

        if(getValuesRange() != null){
            sb.append(firstParam ? '?' : '&').append("range=").append(encodeString(getValuesRange()));
            firstParam = false;
        }

        // Names
        if(getNamesLocation() != null){
            // Constant names are written unencoded. They are plain identifiers, so encoding would
            // leave them unchanged.
            sb.append(firstParam ? '?' : '&').append("namesLocation="+getNamesLocation().name());
            firstParam = false;
        }

        if(getNamesRange() != null){
            sb.append(firstParam ? '?' : '&').append("namesRange=").append(encodeString(getNamesRange()));
            firstParam = false;
        }

        if(getExcludeCols() != null){
            sb.append(firstParam ? '?' : '&').append("excludeCols=").append(encodeString(getExcludeCols()));
            firstParam = false;
        }

        if(getWhereName() != null){
            sb.append(firstParam ? '?' : '&').append("whereName=").append(encodeString(getWhereName()));
            firstParam = false;
        }

        if(getWhereComparison() != null){
            sb.append(firstParam ? '?' : '&').append("whereComparison=").append(encodeString(getWhereComparison().name()));
            firstParam = false;
        }

        if(getWhereValue() != null){
            sb.append(firstParam ? '?' : '&').append("whereValue=").append(encodeString(getWhereValue()));
            firstParam = false;
        }
        // Flags appear only when true, so a false flag produces no parameter at all.
        if(isWhereNegative()){
            sb.append(firstParam ? '?' : '&').append("whereNegative=true");
            firstParam = false;
        }

        if(isWhereCaseInsensitive()){
            sb.append(firstParam ? '?' : '&').append("whereCaseInsensitive=true");
            firstParam = false;
        }

        if(isWhereNullGreater()){
            sb.append(firstParam ? '?' : '&').append("whereNullGreater=true");
            firstParam = false;
        }
        if(isWhereRegex()){
            sb.append(firstParam? '?' : '&').append("whereRegex=true");
            firstParam = false;
        }

        if(isWhereDotAll()){
            sb.append(firstParam? '?' : '&').append("whereDotAll=true");
            firstParam = false;
        }

        if(isWhereMultiline()){
            sb.append(firstParam? '?' : '&').append("whereMultiline=true");
            firstParam = false;
        }

        if(isDebug()){
            sb.append(firstParam? '?' : '&').append("debug=true");
            firstParam = false;
        }

        if(getSheetWriteMode() != null){
            // The lowercase modeName is written here, for example "append", and getFromValue reads
            // it back.
            sb.append(firstParam ? '?' : '&').append("sheetMode="+getSheetWriteMode().getModeName());
            firstParam = false;
        }

        return sb.toString();
    }

    @Override
    public void toSecureProperties(Map<String, String> secureProperties) {
    }

    @Override
    public void fromSecureProperties(Map<String, String> secureProperties) {
    }

    /**
     * The prefix test is case-sensitive, so both "EXCEL:book.xlsx" and null give false.
     */
    public static boolean testUrlString(String value) {
        if (value == null || !value.startsWith(ExcelSchemeWithColon)) {
            return false;
        }
        return true;
    }

    @Override
    public void toPropertyMap(Map<String, String> propertyMap) {
    }

    @Override
    public void fromPropertyMap(Map<String, String> propertyMap) {
    }

    /**
     * Splits on '&' and then on '=', decodes each key and value, and collects every value of a key
     * in order. For "a=1&a=2&b" it returns {a=[1, 2], b=[""]}; a part with no '=' or an empty
     * value gets "" without decoding. Only the text up to a second '=' is kept, so "k=x=y" maps k
     * to "x". Because the result is a HashMap, callers see the keys in no fixed order.
     */
    public Map<String, List<String>> parseQueryString(String query) throws UnsupportedEncodingException {

        Map<String, List<String>> params =
                new HashMap<String, List<String>>();

        for (String param : query.split("&")) {
            String[] pair = param.split("=");
            String key = decodeString(pair[0]);
            String value = "";
            if (pair.length > 1) {
                value = decodeString(pair[1]);
            }

            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(key, values);
            }
            values.add(value);
        }

        return params;
    }

    /**
     * Reads fields under the same key numbers and names that toPortable writes, in the same order,
     * after super.fromPortable. A missing attribute gives null for strings and enums and false for
     * flags. The workbook path goes through setWorkbookPath(IValue), so it is registered with an
     * attached manager, fires an event and clears the unresolved copy. worksheetName and
     * valuesRange are assigned directly.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);

        String fieldName;
        String stringValue;

        fieldName = "namesLocation";
        int keyid = 21;
        stringValue = serializer.getString(keyid, fieldName, FieldPlacement.AsAttribute, null);
        // Enum names are read with valueOf, so a stored name that matches no constant throws
        // IllegalArgumentException.
        this.namesLocation = stringValue == null ? null : NamesLocation.valueOf(stringValue);

        fieldName = "namesRange";
        keyid = 22;
        stringValue = serializer.getString(keyid, fieldName, FieldPlacement.AsAttribute, null);
        this.namesRange = stringValue;

        fieldName = "excludeCols";
        keyid = 23;
        stringValue = serializer.getString(keyid, fieldName, FieldPlacement.AsAttribute, null);
        this.excludeCols = stringValue;

        fieldName = "whereName";
        keyid = 24;
        stringValue = serializer.getString(keyid, fieldName, FieldPlacement.AsAttribute, null);
        this.whereName = stringValue;

        fieldName = "whereComparison";
        keyid = 25;
        stringValue = serializer.getString(keyid, fieldName, FieldPlacement.AsAttribute, null);
        this.whereComparison = stringValue == null ? null : ComparisonType.valueOf(stringValue);

        fieldName = "whereValue";
        keyid = 26;
        stringValue = serializer.getString(keyid, fieldName, FieldPlacement.AsAttribute, null);
        this.whereValue = stringValue;

        fieldName = "whereNegative";
        keyid = 27;
        boolean booleanValue = serializer.getBoolean(keyid, fieldName, FieldPlacement.AsAttribute, false);
        this.whereNegative = booleanValue;

        fieldName = "whereCaseInsensitive";
        keyid = 28;
        booleanValue = serializer.getBoolean(keyid, fieldName, FieldPlacement.AsAttribute, false);
        this.whereCaseInsensitive = booleanValue;

        fieldName = "whereNullGreater";
        keyid = 29;
        booleanValue = serializer.getBoolean(keyid, fieldName, FieldPlacement.AsAttribute, false);
        this.whereNullGreater = booleanValue;

        fieldName = "whereRegex";
        keyid = 30;
        booleanValue = serializer.getBoolean(keyid, fieldName, FieldPlacement.AsAttribute, false);
        this.whereRegex = booleanValue;

        fieldName = "whereMultiline";
        keyid = 31;
        booleanValue = serializer.getBoolean(keyid, fieldName, FieldPlacement.AsAttribute, false);
        this.whereMultiline = booleanValue;

        fieldName = "whereDotAll";
        keyid = 32;
        booleanValue = serializer.getBoolean(keyid, fieldName, FieldPlacement.AsAttribute, false);
        this.whereDotAll = booleanValue;

        fieldName = "debug";
        keyid = 33;
        booleanValue = serializer.getBoolean(keyid, fieldName, FieldPlacement.AsAttribute, false);
        this.debug = booleanValue;

        fieldName = "sheetWriteMode";
        keyid = 34;
        stringValue = serializer.getString(keyid, fieldName, FieldPlacement.AsAttribute, null);
        // Read with valueOf, not getFromValue, because toPortable writes the constant name, such
        // as "Overwrite".
        this.sheetWriteMode = stringValue == null ? null : SheetMode.valueOf(stringValue);

        fieldName = "preserveHeadingCase";
        keyid = 35;
        booleanValue = serializer.getBoolean(keyid, fieldName, FieldPlacement.AsAttribute, false);
        this.preserveHeadingCase = booleanValue;

        fieldName = "workbookPath";
        keyid = 41;
        IValue value = (IValue) serializer.get(keyid, fieldName, FieldPlacement.AsElement, null,
                "class");
        setWorkbookPath(value);

        fieldName = "worksheetName";
        keyid = 42;
        value = (IValue) serializer.get(keyid, fieldName, FieldPlacement.AsElement, null, "class");
        this.worksheetName = value;

        fieldName = "valuesRange";
        keyid = 43;
        value = (IValue) serializer.get(keyid, fieldName, FieldPlacement.AsElement, null,
                "class");
        this.valuesRange = value;

        return this;
    }

    /**
     * Writes the string and flag settings as attributes under keys 21 to 35, and the three IValue
     * children as elements under 41 to 43, after the base fields. Each key number and name must
     * match the one fromPortable reads, or stored records will not load back into the same field.
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);

        String fieldName;
        String stringValue;

        fieldName = "namesLocation";
        int keyid = 21;
        // A null enum is written as a null attribute, which fromPortable reads back as null.
        stringValue = this.namesLocation == null ? null : this.namesLocation.name();
        serializer.put(stringValue, keyid, fieldName, FieldPlacement.AsAttribute, null);

        fieldName = "namesRange";
        keyid = 22;
        stringValue = this.namesRange;
        serializer.put(stringValue, keyid, fieldName, FieldPlacement.AsAttribute, null);

        fieldName = "excludeCols";
        keyid = 23;
        stringValue = this.excludeCols;
        serializer.put(stringValue, keyid, fieldName, FieldPlacement.AsAttribute, null);

        fieldName = "whereName";
        keyid = 24;
        stringValue = this.whereName;
        serializer.put(stringValue, keyid, fieldName, FieldPlacement.AsAttribute, null);

        fieldName = "whereComparison";
        keyid = 25;
        stringValue = this.whereComparison == null ? null : this.whereComparison.name();
        serializer.put(stringValue, keyid, fieldName, FieldPlacement.AsAttribute, null);

        fieldName = "whereValue";
        keyid = 26;
        stringValue = this.whereValue;
        serializer.put(stringValue, keyid, fieldName, FieldPlacement.AsAttribute, null);

        fieldName = "whereNegative";
        keyid = 27;
        boolean booleanValue = this.whereNegative;
        serializer.put(booleanValue, keyid, fieldName, FieldPlacement.AsAttribute, false);

        fieldName = "whereCaseInsensitive";
        keyid = 28;
        booleanValue = this.whereCaseInsensitive;
        serializer.put(booleanValue, keyid, fieldName, FieldPlacement.AsAttribute, false);

        fieldName = "whereNullGreater";
        keyid = 29;
        booleanValue = this.whereNullGreater;
        serializer.put(booleanValue, keyid, fieldName, FieldPlacement.AsAttribute, false);

        fieldName = "whereRegex";
        keyid = 30;
        booleanValue = this.whereRegex;
        serializer.put(booleanValue, keyid, fieldName, FieldPlacement.AsAttribute, false);

        fieldName = "whereMultiline";
        keyid = 31;
        booleanValue = this.whereMultiline;
        serializer.put(booleanValue, keyid, fieldName, FieldPlacement.AsAttribute, false);

        fieldName = "whereDotAll";
        keyid = 32;
        booleanValue = this.whereDotAll;
        serializer.put(booleanValue, keyid, fieldName, FieldPlacement.AsAttribute, false);

        fieldName = "debug";
        keyid = 33;
        booleanValue = this.debug;
        serializer.put(booleanValue, keyid, fieldName, FieldPlacement.AsAttribute, false);

        fieldName = "sheetWriteMode";
        keyid = 34;
        // The constant name, such as "Overwrite", is written here, not the lowercase modeName used
        // in the public string.
        stringValue = this.sheetWriteMode == null ? null : this.sheetWriteMode.name();
        serializer.put(stringValue, keyid, fieldName, FieldPlacement.AsAttribute, null);

        fieldName = "preserveHeadingCase";
        keyid = 35;
        booleanValue = this.preserveHeadingCase;
        serializer.put(booleanValue, keyid, fieldName, FieldPlacement.AsAttribute, false);

        fieldName = "workbookPath";
        keyid = 41;
        serializer.put(workbookPath, keyid, fieldName, FieldPlacement.AsElement, null, "class");

        fieldName = "worksheetName";
        keyid = 42;
        serializer.put(worksheetName, keyid, fieldName, FieldPlacement.AsElement, null, "class");

        fieldName = "valuesRange";
        keyid = 43;
        serializer.put(valuesRange, keyid, fieldName, FieldPlacement.AsElement, null, "class");

    }

    /**
     * URLEncoder turns spaces into '+' and ':' into "%3A". URLEncoder.encode throws on a null
     * argument, so every caller checks for null first.
     */
    public String encodeString(String s){
        try {
            return URLEncoder.encode(s, Encoding);
        } catch (UnsupportedEncodingException ex) {
            return s;
        }
    }

    /**
     * Both null and "" give null, which is how an empty query value becomes a null setting.
     * URLDecoder turns '+' into a space. A malformed escape such as "%G1" makes it throw
     * IllegalArgumentException, which is not caught here.
     */
    public String decodeString(String s) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        try {
            return URLDecoder.decode(s, Encoding);
        } catch (UnsupportedEncodingException ex) {
            return s;
        }
    }

    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public String getProperty(String propertyName) {
        return null;
    }

    /**
     * Passes each of the three children through the context and overwrites the field with the
     * result. The method mutates and returns this same instance rather than a copy.
     */
    @Override
    public IValue resolve(IValueResolutionContext valueResolutionContext)
            throws ValueResolutionFailure, InterruptedException {
        // Once saved, the unresolved value is kept until the value is set again, so each resolve
        // starts from the first expression even though the field now holds the result.
        if (workbookPath instanceof IResolvableValue) {
            unresolvedWorkbookPath = workbookPath;
        }
        // Trace: a path expression E that is an IResolvableValue is saved, and the field becomes
        // its result R. On the next call, if R is not resolvable, the save is skipped and E is
        // resolved again rather than R.
        workbookPath = valueResolutionContext.resolveValue(unresolvedWorkbookPath == null ? workbookPath :
                unresolvedWorkbookPath);

        if (worksheetName instanceof IResolvableValue) {
            unresolvedWorksheetName = worksheetName;
        }
        worksheetName = valueResolutionContext.resolveValue(unresolvedWorksheetName == null ? worksheetName :
                unresolvedWorksheetName);

        // No saved copy exists here, so a second call resolves whatever the first call produced.
        valuesRange = valueResolutionContext.resolveValue(valuesRange);

        // Storing happens after all three fields hold their resolved values, so the manager
        // receives the results rather than the expressions.
        if (valueManager != null) {
            storeChildValues(valueManager);
        }

        return this;
    }

    /**
     * The copy shares the same IValue child objects rather than duplicating them. It gets no value
     * manager, no unresolved copies and a false refreshing flag, so its first resolve starts from
     * the current field values.
     */
    @Override
    public IUrlTargetValue cloneForEdit() {
        ExcelUrl result = new ExcelUrl();
        result.workbookPath = workbookPath;
        result.worksheetName = worksheetName;
        result.valuesRange = valuesRange;
        result.namesLocation = namesLocation;
        result.namesRange = namesRange;
        result.excludeCols = excludeCols;
        result.whereName = whereName;
        result.whereComparison = whereComparison;
        result.whereValue = whereValue;
        result.whereNegative = whereNegative;
        result.whereCaseInsensitive = whereCaseInsensitive;
        result.whereNullGreater = whereNullGreater;
        result.whereRegex = whereRegex;
        result.whereMultiline = whereMultiline;
        result.whereDotAll = whereDotAll;
        result.debug = debug;
        result.sheetWriteMode = sheetWriteMode;
        result.preserveHeadingCase = preserveHeadingCase;
        return result;
    }

    /**
     * Only the workbook path is formatted, through ExpressionSupport.
     */
    @Override
    public String toString(){

        StringBuilder sb = new StringBuilder();
        ExpressionSupport.format(sb, workbookPath);
        return sb.toString();

    }

    @Override
    public IValueManager getValueManager() {
        return valueManager;
    }

    /**
     * The field is set before the children are handled because setValueManagerForChildValue reads
     * it. valueManager must therefore be non-null whenever any child is set, since the helper
     * calls referenceValue on it.
     */
    @Override
    public void setValueManager(IValueManager valueManager) {
        this.valueManager = valueManager;

        setValueManagerForChildValue(workbookPath);
        setValueManagerForChildValue(worksheetName);
        setValueManagerForChildValue(valuesRange);
    }

    /**
     * Null children are skipped. A child that holds its own manager receives this one, and every
     * non-null child is referenced, whether or not it has a manager.
     */
    private void setValueManagerForChildValue(IValue childValue) {
        if (childValue == null) {
            return;
        }
        else if (childValue instanceof IHasValueManager) {
            IHasValueManager hasValueManager = (IHasValueManager) childValue;
            hasValueManager.setValueManager(valueManager);
        }
        valueManager.referenceValue(childValue);
    }

    // IHasChildValues

    @Override
    public void storeChildValues(IValueManager vm) {
        vm.storeValue(workbookPath);
        vm.storeValue(worksheetName);
        vm.storeValue(valuesRange);
    }

    // IRefreshable

    @Override
    public void refreshValue(IValueManager valueManager) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        try {
            workbookPath = refreshChildValue(valueManager, workbookPath);
            worksheetName = refreshChildValue(valueManager, worksheetName);
            valuesRange = refreshChildValue(valueManager, valuesRange);
        }
        finally {
            refreshing = false;
        }
    }

    /**
     * Returns the manager's updated value even when it is not refreshable. Only IRefreshable
     * results are refreshed further.
     */
    private IValue refreshChildValue(IValueManager valueManager, IValue childValue) {
        IValue updatedValue = valueManager.getUpdatedValue(childValue);
        if (updatedValue instanceof IRefreshable) {
            IRefreshable refreshable = (IRefreshable) updatedValue;
            refreshable.refreshValue(valueManager);
        }
        return updatedValue;
    }

}
