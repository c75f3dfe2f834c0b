package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ApiModelProperties;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionClass;
import com.elridor.core.model.test.api.IConnectionTreeItem;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ConnectionImpl extends PropertyChangeBase implements IConnection, PropertyChangeListener {

    /**
     * Element tag under which a connection appears in the portable format.
     */
    public static final String PORTABLE_TAG = "connection";

    private IIdentifier id;
    private String name;
    private String documentationUrlString;
	private IFormattedContent summary;
	private IFormattedContent remarks;

    private ITestProject testProject;
    private IConnectionClass connectionClass;
	private List<IConnectionUrl> connectionUrls;
	private IConnectionClass parent;


    public ConnectionImpl() {
	}


	/**
     * Get connection id
     * @return connection id
     */
    @Override
    public IIdentifier getId() {
        return this.id;
    }

    /**
     * Set connection id
     * @param id        Connection id to set
     */
    public void setId(final IIdentifier id) {
        // Fires no change event, unlike the other setters.
        this.id = id;
    }


	/**
	 * Get connection name
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Set  connection name
	 */
	@Override
	public void setName(final String name) {
		final String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}


    /**
     * Get the title for this item
     * @return   title
     */
    @Override
    public String getTitle() {
        // The title is always the connection name.
        return this.name;
    }


    /**
     * Set the title for this item
     * @param   title title to set
     */
    public void setTitle(final String title) {
        throw new IllegalArgumentException("setTitle() is not implemented.");
    }


	/**
	 * Get test project
	 */
	@Override
	public ITestProject getTestProject() {
		return this.testProject;
	}

	/**
	 * Set test project
	 */
	@Override
	public void setTestProject(final ITestProject testProject) {
		// Set by the owning connection class. Fires no event.
		this.testProject = testProject;
	}

    /**
     * Get environment connection list
     * @return connection list or null
     */
	@Override
    public List<IConnectionUrl> getConnectionUrls() {
        return this.connectionUrls;
    }

    /**
     * Set environment connection list
     *
     * @param envConnections    Connection list to set, may be null
     */
	@Override
    public void setConnectionUrls(final List<IConnectionUrl> envConnections) {
_containerList:
{
        // Old URLs are unsubscribed before the swap so they stop forwarding changes here.
        if (this.connectionUrls != null) {
            for (IConnectionUrl envConnection : this.connectionUrls) {
                envConnection.removePropertyChangeListener(this);
            }
        }
        // The description is captured before the swap because it is resolved through the project's
        // effective URL, which can change with the list.
        final String oldDescr = getConnectionDescription();
        List<IConnectionUrl> oldConnections = this.connectionUrls;
		this.connectionUrls = envConnections;

        // The whole-list event carries the old and new lists under both the list name and the tree
        // children name.
        firePropertyChange("connectionUrls", oldConnections, this.connectionUrls);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, oldConnections, this.connectionUrls);

        final String newDescr = getConnectionDescription();
        firePropertyChange("connectionDescription", oldDescr, newDescr);

        // The list is held as given, not copied.
        if (this.connectionUrls != null) {
            for (IConnectionUrl envConnection : this.connectionUrls) {
				// watch for changes in URL
                envConnection.addPropertyChangeListener(this);
            }
        }
}
    }


    /**
     * Add environment connection
     *
     * @param envConnection Connection to add, not null
     */
	@Override
    public void addConnectionUrl(final IConnectionUrl envConnection) {
		// Unlike the connection class, creating the list here fires no event.
		if (this.connectionUrls == null) {
			this.connectionUrls = new ArrayList<IConnectionUrl>();
		}
        final String oldDescr = getConnectionDescription();
		// The size before the add is the new element's index.
		final int atIndex = this.connectionUrls.size();
		this.connectionUrls.add(envConnection);
        // watch for changes in URL
        envConnection.addPropertyChangeListener(this);
        firePropertyChange("connectionUrls", atIndex, null, envConnection);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, null, envConnection);

        final String newDescr = getConnectionDescription();
        firePropertyChange("connectionDescription", oldDescr, newDescr);
    }

    /**
     * Remove connection
     *
     * @param envConnection Connection to remove, not null
     */
	@Override
    public void removeConnectionUrl(final IConnectionUrl envConnection) {
        // The URL is unsubscribed even when it is not in the list. Events fire only when it is
        // actually removed.
        envConnection.removePropertyChangeListener(this);
        if (this.connectionUrls == null) {
            return;
        }
        // The description is captured before removal so the event can carry old and new values.
        final String oldDescr = getConnectionDescription();
		final int atIndex = this.connectionUrls.indexOf(envConnection);
        if (atIndex < 0) {
            return;
        }
		this.connectionUrls.remove(atIndex);
        firePropertyChange("connectionUrls", atIndex, envConnection, null);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, envConnection, null);

        final String newDescr = getConnectionDescription();
        firePropertyChange("connectionDescription", oldDescr, newDescr);
    }



	/**
	 * Read connection from portable format
	 *
	 * @param serializer    Value serializer
	 *
	 * @return Serialized value
	 */
	public Object fromPortable(final IPortableSerializer serializer) {
        // Uses fields 0, 1, 2, 3, 4 and 10. Numbers and names must match toPortable. Values are
        // assigned directly, so no events fire except from setConnectionUrls.
        this.id = ((IIdentifier)serializer.getPortable(0, "id", "id", IPortable.FieldPlacement.AsAttribute, null));
		this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		this.documentationUrlString = serializer.getString(2, "docUrl", IPortable.FieldPlacement.AsElement, null);
		this.summary = ((IFormattedContent)serializer.getPortable(3, "summary", "content", IPortable.FieldPlacement.AsElement, null));
		this.remarks = ((IFormattedContent)serializer.getPortable(4, "remarks", "content", IPortable.FieldPlacement.AsElement, null));
		// Subscribes to each loaded URL and fires list and description events.
		setConnectionUrls(serializer.getList(10, "connectionUrls", IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	/**
	 * Save connection to portable format
	 * @param serializer    Value serializer
	 */
	public void toPortable(final IPortableSerializer serializer) {
        serializer.put(this.id, 0, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.documentationUrlString, 2, "docUrl", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.summary, 3, "summary", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.remarks, 4, "remarks", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.connectionUrls, 10, "connectionUrls", IPortable.FieldPlacement.AsElement, null);
	}




    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof IConnectionUrl) {
            // A change inside one URL is reported as an indexed list change with a null old value.
            // This relies on the list being non-null, which holds while any URL is subscribed
            // through it.
            firePropertyChange("connectionUrls", this.connectionUrls.indexOf(evt.getSource()), null, evt.getSource());
        }
    }


    /**
     * Get summary of connection (which may be structured wiki text)
     * @return   summary or null if no summary is present
     */
    public IFormattedContent getSummary() {
        return this.summary;
    }


    /**
     * Set summary of connection (which may be structured wiki text)
     * @param summary    summary to set or null to clear summary
     */
    public void setSummary(IFormattedContent summary) {
        final IFormattedContent oldSummary = this.summary;
        this.summary = summary;
        firePropertyChange("summary", oldSummary, summary);
    }


    /**
     * Get remarks of connection (which may be structured wiki text)
     * @return   remarks or null if no remarks are present
     */
    public IFormattedContent getRemarks() {
        return this.remarks;
    }


    /**
     * Set remarks of connection (which may be structured wiki text)
     * @param remarks   remarks to set or null to clear remarks
     */
    public void setRemarks(IFormattedContent remarks) {
        final IFormattedContent oldRemarks = this.remarks;
        this.remarks = remarks;
        firePropertyChange("remarks", oldRemarks, remarks);
    }


	/**
	 *	Get URL that links to documentation related to this connection
	 */
	public String getDocumentationUrlString() {
		return this.documentationUrlString;
	}

	/**
	 *	Set URL that links to documentation related to this connection
	 */
	public void setDocumentationUrlString(final String urlString) {
		final String oldUrlString = this.documentationUrlString;
		this.documentationUrlString = urlString;
		firePropertyChange("documentationUrlString", oldUrlString, urlString);
	}


    // IConnectionTreeItem

	@Override
    public IConnectionTreeItem getConnectionParent() {
        return this.connectionClass;
    }

	@Override
    public List<? extends IConnectionTreeItem> getConnectionChildren() {
		// Connections are leaves of the connection tree.
		return null;
    }

	@Override
    public boolean hasConnectionChildren() {
       return false;
    }
   
	@Override
    public IConnectionClass getConnectionClass() {
        return this.connectionClass;
    }
    
	@Override
    public void setConnectionClass(IConnectionClass connectionClass) {
        // Set by the owning connection class. Fires no event.
        this.connectionClass = connectionClass;
    }

   
	@Override
    public String getConnectionDescription() {
        // The description is the URL the project resolves for this connection. It is an empty
        // string when no project is set or none is resolved.
        final ITestProject testProject = this.testProject;
        final IConnectionUrl connectionUrl = testProject == null ? null : testProject.getEffectiveConnectionUrl(this);
        return connectionUrl == null ? "" : connectionUrl.getUrl();
    }
}
