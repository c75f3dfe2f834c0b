/*
 * Describes one artifact file through a name, a title, a relative path string, an artifact type, a
 * MIME content type and a long creation timestamp. Each property has a getter and a setter, and
 * the file is portable under the artifactFile tag.
 */
package com.elridor.testrunner.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.serialization.api.IPortable;

/**
 * A file created while a test runs.
 */
public interface ITestArtifactFile extends IHasName, IHasTitle, IPortable {
    public static final String PORTABLE_TAG = "artifactFile";

    public String getArtifactsRelativePath();
    public void setArtifactsRelativePath(String artifactsRelativePath);
    public TestArtifactType getTestArtifactType();
    public void setTestArtifactType(TestArtifactType testArtifactType);
    public String getMimeContentType();
    public void setMimeContentType(String mimeContentType);
    public long getCreatedTimestamp();
    public void setCreatedTimestamp(long createdTimestamp);
}
