package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.UrlSupport;
import com.elridor.eclipse.chrome.ide.model.ElementLocator;
import com.elridor.eclipse.chrome.ide.model.Field;
import com.elridor.eclipse.chrome.ide.model.PlatformElementLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.support.FindBy;

/**
 * Support class for using the UI Mapping classes
 */
public class UiMappingSupport {

	/**
	 * @param withinParent A parent to search within
	 * @param withClass The class the child component must be assignable to.
	 * @param recurse Whether to search the children's descendants as well
	 * @return The first matching child component, or null
	 */
	public static <T extends IUiComponentMapping> T findChildComponent(IUiComponentMapping withinParent, Class<T> withClass, boolean recurse){
		if(withinParent == null || CollectionSupport.isNullOrEmpty(withinParent.getChildComponentMappings())){
			return null;
		}
		// The search is depth-first in child order. A direct match on a child wins over that
		// child's descendants. With recurse, a descendant of an earlier child wins over a later
		// sibling.
		for(IUiComponentMapping child: withinParent.getChildComponentMappings()){
			// isAssignableFrom also accepts subclasses and implementations. Asking for an
			// interface returns the first child that implements it.
			if(withClass.isAssignableFrom(child.getClass())){
				@SuppressWarnings("unchecked")
				T result = (T)child;
				return result;
			}
			if(recurse){
				T subChild = findChildComponent(child, withClass, true);
				if(subChild != null){
					return subChild;
				}
			}
		}
		return null;
	}

	public static IUiComponentMapping findChildComponent(IUiComponentMapping withinParent, String componentPath) {

		// A null parent gives null. An empty path gives the parent itself.
		if(withinParent == null){
			return withinParent;
		}
		if(StringUtils.isEmpty(componentPath)){
			return withinParent;
		}
		// One leading slash is dropped, so "/Accept/Login" and "Accept/Login" resolve the same
		// way.
		if(componentPath.startsWith("/")){
			componentPath = componentPath.substring(1);
		}
		String[] paths = componentPath.split("/");
		
		return getChildComponentWithName(withinParent, paths, 0);
	}
	
	private static IUiComponentMapping getChildComponentWithName(IUiComponentMapping withinComponent, String[] paths, int pathIndex){
		if(pathIndex >= paths.length){
			return null;
		}
		if(CollectionSupport.isNullOrEmpty(withinComponent.getChildComponentMappings())){
			return null;
		}
		String name = paths[pathIndex];
		for(IUiComponentMapping child: withinComponent.getChildComponentMappings()){
			// Children excluded from the component path are searched at the same path index. Their
			// own names never use up a path segment.
			if (child.isExcludeFromComponentPath()) {
				IUiComponentMapping grandChild = getChildComponentWithName(child, paths, pathIndex);
				if (grandChild != null) {
					return grandChild;
				}
			} else if (StringSupport.equals(child.getName(), name) || StringSupport.equals(child.getNameAlias(), name)) {
				// We have a name match
				if (pathIndex < paths.length - 1) {
					IUiComponentMapping childResult = getChildComponentWithName(child, paths, pathIndex + 1);
					if (childResult != null) {
						return childResult;
					}
				} else {
					return child;
				}
			} else if(child.getChildComponentMappings() != null) {
				IUiComponentMapping childResult = getChildComponentWithName(child, paths, pathIndex);
				if (childResult != null) {
					return childResult;
				}
			}
		}
		return null;
	}

	/**
	 * @param withinComponent A component to search within
	 * @param bindingUrlString The binding URL for the component.
	 * @param components The list the matching components are added to
	 * @return The matching components, or null if there are none
	 */
	public static List<IUiComponentMapping> findComponentWithBinding(IUiComponentMapping withinComponent, String bindingUrlString, List<IUiComponentMapping> components){
		
		// Binding and alternate binding are checked separately. A component whose two bindings
		// both match is added twice.
		if(UrlSupport.equals(withinComponent.getBinding(), bindingUrlString)){
			components.add(withinComponent);
		} 
		if (UrlSupport.equals(withinComponent.getAlternateBinding(), bindingUrlString)) {
			components.add(withinComponent);
		}
		if (!CollectionSupport.isNullOrEmpty(withinComponent.getChildComponentMappings())) {
			for(IUiComponentMapping child: withinComponent.getChildComponentMappings()){
				findComponentWithBinding(child, bindingUrlString, components);
			}
		}
		// The list passed in is the one filled and returned. When nothing matched anywhere, null
		// is returned instead.
		if(!CollectionSupport.isNullOrEmpty(components)) {
			return components;
		}
		return null;
	}

	/**
	 * Finds a component, within the specified parent component or any of its
	 * children, that matches both the name and binding URL.
	 * 
	 * @param runtimeConfiguration
	 * @param withinComponent
	 * @param name
	 * @param bindingUrlString
	 * @return The matching component, or null
	 */
	public static IUiComponentMapping findComponentWithNameAndBinding(IRuntimeConfiguration runtimeConfiguration, IUiComponentMapping withinComponent, String name,
			String bindingUrlString) {
		// runtimeConfiguration and its test logger must be non-null. The message is built even
		// when FINEST logging is off.
		runtimeConfiguration.getTestLogger().finest(new StringBuilder("Start of findComponentWithNameAndBinding.  name: ").append(name)
				.append("  bindingUrlString: ").append(bindingUrlString).append(", withinComponent.name: ")
				.append(withinComponent.getName()).append(", withinComponent.getBinding(): ")
				.append(withinComponent.getBinding()).append(", withinComponent.getAlternateBinding(): ")
				.append(withinComponent.getAlternateBinding()).toString());
								
		// A match needs the name or alias, and also the binding or alternate binding. The
		// component is tested before its children, so an outer match shadows inner ones.
		if ((StringSupport.equals(withinComponent.getName(), name)
				|| StringSupport.equals(withinComponent.getNameAlias(), name))
				&& (UrlSupport.equals(withinComponent.getBinding(), bindingUrlString)
						|| ((withinComponent.getAlternateBinding() != null) && UrlSupport
								.equals(withinComponent.getAlternateBinding(), bindingUrlString)))) {
			runtimeConfiguration.getTestLogger().finest("findComponentWithNameAndBinding - matched");
			return withinComponent;
		}

		if (!CollectionSupport.isNullOrEmpty(withinComponent.getChildComponentMappings())) {
			for (IUiComponentMapping child : withinComponent.getChildComponentMappings()) {
				IUiComponentMapping childMatch = findComponentWithNameAndBinding(runtimeConfiguration, child, name,
						bindingUrlString);
				if (childMatch != null) {
					return childMatch;
				}
			}
		}
		return null;
	}

	 /**
	 * Compute a logical path for the component from the names of its parents,
	 * followed by name. The path is relative to the enclosing screen.
	 * 
	 * e.g.
	 *  Login
	 *  Accept/Login
	 * 
	 * @param componentMapping the component to get the path for
	 * @param name the name appended as the last path part
	 * @return The path, or null if it is empty
	 */
	public static String getPath(IUiComponentMapping componentMapping, String name) {
		return getPath(componentMapping, null, name);
	}

	public static String getPath(IUiComponentMapping componentMapping) {
		return getPath(componentMapping, null, null);
	}

	public static String getPath(IUiComponentMapping componentMapping, IUiComponentMapping relativeTo) {
		return getPath(componentMapping, relativeTo, null);
	}

	public static String getPath(IUiComponentMapping componentMapping, IUiComponentMapping relativeTo, String name) {
		if (componentMapping == null) {
			return null;
		}
		StringBuilder locatorBuilder = new StringBuilder();
		// The walk starts at the parent, so the component's own name never appears. Only the name
		// argument supplies the last segment.
		componentMapping = componentMapping.getParent();
		// The walk stops at the first screen mapping, at relativeTo, or at the root, and none of
		// these is added. Ancestors with a null name or excluded from the path add nothing. For
		// example, Login under Accept under a screen gives "Accept/Login" with name "Login", and
		// "Accept" with no name.
		while(componentMapping != null && !(componentMapping instanceof IUiScreenMapping)
				&& !equals(componentMapping, relativeTo)) {
			if ((componentMapping.getName() != null) && !componentMapping.isExcludeFromComponentPath()) {
				if (locatorBuilder.length() > 0) {
					locatorBuilder.insert(0, '/');
				}
				locatorBuilder.insert(0, componentMapping.getName());
			}
			componentMapping = componentMapping.getParent();
		}
		if (!StringUtils.isEmpty(name)) {
			if (locatorBuilder.length() > 0) {
				locatorBuilder.append('/');
			}
			locatorBuilder.append(name);
		}
		return StringSupport.nullIfEmpty(locatorBuilder.toString());
	}
	
	/**
	 * @param parentComponent
	 * @param childComponent
	 * @return true if parentComponent is a parent component of childComponent
	 */
	public static boolean isParentOf(IUiComponentMapping parentComponent, IUiComponentMapping childComponent) {
		if (parentComponent == null || childComponent == null) {
			return false;
		}
		// Any screen mapping counts as the parent of any component. A screen never counts as the
		// child of a component that is not a screen.
		if (parentComponent instanceof IUiScreenMapping) {
			return true;
		}
		if (childComponent instanceof IUiScreenMapping) {
			return false;
		}
		String parentPath = StringUtils.defaultString(getPath(parentComponent, parentComponent.getName()));
		String childPath = StringUtils.defaultString(getPath(childComponent, childComponent.getName()));
		String alternateChildPath = StringUtils.defaultString(getPath(childComponent,
				StringSupport.firstNotNull(childComponent.getNameAlias(), childComponent.getName())));
		// This is a plain string-prefix test, so a component also counts as its own parent. The
		// alternate path uses the alias when there is one.
		return childPath.startsWith(parentPath) || alternateChildPath.startsWith(parentPath);
	}
	
	/**
	 * Determine if both componentMapping1 and componentMapping2 are the same
	 * 
	 * @param componentMapping1
	 * @param componentMapping2
	 * @return
	 */
	public static boolean equals(IUiComponentMapping componentMapping1, IUiComponentMapping componentMapping2) {
		// Two nulls are equal; a single null is not.
		if (componentMapping1 == null || componentMapping2 == null) {
			return (componentMapping1 == componentMapping2);
		}
		if (componentMapping1 == componentMapping2) {
			return true;
		}
		// Name and binding are compared before the costlier path walks. Aliases and alternate
		// bindings are not compared.
		if (!StringSupport.equals(componentMapping1.getName(), componentMapping2.getName())) {
			return false;
		}
		if (!UrlSupport.equals(componentMapping1.getBinding(), componentMapping2.getBinding())) {
			return false;
		}
		// These paths hold only the parent chains, so this tests that both sit under same-named
		// ancestors within their screen.
		String path1 = getPath(componentMapping1);
		String path2 = getPath(componentMapping2);
		return (StringSupport.equals(path1, path2));
	}

	/**
	 * @param findUiComponent
	 * @param includeComponent Whether to add findUiComponent itself at the end
	 * @return The parents of findUiComponent, outermost first
	 */
	public static List<IUiComponentMapping> getParentsForComponent(IUiComponentMapping findUiComponent, boolean includeComponent) {
		List<IUiComponentMapping> result = new ArrayList<IUiComponentMapping>();
		if (findUiComponent == null) {
			return result;
		}
		
		IUiComponentMapping parent = findUiComponent.getParent();
		while (parent != null) {
			// Inserting at index 0 reverses the upward walk, so the outermost ancestor comes
			// first. Unlike getPath, this walk does not stop at a screen mapping.
			result.add(0, parent);
			parent = parent.getParent();
		}
		if (includeComponent) {
			result.add(findUiComponent);
		}
		return result;
	}

	/**
	 * Sets the locator of powField for the platform from the FindBy annotation of the named field.
	 * 
	 * @param powField
	 * @param pageObjectClass
	 * @param fieldName
	 * @param platformName
	 */
	public static void setPowFieldLocator(Field powField, Class<?> pageObjectClass, String fieldName, String platformName) {
		if (pageObjectClass == null) {
			return;
		}
		// A null or empty platform means DESKTOP.
		platformName = StringUtils.isEmpty(platformName) ? DevicePlatform.DESKTOP.name() : platformName;
		PlatformElementLocator platformElementLocator = powField
				.getPlatformElementLocatorForDevice(platformName);
		ElementLocator elementLocator;
		// A missing platform locator is created and attached first. powField is therefore changed
		// even when the field lookup below fails.
		if (platformElementLocator == null) {
			platformElementLocator = new PlatformElementLocator();
			elementLocator = new ElementLocator();
			platformElementLocator.setElementLocator(elementLocator);
			powField.addPlatformElementLocator(platformElementLocator);
		} else {
			elementLocator = platformElementLocator.getElementLocator();
		}
		try {
			// getField finds only public fields, inherited ones included. A missing field or any
			// other exception leaves the locator as it was.
			java.lang.reflect.Field field = pageObjectClass.getField(fieldName);
			FindBy findBy = field.getAnnotation(FindBy.class);
			if (findBy != null) {
				// The first non-empty attribute wins, in the order xpath, css, id, name, linkText,
				// className. tagName, partialLinkText and how/using are not read.
				if (!StringUtils.isEmpty(findBy.xpath())) {
					elementLocator.setFindByType(FindByType.XPath.name());
					elementLocator.setFindByLocator(findBy.xpath());
				} else if (!StringUtils.isEmpty(findBy.css())) {
					elementLocator.setFindByType(FindByType.Css.name());
					elementLocator.setFindByLocator(findBy.css());
				} else if (!StringUtils.isEmpty(findBy.id())) {
					elementLocator.setFindByType(FindByType.Id.name());
					elementLocator.setFindByLocator(findBy.id());
				} else if (!StringUtils.isEmpty(findBy.name())) {
					elementLocator.setFindByType(FindByType.Name.name());
					elementLocator.setFindByLocator(findBy.name());
				} else if (!StringUtils.isEmpty(findBy.linkText())) {
					elementLocator.setFindByType(FindByType.LinkText.name());
					elementLocator.setFindByLocator(findBy.linkText());
				} else if (!StringUtils.isEmpty(findBy.className())) {
					elementLocator.setFindByType(FindByType.ClassName.name());
					elementLocator.setFindByLocator(findBy.className());
				}
			}
		} catch (Exception ex) {
			// Ignore
		}
	}
	
	/**
	 * @param componentMapping
	 * @param pageObjectClass
	 */
	public static void uiComponentLocator(IUiComponentMapping componentMapping, Class<?> pageObjectClass) {
		if (pageObjectClass == null) {
			return;
		}
		try {
			// The field is looked up by the exact component name, with the same attribute order as
			// setPowFieldLocator. Any exception leaves the mapping unchanged.
			java.lang.reflect.Field field = pageObjectClass.getField(componentMapping.getName());
			FindBy findBy = field.getAnnotation(FindBy.class);
			if (findBy != null) {
				if (!StringUtils.isEmpty(findBy.xpath())) {
					componentMapping.setLocatorType(FindByType.XPath);
					componentMapping.setLocator(findBy.xpath());
				} else if (!StringUtils.isEmpty(findBy.css())) {
					componentMapping.setLocatorType(FindByType.Css);
					componentMapping.setLocator(findBy.css());
				} else if (!StringUtils.isEmpty(findBy.id())) {
					componentMapping.setLocatorType(FindByType.Id);
					componentMapping.setLocator(findBy.id());
				} else if (!StringUtils.isEmpty(findBy.name())) {
					componentMapping.setLocatorType(FindByType.Name);
					componentMapping.setLocator(findBy.name());
				} else if (!StringUtils.isEmpty(findBy.linkText())) {
					componentMapping.setLocatorType(FindByType.LinkText);
					componentMapping.setLocator(findBy.linkText());
				} else if (!StringUtils.isEmpty(findBy.className())) {
					componentMapping.setLocatorType(FindByType.ClassName);
					componentMapping.setLocator(findBy.className());
				}
			}
		} catch (Exception ex) {
			// Ignore
		}
	}
	
	public static String toPathName(String name) {
		if (name == null) {
			return "";
		}
		// Only spaces are replaced. For example, "First Name" becomes "First_Name". A null name
		// gives "".
		if (name.indexOf(' ') >= 0) {
			name = name.replace(' ', '_');
		}
		return name;
	}
	
	/**
	 * @param componentMapping 
	 * @return The nearest containing screen mapping for the specified componentMapping.
	 *  componentMapping may be a screen mapping
	 *  Can return null.
	 */
	public static IUiScreenMapping getEnclosingScreenMapping(IUiComponentMapping componentMapping) {
		
		// The component itself is tested first, so a screen mapping returns itself.
		while (componentMapping != null) {
			if (componentMapping instanceof IUiScreenMapping) {
				return (IUiScreenMapping) componentMapping;
			}
			componentMapping = componentMapping.getParent();
		}
		return null;
	}
}
