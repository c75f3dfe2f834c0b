package com.elridor.core.connection;

import com.elridor.core.model.base.api.MimeContentType;

public enum RestBodyStyle
{
    /**
     * Columns are description, hasBody, bodyContentType, hasAttachments and hasParts. Other has a
     * body but no default content type. Multipart carries parts instead of a body and is the only
     * style without attachments.
     */
    JSON("JSON Body", true,  MimeContentType.JSON,       true,  false),
    PATCH_JSON("JSON PATCH Body", true,  MimeContentType.PATCH_JSON, true,  false),
    Other("Other Body", true,  null,                     true,  false),
    Multipart("Multipart", false, null,                     false, true);

    private String          description;
    private boolean         hasBody;
    private MimeContentType bodyContentType;
    private boolean         hasAttachments;
    private boolean         hasParts;

    private RestBodyStyle(String description, boolean hasBody, MimeContentType bodyContentType, boolean hasAttachments, boolean hasParts)
    {
        this.description      = description;
        this.hasBody          = hasBody;
        this.bodyContentType  = bodyContentType;
        this.hasAttachments   = hasAttachments;
        this.hasParts         = hasParts;
    }

    /**
     * The user friendly description for this body style.
     *
     * @return the description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Determines whether or not this body style places anything in the body of
     * the request.
     *
     * @return true if the body style writes data and false if it does not.
     */
    public boolean hasBody()
    {
        return hasBody;
    }

    /**
     * Gets the default content type of the body.
     *
     * @return the default value.
     */
    public MimeContentType getBodyContentType()
    {
        // This is null for Other and Multipart, so callers must handle a missing default.
        return bodyContentType;
    }

    /**
     * Determines whether or not this body style supports attachments.
     *
     * @return true if attachments are supported and false if they are not.
     */
    public boolean hasAttachments()
    {
        return hasAttachments;
    }

    /**
     * Determines whether or not this body style supports multiple parts.
     *
     * @return true if parts are supported and false if they are not.
     */
    public boolean hasParts()
    {
        return hasParts;
    }
}
