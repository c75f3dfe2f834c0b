/*
 * Lists the fixed set of parameters a UI interaction can take. Each constant carries a name, a
 * display title, a summary, one value type instance, a parameter group name and three flags.
 * populateParameter copies these onto a caller-supplied IParameter, and sets the result flags only
 * when it is an ITestApiParameter. valueOfForName maps a stored name string back to its constant.
 * The group name sorts constants into "value" for result and input parameters, "options" for
 * screenshots, "wait" for waits and retry, "locator" for the action text and "target" for the Sc*
 * tab and footer names.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.ParseableContentType;
import com.elridor.core.model.base.api.ValueFormat;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.BooleanValueType;
import com.elridor.core.model.base.java.ChoiceValueType;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.model.base.java.UiWaitValueType;
import com.elridor.core.model.base.java.UrlValueType;
import com.elridor.core.model.ui.api.ClickMethod;

import org.apache.commons.lang3.StringUtils;

public enum UiParameter
{

    /**
     * This is the only constant with the result-name flag set. The three booleans after the group
     * name are, in order, result name, result scope and scaffold parameter, as the constructor
     * assigns them.
     */
    InteractionResultName( //
            "resultName", // //$NON-NLS-1$
            "Result Name", // //$NON-NLS-1$
            "The name that the result will be stored under.", // //$NON-NLS-1$
            new TextValueType(), //
            "value", true, false, false ), // //$NON-NLS-1$
    /**
     * This is the only constant with the result-scope flag set; its choices come from the
     * ValueScope enum.
     */
    InteractionResultScope( //
            "resultScope", // //$NON-NLS-1$
            "Result Scope", // //$NON-NLS-1$
            "The lifespan of the result.", // //$NON-NLS-1$
            new ChoiceValueType( ValueScope.class ), //
            "value", false, true, false ), // //$NON-NLS-1$
    InteractionResultFormat( //
            "resultFormat", //$NON-NLS-1$
            "Result Format", //$NON-NLS-1$
            "The format of the result.", //$NON-NLS-1$
            new ChoiceValueType( ValueFormat.class ), //
            "value", false, false, false ), // //$NON-NLS-1$
    Value( //
            "value", // //$NON-NLS-1$
            "Value", // //$NON-NLS-1$
            "The value to be populated.", // //$NON-NLS-1$
            new TextValueType(), //
            "value", false, false, false ), //$NON-NLS-1$
    FileLocation( //
            "fileLocation", // //$NON-NLS-1$
            "File Name/Location", // //$NON-NLS-1$
            "The file to be uploaded.", // //$NON-NLS-1$
            new UrlValueType(), //
            "value", false, false, false ), //$NON-NLS-1$
    FileContents( //
            "fileContents", // //$NON-NLS-1$
            "File Contents", // //$NON-NLS-1$
            "The data to be uploaded.", // //$NON-NLS-1$
            new TextValueType(), //
            "value", false, false, false ), //$NON-NLS-1$
    /**
     * Its choices come from the ParseableContentType type; the extra true argument to
     * ChoiceValueType is given here and for IeClickMethod only.
     */
    ParseableContentType( //
            "parseableContentType", // //$NON-NLS-1$
            "Content Type", // //$NON-NLS-1$
            "The content type of the file.", // //$NON-NLS-1$
            new ChoiceValueType( ParseableContentType.class, true ), //
            "value", false, false, false ), //$NON-NLS-1$
    Blur( //
            "blur", // //$NON-NLS-1$
            "Tab off field", // //$NON-NLS-1$
            "Whether the tab key should be pressed after the value is populated.", // //$NON-NLS-1$
            new BooleanValueType(), //
            "value", false, false, false ), // //$NON-NLS-1$
    PressEnter( //
            "pressEnter", // //$NON-NLS-1$
            "Press Enter", // //$NON-NLS-1$
            "Whether the Enter key should be pressed after the value is populated.", // //$NON-NLS-1$
            new BooleanValueType(), //
            "value", false, false, false ), // //$NON-NLS-1$
    Hover( //
            "hover", // //$NON-NLS-1$
            "Hover before Clicking", // //$NON-NLS-1$
            "Whether the mouse should hover over the field before it is clicked.", // //$NON-NLS-1$
            new BooleanValueType(), //
            "value", false, false, false ), // //$NON-NLS-1$
    IeClickMethod( //
            "ieClickMethod", // //$NON-NLS-1$
            "IE Click Method", // //$NON-NLS-1$
            "How the click should be executed for Internet Explorer.", // //$NON-NLS-1$
            new ChoiceValueType( ClickMethod.class, true ), //
            "value", false, false, false ), // //$NON-NLS-1$
    /**
     * Both screenshot flags sit in the "options" group rather than "value".
     */
    CaptureBefore( //
            "captureBefore", // //$NON-NLS-1$
            "Screenshot Before", // //$NON-NLS-1$
            "Whether a screen shot should be logged before the control has been set.", // //$NON-NLS-1$
            new BooleanValueType(), //
            "options", false, false, false ), // //$NON-NLS-1$
    CaptureAfter( //
            "captureAfter", // //$NON-NLS-1$
            "Screenshot After", // //$NON-NLS-1$
            "Whether a screen shot should be logged after the control has been set.", // //$NON-NLS-1$
            new BooleanValueType(), //
            "options", false, false, false ), // //$NON-NLS-1$
    /**
     * BeforeWait, AfterWait and AutoRetry share the UiWaitValueType and the "wait" group.
     */
    BeforeWait( //
            "beforeWait", // //$NON-NLS-1$
            "Before Wait", // //$NON-NLS-1$
            "Whether to wait before for something to happen before continuing with the test.", // //$NON-NLS-1$
            new UiWaitValueType(), //
            "wait", false, false, false ), // //$NON-NLS-1$
    AfterWait( //
            "afterWait", // //$NON-NLS-1$
            "After Wait", // //$NON-NLS-1$
            "Whether to wait after for something to happen before continuing with the test.", // //$NON-NLS-1$
            new UiWaitValueType(), //
            "wait", false, false, false ), // //$NON-NLS-1$
    AutoRetry( //
            "autoRetry", // //$NON-NLS-1$
            "Auto Retry", // //$NON-NLS-1$
            "Whether to auto retry for something to happen before continuing with the test.", // //$NON-NLS-1$
            new UiWaitValueType(), //
            "wait", false, false, false ), // //$NON-NLS-1$
    /**
     * Its name starts with a capital letter, unlike every other constant's name. valueOfForName
     * therefore finds it only for "ActionText", while "actionText" returns null.
     */
    ActionText( //
            "ActionText", // //$NON-NLS-1$
            "Action Text", // //$NON-NLS-1$
            "The text to be clicked.", // //$NON-NLS-1$
            new TextValueType(), //
            "locator", false, false, false ), //
    /**
     * The four Sc* constants are the only ones with the scaffold flag true, which
     * isScaffoldParameter reports; all four use plain text and the "target" group.
     */
    ScTabType( //
            "scTabType", //$NON-NLS-1$
            "Tab Type", //$NON-NLS-1$
            "The tab type for Scaffolds", //$NON-NLS-1$
            new TextValueType(), //
            "target", false, false, true ),
    ScPrimaryTabName( //
            "scPrimaryTabName", // //$NON-NLS-1$
            "Primary Tab Name", // //$NON-NLS-1$
            "The main tab name", // //$NON-NLS-1$
            new TextValueType(), //
            "target", false, false, true ),
    ScSecondaryTabName( //
            "scSecondaryTabName", // //$NON-NLS-1$
            "Secondary Tab Name", // //$NON-NLS-1$
            "The sub-tab name", // //$NON-NLS-1$
            new TextValueType(), //
            "target", false, false, true ),
    ScFooterComponentName( //
            "scFooterComponentName", // //$NON-NLS-1$
            "Footer Link Name", // //$NON-NLS-1$
            "The footer link name", // //$NON-NLS-1$
            new TextValueType(), //
            "target", false, false, true );

    /**
     * Set once by the constructor and never changed, since the enum has no setters. valueType is
     * one instance per constant, created when the enum is initialised.
     */
    private String    name;
    private String    title;
    private String    summary;
    private IValueType valueType;
    private String    parameterGroupName;
    private boolean   resultName;
    private boolean   resultScope;
    private boolean   scaffoldParameter;

    private UiParameter( String name, String title, String summary, IValueType valueType,
            String parameterGroupName, boolean resultName, boolean resultScope, boolean scaffoldParameter )
    {
        this.name = name;
        this.title = title;
        this.summary = summary;
        this.valueType = valueType;
        this.parameterGroupName = parameterGroupName;
        this.resultName = resultName;
        this.resultScope = resultScope;
        this.scaffoldParameter = scaffoldParameter;
    }

    /**
     * Fills the given parameter in place and returns the same object for chaining; the parent is
     * always reset to null.
     */
    public IParameter populateParameter( IParameter parameter )
    {

        parameter.setName(this.name);
        parameter.setTitle(this.title);
        parameter.setParent(null);
        // Adds this constant's shared value type instance rather than a fresh one, so every
        // populated parameter refers to the same object.
        parameter.addValueType(this.valueType);
        parameter.setParameterGroupName(this.parameterGroupName);
        // Result flags exist only on ITestApiParameter; other IParameter types get only the name,
        // title, parent, type, group and summary.
        if (parameter instanceof ITestApiParameter)
        {
            ITestApiParameter testApiParameter = (ITestApiParameter)parameter;
            testApiParameter.setResultNameParameter(this.resultName);
            testApiParameter.setResultScopeParameter(this.resultScope);
        }
        // Skips the summary for null or empty text, leaving whatever summary the parameter already
        // had. Every constant here has a non-empty summary, so each one currently sets it.
        if (!StringUtils.isEmpty(this.summary))
        {
            parameter.setSummary(new FormattedContentImpl(this.summary));
        }

        return parameter;
    }

    public String getName()
    {
        return name;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSummary()
    {
        return summary;
    }

    public IValueType getValueType()
    {
        return valueType;
    }

    public String getParameterGroupName(){
		return parameterGroupName;
	}

	public boolean isScaffoldParameter()
	{
		return scaffoldParameter;
	}
	
	/**
	 * Looks up by the name field, not by the enum constant name, using a case-sensitive linear
	 * scan. For example, "resultName" gives InteractionResultName, while "InteractionResultName"
	 * gives null, as does a null argument.
	 */
	public static UiParameter valueOfForName(String paramName){
		if(paramName == null){
			return null;
		}
		for(UiParameter param : UiParameter.values()){
			if(paramName.equals(param.getName())){
				return param;
			}
		}
		return null;
	}
}
