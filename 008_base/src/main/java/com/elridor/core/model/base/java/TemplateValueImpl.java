/*
 * Represents a value whose content comes from a template file named by a path. resolve asks the
 * resolution context to parse that file into parts, resolves each non-binary part to text and
 * joins them, and returns either a text value or, if any part held raw bytes, a byte-array value.
 * Only the path is stored beyond what the base value class reads and writes.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ITemplateValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class TemplateValueImpl extends AbstractValue implements ITemplateValue {
	public static final String PORTABLE_TAG = "template";
	
	private String templatePath;
	
	public TemplateValueImpl() {
	}
	
	/**
	 * Uses -1 for both update sequence numbers and makes the value immutable.
	 */
	public TemplateValueImpl(String templatePath) {
		this(templatePath, -1, -1, ValueMutability.Immutable);
	}
	
	public TemplateValueImpl(String templatePath, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		this.templatePath = templatePath;
		
        this.setCreatedUpdateSeq(createdUpdateSeq);
        this.setUpdatedUpdateSeq(updatedUpdateSeq);
		this.setValueMutability(valueMutability);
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
		return this.templatePath;
	}
	
	@Override
    public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
        // The base class reads its own fields first; the path is stored as element content under
        // id 21, matching toPortable.
        this.templatePath = serializer.getString(21, "path", IPortable.FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
    	super.toPortable(serializer);

    	serializer.put(this.templatePath, 21, "path", IPortable.FieldPlacement.AsContent, null);
    }

	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
		List<IValue> parts = context.parseTemplateFile(this, this.templatePath, true);
		IValue result = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Both buffers are filled side by side: builder holds text only, outputStream holds text
		// and bytes, and isString picks which one becomes the result.
		StringBuilder builder = new StringBuilder();
		boolean isString = true;
		try {
			for (IValue part : parts) {
				if (part instanceof IPrimitiveValue && ((IPrimitiveValue)part).getValue() instanceof byte[]) {
					// Any binary part turns the whole result into binary content
					byte[] bytes = (byte[])((IPrimitiveValue)part).getValue();
					outputStream.write(bytes);
					isString = false;
				}
				else {
					// A non-binary part is resolved through the context before being turned into
					// text, so each part contributes its resolved form.
					IValue value = context.resolveValue(part);
					String text = context.asString(value);
					builder.append(text);
					outputStream.write(text.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Once any binary part is seen, the result holds every part in order, with text parts
			// written as UTF-8. For example, the parts "a", some bytes, "b" yield "a", the bytes, "b".
			result = isString ? context.makePortableValue(builder.toString()) : context.makePortableValue(outputStream.toByteArray());
			outputStream.close();
		}
		catch(IOException ioEx) {
			// The IOException declared by OutputStream.write is rewrapped so callers handle only
			// ValueResolutionFailure.
			throw new ValueResolutionFailure(this, "Error resolving Template Value.  Cause: " + ioEx.getMessage());
		}
		return result;
	}
}
