package com.elridor.integration.zephyr.model;

import java.util.Arrays;

/**
 * A project with its versions and issue types. Either array may be null, and the find methods
 * treat that as no match rather than failing.
 */
public class Project {

    private int id;
    private String key;
    private String description;

    /**
     * The array is stored and returned by reference, so changes a caller makes to it show up in
     * this project.
     */
    private Version[] versions;

    private IssueType[] issueTypes;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(final int id) {
        this.id = id;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(final String key) {
        this.key = key;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @return the versions
     */
    public Version[] getVersions() {
        return versions;
    }

    /**
     * @param versions the versions to set
     */
    public void setVersions(final Version[] versions) {
        this.versions = versions;
    }
    
    /**
     * Finds the version with the specified name
     */
    public Version findVersion(final String name) {
        // Returns the first version whose name equals the argument exactly, with case counting. It
        // returns null when the name is null, the array is null or nothing matches. A null element
        // in the array throws NullPointerException.
        Version version = null;
        if (this.versions != null && name != null) {
            for (final Version v : this.versions) {
                if (name.equals(v.getName())) {
                    version = v;
                    break;
                }
            }
        }
        
        return version;
    }

    /**
     * @return the issueTypes
     */
    public IssueType[] getIssueTypes() {
        return issueTypes;
    }

    /**
     * @param issueTypes the issueTypes to set
     */
    public void setIssueTypes(final IssueType[] issueTypes) {
        this.issueTypes = issueTypes;
    }
    
    /**
     * Finds the issue type with the specified name
     */
    public IssueType findIssueType(final String name) {
        // Same rules as findVersion: exact, case-sensitive, first match wins, and null when the
        // input or the array is null.
        IssueType issueType = null;
        if (this.issueTypes != null && name != null) {
            for (final IssueType it : this.issueTypes) {
                if (name.equals(it.getName())) {
                    issueType = it;
                    break;
                }
            }
        }
        
        return issueType;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
	public String toString() {
		// Arrays.toString prints a null array as null, so an unpopulated project can still be
		// logged.
		return new StringBuilder("Project [id=").append(id).append(", key=").append(key).append(", description=")
				.append(description).append(", versions=").append(Arrays.toString(versions)).append(", issueTypes=")
				.append(Arrays.toString(issueTypes)).append("]").toString();
	}

}
