/*
 * Static helpers that pull plain Java values out of model values and arguments, and that normalise
 * HTML formatted content. The value helpers fall back to a caller default, or to null, when the
 * input is null, is not a primitive value, or holds a payload of the wrong type. The exception is
 * the string and serializable getters, which turn a non-primitive value into its toString text.
 * The HTML helpers wrap body-less content in a fixed html/body shell and strip that shell off
 * again. The comparison treats a null summary, null content and empty content as the same.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;

import java.io.Serializable;
import java.util.Date;

public class BaseModel {


    public static String getNamedValueAsString(INamedValueListValue namedValueListValue, String valueName, String defaultValue) {
        if(namedValueListValue == null || valueName == null) {
            return defaultValue;
        }

        INamedValue namedValue = namedValueListValue.getNamedValue(valueName);
        if(namedValue == null) {
            return defaultValue;
        }

        // A missing name and a null primitive payload both produce defaultValue, because
        // getValueAsString applies the same rule.
        return getValueAsString(namedValue.getValue(), defaultValue);
    }

    public static Serializable getValueAsSerializable(IValue forValue, Serializable defaultValue) {
        if(forValue == null) {
            return defaultValue;
        }

        if(!(forValue instanceof IPrimitiveValue)) {
            // A non-primitive value gives its toString text and never the default.
            return forValue.toString();
        }

        IPrimitiveValue forValuePv = (IPrimitiveValue)forValue;
        if(forValuePv.getValue() == null) {
            return defaultValue;
        }

        return forValuePv.getValue();
    }

    public static String getValueAsString(IValue forValue, String defaultValue) {
        if(forValue == null) {
            return defaultValue;
        }

        if(!(forValue instanceof IPrimitiveValue)) {
            return forValue.toString();
        }

        IPrimitiveValue forValuePv = (IPrimitiveValue)forValue;
        if(forValuePv.getValue() == null) {
            return defaultValue;
        }
        else {
            return forValuePv.getValue().toString();
        }
    }

    public static boolean getValueAsBoolean(IValue forValue, boolean defaultValue) {
        if(forValue == null) {
            return defaultValue;
        }

        // Only a Boolean payload counts, so a String "true" still gives the default.
        if(!(forValue instanceof IPrimitiveValue)) {
            return defaultValue;
        }

        IPrimitiveValue forValuePv = (IPrimitiveValue)forValue;
        if(forValuePv.getValue() instanceof Boolean) {
            return (Boolean)forValuePv.getValue();
        }
        else {
            return defaultValue;
        }
    }

    public static <T> T getArgumentValue(IHasArguments hasArguments, String argName, Class<T> withType) {
        // hasArguments is used without a null check, so it must be non-null.
        final IArgument argument = hasArguments.getArgument(argName);
        if(argument == null || argument.getValue() == null) {
            return null;
        }

        // With withType null, any value is returned. Otherwise the value's runtime class must be
        // withType or a subtype; for example, withType IValue accepts any implementation. The cast
        // to T is unchecked.
        if(withType != null && !withType.isAssignableFrom(argument.getValue().getClass())) {
            return null;
        }

        return (T)argument.getValue();
    }

    public static String getUrlArgumentValue(IHasArguments hasArguments, String argName) {
        final IArgument argument = hasArguments.getArgument(argName);
        if(argument == null) {
            return null;
        }

        // A primitive argument must hold a String to be returned; an IUrlValue gives getUrl;
        // anything else gives null.
        if(argument.getValue() instanceof IPrimitiveValue) {
            final IPrimitiveValue pv = (IPrimitiveValue)argument.getValue();
            if(!(pv.getValue() instanceof String)) {
                return null;
            }

            return (String)pv.getValue();
        }
        else if(argument.getValue() instanceof IUrlValue) {
            final IUrlValue uv = (IUrlValue)argument.getValue();
            return uv.getUrl();
        }

        else {
            return null;
        }
    }

    public static Date getDateArgumentValue(IHasArguments hasArguments, String argName) {
        final IArgument argument = hasArguments.getArgument(argName);
        if(argument == null || !(argument.getValue() instanceof IPrimitiveValue)) {
            return null;
        }

        final IPrimitiveValue pv = (IPrimitiveValue)argument.getValue();
        if(!(pv.getValue() instanceof Date)) {
            return null;
        }

        return (Date)pv.getValue();
    }

    public static String getStringArgumentValue(IHasArguments hasArguments, String argName) {
        final IArgument argument = hasArguments.getArgument(argName);
        if(argument == null || !(argument.getValue() instanceof IPrimitiveValue)) {
            return null;
        }

        final IPrimitiveValue pv = (IPrimitiveValue)argument.getValue();
        if(!(pv.getValue() instanceof String)) {
            return null;
        }

        return (String)pv.getValue();
    }

    public static String getHtmlContentWithBody(IFormattedContent formattedContent) {
        // formattedContent must be non-null, while null content is treated as empty.
        String html = formattedContent.getContent();
        if(html == null) {
            html = "";
        }

        // Content that already contains "<body" is returned unchanged. Anything else is wrapped,
        // so null content becomes an empty styled body.
        if (!html.contains("<body")) {
             html = "<html><head></head><body style=\"margin: 2px; padding: 0; font-family: arial; font-size: 0.9em;\">" + html + "</body></html>";
        }

        return html;
    }

    public static String getHtmlContentWithoutBody(String htmlWithBody) {
        // Locates the opening body tag, the > that closes it, and the last closing body tag.
        int bodyStartIndex = htmlWithBody.indexOf("<body");
        int bodyStartClose = bodyStartIndex < 0 ? -1 : htmlWithBody.indexOf(">", bodyStartIndex);
        int bodyEndIndex   = htmlWithBody.lastIndexOf("</body>");

        // Because bodyStartIndex must be greater than 0, a "<body" at index 0 is not stripped. The
        // shell built by getHtmlContentWithBody puts "<body" after "<html><head></head>", so that
        // shell is removed.
        if(bodyStartIndex > 0 && bodyStartClose > 0 && bodyEndIndex > bodyStartIndex) {
            htmlWithBody = htmlWithBody.substring(bodyStartClose+1, bodyEndIndex);
        }
        htmlWithBody = htmlWithBody.trim();
        // A single paragraph wrapper is also removed, so "<p>Hi</p>" becomes "Hi".
        // "<p>a</p><p>b</p>" is kept because it contains two <p> tags.
        if(htmlWithBody.startsWith("<p>") && htmlWithBody.endsWith("</p>") && htmlWithBody.indexOf("<p>") == htmlWithBody.lastIndexOf("<p>")) {
            htmlWithBody = htmlWithBody.substring("<p>".length(), htmlWithBody.length()-"</p>".length());
        }

        return htmlWithBody;
    }

    public static boolean hasFormattedContentChanged(IFormattedContent summary1, IFormattedContent summary2) {
        // A null summary, null content and empty content all count as absent. Two absent sides are
        // unchanged, one absent side is a change, and otherwise the contents are compared with
        // case-sensitive equals.
        if(summary1 == null || summary1.getContent() == null || summary1.getContent().isEmpty()) {
            if(summary2 == null || summary2.getContent() == null || summary2.getContent().isEmpty()) {
                return false;
            }
            else {
                return true;
            }
        }
        else if(summary2 == null || summary2.getContent() == null || summary2.getContent().isEmpty()) {
            return true;
        }

        return !summary1.getContent().equals(summary2.getContent());
    }
}
