/*
 * Describes a web component for the test API, built either by reflecting over an annotated
 * implementation class or by reading it back from a portable serializer. The reflective
 * constructor records the class and its identifier, then calls analyseImpl. analyseImpl reads the
 * WebComponent annotation, looks up the public no-argument constructor, turns PageInteraction
 * methods into interactions and PageAttribute fields into attributes, and records the fields that
 * take the test logger and the execution context. Parameters are owned by this object: adding or
 * setting them makes this their parent, and lookup accepts compound dotted or slashed names.
 * toPortable and fromPortable use the same field numbers and names.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.IAttribute;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IInteraction;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.PageAttribute;
import com.elridor.core.testapi.annotations.PageInteraction;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.WebComponent;
import com.elridor.core.testexecution.common.exceptions.TestApiSetupError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

///<summary>
/// Description of a web component, built from its annotated implementation class.
///</summary>
public class WebComponentImpl implements IWebComponent{

	/**
	 * Only the constructors and fromPortable assign this, because setId throws.
	 */
	private IIdentifier id;
	private long lastModifiedUtc;
	private String name;
	private String title;
	private IFormattedContent summary;
	private IFormattedContent remarks;

	private String documentationUrl;

	private String modelBinding;

	private String elementTag;

	/**
	 * This and the three fields below stay null for instances made by the no-argument constructor
	 * or by fromPortable.
	 */
	private Class<?> implClass;
	private Constructor<?> implCtor;
	private Field implTestLoggerField;
	private Field implTestExecutionContextField;
	private List<IParameter> parameters;
	private List<IAttribute> attributes;
	private List<IInteraction> interactions;
	private IIdentifier owningTecId;

	private long lastHotSwapUtc;

	public WebComponentImpl() {
	}

	@Deprecated
	public WebComponentImpl(String id) {
		this.id = BaseModelFactory.makeIdentifier(id);
	}

	/**
	 * implClass must be non-null; the assert only checks this when assertions are enabled.
	 * implClass and id are assigned before analyseImpl runs, because analyseImpl reads implClass
	 * and passes this to its errors.
	 */
	public WebComponentImpl(ClassLoader classLoader, Class<?> implClass, long lastModifiedUtc) {
		assert (implClass != null);

		this.implClass = implClass;
		this.lastModifiedUtc = lastModifiedUtc;
		this.id = BaseModelFactory.makeIdentifier (implClass.getCanonicalName());

		analyseImpl (classLoader);
	}

	public Class<?> getImplClass() {
		return this.implClass;
	}

	public Constructor<?> getImplCtor() {
		return implCtor;
	}

	public Field getImplTestLoggerField() {
		return implTestLoggerField;
	}

	public Field getImplTestExecutionContextField() {
		return implTestExecutionContextField;
	}

	/**
	 * implClass must carry the WebComponent annotation; without it webComponentAnno is null and
	 * the summary line throws NullPointerException. Any failed check ends with a
	 * TestApiSetupError, leaving the object partly filled.
	 */
	protected final void analyseImpl (ClassLoader classLoader) {
		WebComponent webComponentAnno = implClass.getAnnotation (WebComponent.class);

		// An empty or null summary becomes null rather than empty content; remarks below follow
		// the same rule.
		this.summary = StringUtils.isEmpty(webComponentAnno.summary()) ? null : new FormattedContentImpl(webComponentAnno.summary());

		this.remarks = StringUtils.isEmpty(webComponentAnno.remarks()) ? null : new FormattedContentImpl(webComponentAnno.remarks());

		// The name is set before the constructor lookup so that the error message below can
		// include getName().
		this.name = implClass.getSimpleName();
		this.title = webComponentAnno.title();

		try {
			// getConstructor() finds only a public constructor with no parameters; a missing or
			// inaccessible one is wrapped in TestApiSetupError.
			implCtor = implClass.getConstructor();
		} catch (NoSuchMethodException | SecurityException e) {
			throw new TestApiSetupError (
					e,
					this,
					"analyseImpl",
					"The WebComponent does not have a public constructor: {1}, Class Name: {2}.",
					getName(),
					implClass.getCanonicalName()
					);
		}

		// getMethods() returns public methods, including inherited ones, in no guaranteed order,
		// so the order of interactions is not fixed. Methods declared by Object and static methods
		// are skipped.
		for (Method webComponentMethod : implClass.getMethods()) {

			PageInteraction pageInteractionAnno = webComponentMethod.getAnnotation (PageInteraction.class);

			if (Object.class.equals(webComponentMethod.getDeclaringClass()))
				continue;

			if (Modifier.isStatic(webComponentMethod.getModifiers()))
				continue;

			if (pageInteractionAnno != null) {

				IInteraction interaction = new InteractionImpl(this, webComponentMethod);

				this.addInteraction(interaction);
			}
		}

		// Attributes are rebuilt as a new list on each analysis, replacing anything set before.
		this.attributes = new ArrayList<IAttribute>();

		// getFields() returns public fields, including inherited ones. One field may match more
		// than one of the three annotation checks below.
		for (Field webComponentField : implClass.getFields()) {

			PageAttribute pageAttribute = webComponentField.getAnnotation (PageAttribute.class);

			if (pageAttribute != null) {
				AttributeImpl attribute = new AttributeImpl (this, webComponentField, pageAttribute, webComponentField.getAnnotations());

				this.attributes.add(attribute);
			}

			if (webComponentField.isAnnotationPresent (TestLogger.class)) {

				// The check compares types exactly, so a subclass of Logger is rejected as well.
				if (!webComponentField.getType().equals(Logger.class)) {

					throw new TestApiSetupError (
							this,
							"analyseImpl",
							"The Test API's TestLogger field must be of type java.util.logging.Logger.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.",
							this.getName(),
							implClass.getCanonicalName(),
							webComponentField.getType().getCanonicalName()
							);
				}

				// If several fields carry TestLogger, the last one returned by getFields() is
				// kept.
				implTestLoggerField = webComponentField;
			}

			if (webComponentField.isAnnotationPresent (TestExecutionContext.class)) {

				if (!webComponentField.getType().equals(ITestExecutionContext.class)) {

					throw new TestApiSetupError (
							this,
							"analyseImpl",
							"The Test API's TestExecutionContext field must be of type ITestExecutionContext.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.",
							this.getName(),
							implClass.getCanonicalName(),
							webComponentField.getType().getCanonicalName()
							);
				}

				implTestExecutionContextField = webComponentField;
			}
		}
	}

	@Override
	public IIdentifier getId() {
		return id;
	}

	@Override
	public void setId(IIdentifier id) {
		// Setting the id is refused so that it stays the value chosen at construction or
		// deserialization.
		throw new UnsupportedOperationException ("Can only be set via ctor.");

	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public IFormattedContent getSummary() {
		return summary;
	}

	@Override
	public void setSummary(IFormattedContent summary) {
		this.summary = summary;
	}

	@Override
	public IFormattedContent getRemarks() {
		return remarks;
	}

	@Override
	public void setRemarks(IFormattedContent remarks) {
		this.remarks = remarks;
	}

	@Override
	public String getDocumentationUrlString() {
		return documentationUrl;
	}

	@Override
	public void setDocumentationUrlString (String urlString) {
		documentationUrl = urlString;
	}

	@Override
	public long getLastModifiedUtc() {
		return lastModifiedUtc;
	}

	@Override
	public void setLastModifiedUtc(long lastModifiedUtc) {
		this.lastModifiedUtc = lastModifiedUtc;
	}

	@Override
	public List<IParameter> getParameters() {
		return parameters;
	}

	/**
	 * An IdentifierImpl gives its raw id string, while other identifier types fall back to
	 * toString(). The lookup then uses the name-based overload.
	 */
	@Override
	public IParameter getParameter(IIdentifier paramId) {
		assert paramId != null;

		String paramName;
		if(paramId instanceof IdentifierImpl){
			paramName = ((IdentifierImpl)paramId).getId();
		} else {
			paramName = paramId.toString();
		}

		return getParameter(paramName);
	}

	@Override
	public void setParameters(List<IParameter> parameters) {
		// The given list is stored as it is, not copied, and each entry is re-parented to this.
		// Passing null clears the parameters.
		this.parameters = parameters;

		if (this.parameters != null) {
			for (IParameter parameter : parameters) {
				parameter.setParent(this);
			}
		}
	}

	/**
	 * Returns null for a null name or when there are no parameters. For example,
	 * "outer/inner.leaf" becomes "outer.inner.leaf" and splits into three parts. The first
	 * IHasParameters entry named "outer" is then asked for "inner.leaf", so the lookup descends
	 * one level per call.
	 */
	@Override
	public IParameter getParameter(String paramName) {
		if (CollectionSupport.isNullOrEmpty(parameters)) {
			return null;
		}

		if (paramName == null) return null;

		// '/' is accepted as an alternative separator for compound names
		if (paramName.contains("/")) {
			// replaceAll takes a regular expression, but "/" has no special meaning there, so
			// every slash is replaced literally.
			paramName = paramName.replaceAll("/", ".");
		}

		// The dot is escaped because split also takes a regular expression. A name without dots,
		// including an empty one, yields one part and is looked up directly.
		String[] compoundNameParts = paramName.split("\\.");

		if (compoundNameParts.length <= 1) {
			return CollectionSupport.findNamedEntry(parameters, paramName);
		} else if (compoundNameParts.length > 1) {

			String parentParamName = compoundNameParts[0];

			// Only entries that implement IHasParameters are considered, so a plain parameter with
			// the parent name is passed over. The first match decides the result.
			for (IParameter item : parameters) {
				if (item instanceof IHasParameters)
				{
					if (item.getName().equals(parentParamName)) {
						IHasParameters compoundParam = (IHasParameters) item;
						return compoundParam.getParameter(paramName.substring(parentParamName.length() + 1));
					}
				}
			}
		}

		// Reached when no compound parameter has the first part as its name.
		return null;
	}

	@Override
	public void addParameter(IParameter param) {
		// The list is created on first use. Duplicates are not checked, so adding the same
		// parameter twice stores it twice.
		if (this.parameters == null) {
			this.parameters = new ArrayList<IParameter>();
		}

		parameters.add(param);
		param.setParent(this);
	}

	@Override
	public void addParameter(int atIndex, IParameter param) {
		if (this.parameters == null) {
			this.parameters = new ArrayList<IParameter>();
		}

		// atIndex must lie between 0 and the current size, or the list's add throws.
		parameters.add(atIndex, param);
		param.setParent(this);
	}

	@Override
	public void removeParameter(IParameter parameter) {
		if (this.parameters == null) {
			return;
		}

		// indexOf uses equals and finds only the first match. Its parent is cleared only when it
		// was actually removed.
		int atIndex = parameters.indexOf(parameter);
		if (atIndex < 0) {
			return;
		}

		parameters.remove(atIndex);
		parameter.setParent(null);
	}

	@Override
	public void addAttribute(IAttribute attribute) {
		if (this.attributes == null) {
			this.attributes = new ArrayList<IAttribute>();
		}

		this.attributes.add(attribute);
	}

	@Override
	public IAttribute getAttribute(String attributeName) {
		// A null or empty name returns null before any search.
		if(CollectionSupport.isNullOrEmpty(attributes)){
			return null;
		}
		if(StringUtils.isEmpty(attributeName)){
			return null;
		}

		return CollectionSupport.findNamedEntry(attributes, attributeName);
	}

	@Override
	public List<IAttribute> getAttributes() {
		return attributes;
	}


	@Override
	public void setAttributes(List<IAttribute> attributeList) {
		this.attributes = attributeList;
	}

	@Override
	public void addInteraction(IInteraction interaction) {
		if (this.interactions == null) {
			this.interactions = new ArrayList<IInteraction>();
		}

		this.interactions.add(interaction);
	}

	@Override
	public IInteraction getInteraction(String interactionName) {
		if(CollectionSupport.isNullOrEmpty(interactions)){
			return null;
		}
		if(StringUtils.isEmpty(interactionName)){
			return null;
		}

		return CollectionSupport.findNamedEntry(interactions, interactionName);
	}

	@Override
	public List<IInteraction> getInteractions() {
		return interactions;
	}


	@Override
	public void setInteractions(List<IInteraction> interactionList) {
		this.interactions = interactionList;
	}

	@Override
	public String getElementTag() {
		return elementTag;
	}

	@Override
	public String getModelBinding() {
		return modelBinding;
	}

	@Override
	public void setModelBinding (String binding) {
		this.modelBinding = binding;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IIdentifier getOwningTecId() {
		return owningTecId;
	}

	@Override
	public void setElementTag(String elementTag) {
		this.elementTag = elementTag;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setOwningTecId(IIdentifier owningTecId) {
		this.owningTecId = owningTecId;
	}

	@Override
	public long getLastHotSwapUtc() {
		return lastHotSwapUtc;
	}

	@Override
	public void setLastHotSwapUtc(long lastWebComponentRefreshUtc) {
		lastHotSwapUtc = lastWebComponentRefreshUtc;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		name = serializer.getString(2, "name", IPortable.FieldPlacement.AsAttribute, null);
		title = serializer.getString(3, "title", IPortable.FieldPlacement.AsAttribute, null);
		summary = (IFormattedContent) serializer.getPortable(4, "summary", "content", IPortable.FieldPlacement.AsElement, null);
		remarks = (IFormattedContent) serializer.getPortable(5, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
		documentationUrl = serializer.getString(6, "docUrl", IPortable.FieldPlacement.AsAttribute, null);
		lastModifiedUtc = serializer.getLong(7, "lastModifiedUtc", IPortable.FieldPlacement.AsAttribute, null);
		modelBinding = serializer.getString(8, "modelBinding", IPortable.FieldPlacement.AsAttribute, null);
		elementTag = serializer.getString(9, "elementTag", IPortable.FieldPlacement.AsAttribute, null);

		// Going through setParameters makes this the parent of each loaded parameter.
		setParameters(serializer.getList(21, "params", IPortable.FieldPlacement.AsElement, null));
		setAttributes(serializer.getList(22, "attributes", IPortable.FieldPlacement.AsElement, null));
		setInteractions(serializer.getList(23, "interactions", IPortable.FieldPlacement.AsElement, null));

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(name, 2, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(title, 3, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(summary, 4, "summary", IPortable.FieldPlacement.AsElement, null);
		serializer.put(remarks, 5, "remarks", IPortable.FieldPlacement.AsElement, null);
		serializer.put(documentationUrl, 6, "docUrl", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(lastModifiedUtc, 7, "lastModifiedUtc", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(modelBinding, 8, "modelBinding", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(elementTag, 9, "elementTag", IPortable.FieldPlacement.AsAttribute, null);

		serializer.put(parameters, 21, "params", IPortable.FieldPlacement.AsElement, null);
		serializer.put(attributes, 22, "attributes", IPortable.FieldPlacement.AsElement, null);
		serializer.put(interactions, 23, "interactions", IPortable.FieldPlacement.AsElement, null);
	}
}
