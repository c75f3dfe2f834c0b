/*
 * Holds the name, value, secure flag and path of a cookie as annotated parameter fields, and has
 * no behaviour of its own.
 */
package com.elridor.plugins.bundled.apis.web;

import com.elridor.core.testapi.annotations.TestApiParameter;

public class Cookie {
    // ----------------------------------------------------------
    @TestApiParameter(seq = 1,
            title = "Cookie Name",
            summary = "The name of the cookie.",
            mandatory = true)
    public String cookieName;

    @TestApiParameter(seq = 2,
            title = "Cookie Value",
            summary = "The value of the cookie.",
            mandatory = true)
    public String value;

    /**
     * Defaults to false in both the annotation and the initializer, and the two must be kept
     * equal.
     */
    @TestApiParameter(seq = 3,
            title = "Secure",
            summary = "Whether the cookie should only be sent with secure (https) request.",
            mandatory = true,
            defaultValue = "false")
    public boolean secure = false;

    /**
     * Defaults to "/" in both places; going by the summary, that makes the cookie visible under
     * every path.
     */
    @TestApiParameter(seq = 4,
            title = "Path",
            summary = "The path that the cookie applies to." +
                    "<p/>" +
                    "The cookie is visible to all the pages in the directory you specify," +
                    " and all the pages in that directory's subdirectories." +
                    "<p/>" +
                    "A cookie's path must include the servlet that set the cookie",
            mandatory = true,
            defaultValue = "/")
    public String path = "/";
}
