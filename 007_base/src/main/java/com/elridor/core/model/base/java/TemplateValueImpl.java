package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.ITemplateValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.util.List;

/**
 * Primitive implementation of {@link ITemplateValue}.
 */
public class TemplateValueImpl extends AbstractValue implements ITemplateValue {

  public static final String PORTABLE_TAG = "template";

  /**
   * The template path.
   */
  private String templatePath;

  /**
   * Constructor for portable reading; the path stays null until fromPortable.
   */
  public TemplateValueImpl() {
  }

  public TemplateValueImpl(String templatePath) {
    // Defaults to -1 for both update sequences and to Immutable.
    this(templatePath,
        -1,
        -1,
        ValueMutability.Immutable);
  }

  /**
   * Constructor.
   * 
   * @param templatePath
   *          The path to the template source.
   * @param createdUpdateSeq
   *          The update sequencer of the 'created' update
   * @param updatedUpdateSeq
   *          The update sequencer of the 'updated' update
   * @param valueMutability
   *          The mutability status of the value
   */
  public TemplateValueImpl(String templatePath, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
    this.templatePath = templatePath;
    setCreatedUpdateSeq(createdUpdateSeq);
    setUpdatedUpdateSeq(updatedUpdateSeq);
    setValueMutability(valueMutability);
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
  public String getTemplatePath() {
    return templatePath;
  }

  /**
   * The super class reads its fields first, then the path as content id 21. This order mirrors
   * toPortable.
   */
  @Override
  public Object fromPortable(IPortableSerializer serializer) {

    // First, call super's fromPortable implementation
    super.fromPortable(serializer);

    // Second, read this class...

    // templatePath - content
    this.templatePath = serializer.getString(
        21,
        "path",
        IPortable.FieldPlacement.AsContent,
        null);

    return this;
  }

  @Override
  public void toPortable(IPortableSerializer serializer) {

    // First, call super's toPortable implementation
    super.toPortable(serializer);

    // Second, write this class...
    serializer.put(this.templatePath, 21, "path", IPortable.FieldPlacement.AsContent, null);
  }

  /**
   * Resolve any nested value portables and interpret the file as a template to produce a portable
   * value of the resultant string.
   * 
   * @param context
   *          The resolution context used to parse the template and resolve its parts
   * @return A portable value holding the concatenated resolved parts
   * @throws ValueResolutionFailure
   *           If a part cannot be resolved
   */
  @Override
  public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
    // Each part is resolved through the context, so nested values are resolved before being
    // joined. A template with no parts yields an empty string. A failing part throws before any
    // value is returned, and interruption propagates.
    List<IValue> parts = context.parseTemplateFile(this, templatePath, true);
    StringBuilder builder = new StringBuilder();
    for (IValue part : parts) {
      IValue partValue = context.resolveValue(part);
      builder.append(context.asString(partValue));
    }
    // The result is a new value holding the joined text, e.g. parts "Hello, " and "World" give
    // "Hello, World".
    return context.makePortableValue(builder.toString());
  }
}
