/*
 * Defines a catalogue of named UI interactions, such as clicking, setting a value or dragging.
 * Each one carries an interaction class, a display title, a summary and a flag for whether it can
 * cause navigation. Every constructor call registers the new instance in a shared static map keyed
 * by its name, so loading the class fills that map with the constants below. Callers then resolve
 * an interaction from its name with getInteractionWithName. Equality and hashing use only the
 * name, and equals also accepts a plain String.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;

import java.util.HashMap;
import java.util.Map;

public class UiInteraction implements IHasName, IHasTitle {

  /**
   * This map must be declared before the constants, because static initialisers run in textual
   * order and each constant's constructor puts itself into it. If it came later it would still be
   * null during those puts. An instance built later with an existing name, for example "read",
   * replaces that map entry.
   */
  public static final Map<String, UiInteraction> nameInteractionMap =
      new HashMap<String, UiInteraction>();

  public static final UiInteraction READ =
      new UiInteraction(UiInteractionClass.GESTURE, "read", "Read", "Retrieve the value of the field.");
  public static final UiInteraction SET =
      new UiInteraction(UiInteractionClass.GESTURE, "set", "Set", "Populate the control with a value.");
  public static final UiInteraction CLEAR =
          new UiInteraction(UiInteractionClass.GESTURE, "clear", "Clear", "Clear the control's value.");
  public static final UiInteraction CHECK =
      new UiInteraction(UiInteractionClass.GESTURE, "check", "Check", "Checks a checkbox or radio.");
  public static final UiInteraction UNCHECK =
      new UiInteraction(UiInteractionClass.GESTURE, "uncheck", "Uncheck", "Unchecks a checkbox.");
  public static final UiInteraction TOGGLE =
      new UiInteraction(UiInteractionClass.GESTURE, "toggle", "Toggle", "Toggle the control's checked or selected state.");
  /**
   * Only ACTION, ACTION_WITH_OK and ACTION_WITH_CANCEL pass true for canCauseNavigation. Every
   * other constant uses the four-argument constructor, which sets the flag to false.
   */
  public static final UiInteraction ACTION =
      new UiInteraction(UiInteractionClass.GESTURE, "action", "Click", "Carry out the control's action.", true);
  public static final UiInteraction ACTION_WITH_OK =
      new UiInteraction(UiInteractionClass.GESTURE, "actionWithOk", "Click and Confirm", 
          "Carry out the control's action and choose OK on the confirmation box.", true);
  public static final UiInteraction ACTION_WITH_CANCEL =
      new UiInteraction(UiInteractionClass.GESTURE, "actionWithCancel", "Click and Cancel", 
          "Carry out the control's action and chooses Cancel on the confirmation box.", true);
  public static final UiInteraction SCROLL =
      new UiInteraction(UiInteractionClass.GESTURE, "scroll", "Scroll", "Scroll the control's contents.");
  public static final UiInteraction INVOKE =
      new UiInteraction(UiInteractionClass.GESTURE, "invoke", "Call", "Call a method or function.");
  public static final UiInteraction CHOOSE_FILE =
      new UiInteraction(UiInteractionClass.GESTURE, "file", "Choose File", "Choose a file to be attached or uploaded.");
  public static final UiInteraction DRAG =
      new UiInteraction(UiInteractionClass.GESTURE, "drag", "Drag", "Drag an item.");
  public static final UiInteraction DROP =
      new UiInteraction(UiInteractionClass.GESTURE, "drop", "Drop", "Drop an item.");
  public static final UiInteraction HOVER =
      new UiInteraction(UiInteractionClass.GESTURE, "hover", "Hover", "Hover an item.");
  public static final UiInteraction ASSERT =
      new UiInteraction(UiInteractionClass.GESTURE, "assert", "Assert", "Assert the value/properties of the field.");
  public static final UiInteraction DOWNLOAD =
      new UiInteraction(UiInteractionClass.GESTURE, "download", "Download", "Download the target of a Link.");

  public static final UiInteraction CONTEXT_MENU =
      new UiInteraction(UiInteractionClass.GESTURE, "contextMenu", "Context Menu", "Context menu of the control");
  public static final UiInteraction DOUBLE_CLICK =
      new UiInteraction(UiInteractionClass.GESTURE, "doubleClick", "Double Click", "Double click the control");
  public static final UiInteraction SET_BY_INDEX =
      new UiInteraction(UiInteractionClass.GESTURE, "setByIndex", "Set By Index", "Populate the control based on an index");

  private UiInteractionClass interactionClass;

  private String name;

  private String title;

  private String summary;

  private boolean canCauseNavigation;

  public UiInteraction(UiInteractionClass interactionClass, String name, String title, String summary) {
    this(interactionClass, name, title, summary, false);
  }

  public UiInteraction(UiInteractionClass interactionClass, String name, String title, String summary, boolean canCauseNavigation) {
    this.interactionClass = interactionClass;
    this.name = name;
    this.title = title;
    this.summary = summary;
    this.canCauseNavigation = canCauseNavigation;

    // Registering here makes every instance, including ones created at runtime, reachable by name.
    // The map keeps the name given at construction as its key, and setName does not move the
    // entry.
    nameInteractionMap.put(name, this);
  }

  public UiInteractionClass getInteractionClass() {
    return this.interactionClass;
  }

  public void setInteractionClass(UiInteractionClass interactionClass) {
    this.interactionClass = interactionClass;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String value) {
    this.name = value;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public void setTitle(String value) {
    this.title = value;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String value) {
    this.summary = value;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof String) {
      return obj.equals(name);
    }
    if (obj instanceof UiInteraction) {
      UiInteraction i = (UiInteraction) obj;
      return i.name.equals(name);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // This hashes only the name, so it stays consistent with equals for two interactions, and a
    // null name hashes to 0.
    return name == null ? 0 : name.hashCode();
  }

  public boolean canCauseNavigation() {
    return this.canCauseNavigation;
  }

  public static UiInteraction getInteractionWithName(String name) {
    // This returns null for a name that no instance has registered.
    return nameInteractionMap.get(name);
  }
}
