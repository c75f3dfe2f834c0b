/*
 * Base for HTML report loggers. It fills classpath HTML templates by replacing {key} placeholders
 * and passes the text to the subclass's writeToOutputFolder, which decides where the file goes. It
 * also copies icon resources from the classpath into an output directory, maps test items to
 * display names and escapes text for HTML. The class has no fields, so a subclass may call these
 * helpers in any order.
 */
package com.elridor.testrunner.loggers;

import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractHtmlLogger {
    /**
     * Loads a resource from the class path and uses tokenised replacement to
     * substitute fragments.  The generated output is written to the given path
     * relative to the results directory.
     * 
     * @throws Exception
     */
    protected void writeFromTemplate(String templateName, String resultsRelativePath, Map<String, String> substitutions) throws Exception {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            // The class loader resolves the name as a slash-separated path from the classpath
            // root, written without a leading slash.
            inputStream = getClass().getClassLoader().getResourceAsStream(templateName);
            if (inputStream == null) {
                throw new Exception(new StringBuilder()
                        .append("Failed to load template resource from classpath.  Resource: ").append(templateName)
                        .toString());
            }
            // InputStreamReader without a charset argument decodes the template with the platform
            // default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                // Each line is re-terminated with '\n', so CRLF templates come out with LF endings
                // and any non-empty result ends with a newline.
                builder.append(line).append('\n');
                line = reader.readLine();
            }

            if (substitutions != null) {
                for (Map.Entry<String, String> substitution : substitutions.entrySet()) {
                    // Keys are matched in braces, so the map entry detail-body replaces every
                    // {detail-body}.
                    String key = new StringBuilder().append('{').append(substitution.getKey()).append('}').toString();
                    // The search resumes after the inserted value, so a value that itself contains
                    // the key is not replaced again and cannot loop. Example: template {a}{a} with
                    // a = x{a}: the match at 0 becomes x{a}, pos moves to 4, the match at 4 is
                    // replaced, giving x{a}x{a}. Values must be non-null. Entries are applied one
                    // after another in map order, so later entries still search text inserted by
                    // earlier ones.
                    for (int pos = builder.indexOf(key); pos >= 0; pos = builder.indexOf(key, pos)) {
                        builder.replace(pos, pos + key.length(), substitution.getValue());
                        pos += substitution.getValue().length();
                    }
                }
            }

            writeToOutputFolder(resultsRelativePath, builder.toString());
        } finally {
            // The reader is closed before the stream it wraps.
            if (reader != null) {
                reader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Implementations write contents to a file at this path, taken relative to their own results
     * directory.
     */
    protected abstract void writeToOutputFolder(String resultsRelativePath, String contents) throws Exception;

    /**
     * Copies each named icon from the classpath folder icons/ into destinationDirectory and leaves
     * files that already exist untouched. One 1024-byte buffer serves every icon. A missing
     * resource throws and stops the remaining icons, but icons copied before it stay.
     */
    protected void copyIcons(File destinationDirectory, String... icons) throws Exception {
        byte[] b = new byte[1024];
        for (String icon : icons) {
            InputStream inputStream = null;
            try {
                File destinationFile = new File(destinationDirectory, icon);
                if (!destinationFile.exists()) {
                    String resourceName = new StringBuilder().append("icons/").append(icon).toString();
                    inputStream = getClass().getClassLoader().getResourceAsStream(resourceName);
                    if (inputStream == null) {
                        throw new Exception(new StringBuilder()
                                .append("Failed to load icon resource from classpath.  Resource: ").append(resourceName)
                                .toString());
                    }
                    
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(destinationFile);
                        // read returns -1 at end of stream, which ends the loop. With a non-empty
                        // buffer it never returns 0.
                        for (int r = inputStream.read(b); r > 0; r = inputStream.read(b))
                            outputStream.write(b, 0, r);
                    } finally {
                        if (outputStream != null)
                            outputStream.close();
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * The first matching check wins, so an item that is both ITestCase and IApiCall is named Test
     * Case. Null gives <null>, and other kinds fall back to their simple class name.
     */
    protected String getTestItemTypeName(ITestItem aTestItem) {
        if (aTestItem == null)
            return "<null>";
        if ((aTestItem instanceof ITestCase))
            return "Test Case";
        if ((aTestItem instanceof IApiCall))
            return "Test Step";
        if ((aTestItem instanceof ITestCaseCall))
            return "Test Case Call";
        return aTestItem.getClass().getSimpleName();
    }

    /**
     * Null and empty input come back unchanged. Example: a<b & c followed by a newline becomes
     * a&lt;b &amp; c<br/>. Quotes are left as they are. The declared type is Object, but the value
     * returned is the String argument or null.
     */
    public static Object htmlEscape(String title) {
        if (StringUtils.isEmpty(title)) {
            return title;
        }
        // Ampersands are escaped first; escaping them later would turn the "&gt;" and "&lt;"
        // entities into "&amp;gt;" and "&amp;lt;".
        if (title.indexOf("&") >= 0) {
            title = title.replace("&", "&amp;");
        }
        if (title.indexOf(">") >= 0) {
            title = title.replace(">", "&gt;");
        }
        if (title.indexOf("<") >= 0) {
            title = title.replace("<", "&lt;");
        }
        // Line breaks are converted last so the inserted markup is not escaped
        if (title.indexOf("\n") >= 0) {
            title = title.replace("\n", "<br/>");
        }
        return title;
    }
}
