package com.elridor.core.connection;

public enum RestMethod
{
    /**
     * GET is the only method marked with no body. DELETE is marked as having one.
     */
    GET("GET (read/query)", false),
    POST("POST (create)", true),
    PUT("PUT (modify)", true),
    PATCH("PATCH (update)", true),
    DELETE("DELETE (remove)", true);

    private String          description;
    private boolean         hasBody;

    private RestMethod(String description, boolean hasBody)
    {
        this.description    = description;
        this.hasBody        = hasBody;
    }

    /**
     * The user friendly description for this method.
     *
     * @return the description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Determines whether or not this method places anything in the body of the
     * request.
     *
     * @return true if the method writes data and false if it does not.
     */
    public boolean hasBody()
    {
        return hasBody;
    }
}
