/*
 * Helpers over a tree of UI component mappings that are linked through getParent and
 * getChildComponentMappings. They search the tree depth-first by class, by a slash-separated name
 * path, by binding URL, or by name together with binding. They build name paths by walking up
 * through parents until a screen mapping. They also copy Selenium FindBy annotation values from
 * public page-object fields into locator objects.
 */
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

public class UiMappingSupport {

  /**
   * Finds a child component with the class. Searches just this component's children or all child
   * components.
   *
   * @param within The UI Component to start search from
   * @param withClass The class of component to find
   * @param recurse Whether to recursively search child components.
   */
  @SuppressWarnings("unchecked")
  public static <T extends IUiComponentMapping> T findChildComponent(
      IUiComponentMapping within, Class<T> withClass, boolean recurse) {
    if (within == null || CollectionSupport.isNullOrEmpty(within.getChildComponentMappings())) {
      return null;
    }

    // The search is depth-first and pre-order: each child is tested before its own subtree, and
    // the first match wins. With recurse false only direct children are examined.
    for (IUiComponentMapping child : within.getChildComponentMappings()) {
      if (withClass.isAssignableFrom(child.getClass())) {
        return (T) child;
      }
      // Search any child components of this component if recursive search required.
      if (recurse) {
        T subChild = findChildComponent(child, withClass, true);
        if (subChild != null) {
          return subChild;
        }
      }
    }
    return null;
  }

  public static IUiComponentMapping findChildComponent(
      IUiComponentMapping within, String componentPath) {
    if (within == null) {
      // A null start returns null. An empty path returns the start component itself, not one of
      // its children.
      return within;
    }
    if (StringUtils.isEmpty(componentPath)) {
      return within;
    }

    if (componentPath.startsWith("/")) {
      componentPath = componentPath.substring(1);
    }

    // "/form/city" becomes ["form", "city"]. String.split drops trailing empty strings, so "form/"
    // is treated as ["form"].
    String[] paths = componentPath.split("/");

    return getChildComponentWithName(within, paths, 0);
  }

  private static IUiComponentMapping getChildComponentWithName(
      IUiComponentMapping withinComponent, String[] paths, int pathIndex) {
    // Path segments are matched against the children of withinComponent, starting at pathIndex.
    // Running past the last segment means nothing is left to match here.
    if (pathIndex >= paths.length) {
      return null;
    }

    if (CollectionSupport.isNullOrEmpty(withinComponent.getChildComponentMappings())) {
      return null;
    }

    // Is this part of the component path
    String name = paths[pathIndex];

    for (IUiComponentMapping child : withinComponent.getChildComponentMappings()) {
      // An excluded child is transparent: its children are searched against the same segment, as
      // if they sat directly under withinComponent.
      if (child.isExcludeFromComponentPath()) {
        // Ignore this component in the component path.
        IUiComponentMapping grandChild = getChildComponentWithName(child, paths, pathIndex);
        if (grandChild != null) {
          return grandChild;
        }
      } else {
        // A child matches a segment by its name or by its name alias. A match consumes the
        // segment; the last segment returns the child, otherwise the search goes into the child
        // with the next segment.
        if (StringSupport.equals(child.getName(), name)
            || StringSupport.equals(child.getNameAlias(), name)) {
          // Found the component
          if (pathIndex >= paths.length - 1) {
            return child;
          }

          // Need a deeper component
          IUiComponentMapping childResult =
              getChildComponentWithName(child, paths, pathIndex + 1);
          if (childResult != null) {
            return childResult;
          }
        } else if (child.getChildComponentMappings() != null) {
          // Keep searching deeper - the component path could be nested
          IUiComponentMapping childResult = getChildComponentWithName(child, paths, pathIndex);
          if (childResult != null) {
            return childResult;
          }
        }
      }
    }
    return null;
  }

  public static List<IUiComponentMapping> findComponentWithBinding(
      IUiComponentMapping within, String bindingUrlString, List<IUiComponentMapping> components) {
    // A component whose binding and alternate binding both equal bindingUrlString is added twice.
    // The caller's list gathers matches across the whole pre-order walk, and within must not be
    // null.
    if (UrlSupport.equals(within.getBinding(), bindingUrlString)) {
      components.add(within);
    }
    if (UrlSupport.equals(within.getAlternateBinding(), bindingUrlString)) {
      components.add(within);
    }

    if (!CollectionSupport.isNullOrEmpty(within.getChildComponentMappings())) {
      for (IUiComponentMapping child : within.getChildComponentMappings()) {

        findComponentWithBinding(child, bindingUrlString, components);
      }
    }
    // The recursive calls above rely on the shared list rather than their return values. The
    // top-level call returns that same list when it holds anything, including entries the caller
    // put in beforehand, and null when it is empty.
    if (!CollectionSupport.isNullOrEmpty(components)) {
      return components;
    }
    return null;
  }

  public static IUiComponentMapping findComponentWithNameAndBinding(
      IRuntimeConfiguration runtimeConfiguration,
      IUiComponentMapping within,
      String name,
      String bindingUrlString) {
    runtimeConfiguration
        .getTestLogger()
        .finest(
            "Start of findComponentWithNameAndBinding.  name: "
                + name
                + "  bindingUrlString: "
                + bindingUrlString
                + ", withinComponent.name: "
                + within.getName()
                + ", withinComponent.getBinding(): "
                + within.getBinding()
                + ", withinComponent.getAlternateBinding(): "
                + within.getAlternateBinding());

    // A component matches only when its name or name alias equals name, and its binding or
    // alternate binding equals bindingUrlString. The component itself is tested before any
    // descendant, and the first depth-first match is returned.
    if ((StringSupport.equals(within.getName(), name)
            || StringSupport.equals(within.getNameAlias(), name))
        && (UrlSupport.equals(within.getBinding(), bindingUrlString)
            || (within.getAlternateBinding() != null
                && UrlSupport.equals(within.getAlternateBinding(), bindingUrlString)))) {

      runtimeConfiguration.getTestLogger().finest("findComponentWithNameAndBinding - matched");
      return within;
    }

    if (CollectionSupport.isNullOrEmpty(within.getChildComponentMappings())) {
      return null;
    }

    for (IUiComponentMapping child : within.getChildComponentMappings()) {
      IUiComponentMapping childMatch =
          findComponentWithNameAndBinding(runtimeConfiguration, child, name, bindingUrlString);
      if (childMatch != null) {
        return childMatch;
      }
    }

    return null;
  }

  public static String getPath(IUiComponentMapping componentMapping, String name) {
    return getPath(componentMapping, null, name);
  }

  /**
   * Passing no name gives the path of the component's ancestors only; the component's own name is
   * left out.
   */
  public static String getPath(IUiComponentMapping componentMapping) {
    return getPath(componentMapping, null, null);
  }

  public static String getPath(
      IUiComponentMapping componentMapping, IUiComponentMapping relativeTo) {
    return getPath(componentMapping, relativeTo, null);
  }

  public static String getPath(
      IUiComponentMapping componentMapping, IUiComponentMapping relativeTo, String name) {
    if (componentMapping == null) {
      return null;
    }

    final char DELIM = '/';

    StringBuilder locatorBuilder = new StringBuilder();
    IUiComponentMapping parent = componentMapping.getParent();
    // The loop walks upward and prepends each ancestor's name, stopping at the root, at a screen
    // mapping or at relativeTo. relativeTo is matched with the equals below, so a distinct but
    // equal mapping also stops the walk.
    while (parent != null && !(parent instanceof IUiScreenMapping) && !equals(parent, relativeTo) ) {
      // Ancestors with no name, or marked as excluded from the component path, add nothing to the
      // path.
      if (parent.getName() != null && !parent.isExcludeFromComponentPath()) {
        if (locatorBuilder.length() > 0) {
          locatorBuilder.insert(0, DELIM);
        }
        locatorBuilder.insert(0, parent.getName());
      }

      parent = parent.getParent();
    }

    // The name argument is appended at the end. For a mapping under form, which sits under the
    // screen, with name "city", this yields "form/city". If an excluded panel lies between form
    // and the mapping, the result is the same.
    if (!StringUtils.isEmpty(name)) {
      if (locatorBuilder.length() > 0) {
        locatorBuilder.append(DELIM);
      }
      locatorBuilder.append(name);
    }
    return StringSupport.nullIfEmpty(locatorBuilder.toString());
  }

  public static boolean isParentOf(
      IUiComponentMapping parentComponent, IUiComponentMapping childComponent) {
    if (parentComponent == null || childComponent == null) {
      return false;
    }

    if (parentComponent instanceof IUiScreenMapping) {
      // If the parent is the screen then always true...
      return true;
    } else if (childComponent instanceof IUiScreenMapping) {
      // If the child is the screen then always false...
      return false;
    }

    // Children will start with the parent path.
    String parentPath = StringUtils.defaultString(getPath(parentComponent, parentComponent.getName()));
    String childPath = StringUtils.defaultString(getPath(childComponent, childComponent.getName()));
    String alternateChildPath = StringUtils.defaultString(
        getPath(childComponent, StringSupport.firstNotNull(childComponent.getNameAlias(), childComponent.getName())));
    if (childPath.startsWith(parentPath) || alternateChildPath.startsWith(parentPath)) {
      return true;
    }
    return false;
  }

  /**
   * Do the two components match.
   * The names must match, urls must match and paths must match.
   */
  public static boolean equals(IUiComponentMapping componentMapping1, IUiComponentMapping componentMapping2) {
    if (componentMapping1 == null || componentMapping2 == null) {
      return ( componentMapping1 == componentMapping2);
    }
    if (componentMapping1 == componentMapping2) {
      return true;
    }
    if( !StringSupport.equals( componentMapping1.getName(), componentMapping2.getName() ) ) {
      return false;
    }
    if( !UrlSupport.equals( componentMapping1.getBinding(), componentMapping2.getBinding() ) ) {
      return false;
    }
    
    // getPath is called without relativeTo, so its own equals check ends in the null branch above.
    // Because of that, these two methods do not recurse into each other.
    String path1 = getPath(componentMapping1);
    String path2 = getPath(componentMapping2);
    return StringSupport.equals(path1, path2);
  }

  public static List<IUiComponentMapping> getParentsForComponent(
      IUiComponentMapping findUiComponent, boolean includeComponent) {
    List<IUiComponentMapping> result = new ArrayList<IUiComponentMapping>();
    if (findUiComponent == null) {
      return result;
    }

    IUiComponentMapping parent = findUiComponent.getParent();
    while (true) {
      if (parent == null) {
        break;
      }
      // Inserting each ancestor at the front builds the list root first. A component c under form
      // under screen gives [screen, form], and [screen, form, c] when includeComponent is set.
      result.add(0, parent);
      parent = parent.getParent();
    }

    if (includeComponent) {
      result.add(findUiComponent);
    }

    return result;
  }

  public static void setPowFieldLocator(
      Field powField, Class<?> pageObjectClass, String fieldName, String platformName) {

    if (pageObjectClass == null) {
      return;
    }

    // A null or empty platform name falls back to DESKTOP.
    platformName = StringUtils.isEmpty(platformName) ? DevicePlatform.DESKTOP.name() : platformName;

    PlatformElementLocator platformElementLocator =
        powField.getPlatformElementLocatorForDevice(platformName);

    ElementLocator elementLocator;
    // When the field has no locator for this platform, a new PlatformElementLocator wrapping a
    // fresh ElementLocator is added to powField. This happens before the reflection lookup, so it
    // stays even if that lookup fails.
    if (platformElementLocator == null) {
      platformElementLocator = new PlatformElementLocator();

      elementLocator = new ElementLocator();
      platformElementLocator.setElementLocator(elementLocator);

      powField.addPlatformElementLocator(platformElementLocator);
    } else {
      elementLocator = platformElementLocator.getElementLocator();
    }

    try {
      // Class.getField sees only public fields, including inherited public ones. A missing field
      // throws, the exception is caught below, and the locator is left without a find-by value.
      java.lang.reflect.Field field = pageObjectClass.getField(fieldName);

      FindBy findBy = field.getAnnotation(FindBy.class);
      if (findBy != null) {
        // Only the first non-empty FindBy attribute is copied, checked in the order xpath, css,
        // id, name, linkText, className. A FindBy with both id and css therefore records Css.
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
      // Issue populating page element data...
    }
  }

  public static void uiComponentLocator(IUiComponentMapping componentMapping, Class<?> pageObjectClass) {

    if (pageObjectClass == null) {
      return;
    }

    try {
      // The page-object field is looked up by the mapping's own name, with the same FindBy
      // precedence as setPowFieldLocator. This method stores the FindByType constant itself rather
      // than its name string.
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
      // Issue populating page element data...
    }
  }

  public static String toPathName( String name ) {
    if( name == null ) {
      return "";
    }
    // Spaces become underscores, so "First Name" becomes "First_Name". Null gives "".
    if( name.indexOf(' ') > 0 ) {
      name = name.replace(' ', '_');
    }
    return name;
  }

  public static IUiScreenMapping getEnclosingScreenMapping(IUiComponentMapping componentMapping) {
    // The walk starts with the component itself, so a screen mapping returns itself. A chain with
    // no screen mapping returns null.
    while( componentMapping != null ) {
      if( componentMapping instanceof IUiScreenMapping ) {
        return (IUiScreenMapping) componentMapping;
      }
      componentMapping = componentMapping.getParent();
    }
    return null;
  }
}
