/*
 * Describes one named test environment in a project's configuration and how its secrets are
 * stored. The persisted part is the base item plus an encryption mode. The mode decides whether
 * the environment reads the project's secrets file or its own name-prefixed variant. That file
 * name is turned into a URL and then into a workspace file, which is cached. Secure-storage node
 * ids are gathered from the project's variable values and connection URLs that name this
 * environment. The cached password, attempt counter and load mutex are runtime-only and are never
 * written by toPortable.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.SecretsEncryption;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionClass;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestProjectConfigurationItem;
import com.elridor.core.model.test.api.ITestVariable;
import com.elridor.core.model.test.api.ITestVariableValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class TestEnvironmentImpl 
	extends TestProjectConfigurationItemBase
	implements ITestEnvironment
	{	
	public static final String PORTABLE_TAG = "environment";
	
	private SecretsEncryption secretsEncryption;
	private IFile secureStorageFile;
	/**
	 * Kept in memory only; nothing in this class persists or clears it.
	 */
	transient private String cachedSecretsPassword;
	transient private int invalidPasswordAttempts;
	/**
	 * Lock object handed out through getConnectionLoadMutex; this class never locks it itself.
	 */
	protected transient Object connectionLoadMutex = new Object();
	
	public TestEnvironmentImpl()
		{
		// Starts as NULL so a new environment serializes a valid encryption name.
		setSecretsEncryption(SecretsEncryption.NULL);
		}
	
	@Override
	public String getTitle()
		{
		return getName();
		}

	@Override
	public Object fromPortable(IPortableSerializer serializer)
		{
		super.fromPortable(serializer);
		
		// A missing attribute falls back to NULL, but an unknown name makes Enum.valueOf throw
		// IllegalArgumentException.
		secretsEncryption = SecretsEncryption.valueOf(serializer.getString(6, "secretsEncryption", IPortable.FieldPlacement.AsAttribute, SecretsEncryption.NULL.name()));
		
		return this;
		}

	@Override
	public void toPortable(IPortableSerializer serializer)
		{
		super.toPortable(serializer);
		
		// Writes NULL when the field is null, so the saved value always round-trips through
		// valueOf.
		serializer.put(secretsEncryption == null ? SecretsEncryption.NULL.name() : secretsEncryption.name(), 6, "secretsEncryption", IPortable.FieldPlacement.AsAttribute, SecretsEncryption.NULL.name());
		}

	@Override
	public List<? extends ITestProjectConfigurationItem> getChildConfigurationItems()
		 {
		List<ITestProjectConfigurationItem> result = new ArrayList<ITestProjectConfigurationItem>();
		// Builds a new list on each call with a single application-versions wrapper, attached to
		// this item's parent configuration item rather than to the environment.
		result.add(new TestProjectConfigurationListWrapper(getTestProject(), getParentConfigurationItem(), "AppVersions", "Application Versions", null));
		return result;
		}

	@Override
	public SecretsEncryption getSecretsEncryption() 
		{
		return secretsEncryption;
		}

	public void setSecretsEncryption(SecretsEncryption secretsEncryption) 
		{
		this.secretsEncryption = secretsEncryption;
		}

	public int getInvalidSecretsPasswordAttempts() 
		{
		return invalidPasswordAttempts;
		}

	public void setInvalidSecretsPasswordAttempts(int invalidPasswordAttempts) 
		{
		this.invalidPasswordAttempts = invalidPasswordAttempts;
		}

	@Override
	public String getSecretsFileName() 
		{
		// Only JASYPT gives the environment its own file. For example, environment QA with project
		// file name .secrets yields QA.secrets; every other mode shares the project's file.
		if (SecretsEncryption.JASYPT.equals(secretsEncryption))
			{
			//If secret encryption used, define a different secrets file name for the environment
			return getName() + getTestProject().getSecretsFileName();
			}
		
		return getTestProject().getSecretsFileName();
		}

	public String getCachedSecretsPassword() 
		{
		return cachedSecretsPassword;
		}

	public void setCachedSecretsPassword(String cachedSecretsPassword) 
		{
		this.cachedSecretsPassword = cachedSecretsPassword;
		}

	public IFile getSecureStorageFile()
		{
		// Resolution runs until it yields a file. If the location is outside the workspace,
		// getFileForLocation returns null, so the lookup is repeated on the next call.
		if(secureStorageFile == null)
			{
			try 
				{
				File file = new File(getSecureStoreUrl().toURI());
				IWorkspace workspace = ResourcesPlugin.getWorkspace();    
				IPath location = Path.fromOSString(file.getAbsolutePath()); 
				this.secureStorageFile = workspace.getRoot().getFileForLocation(location);
				} 
			catch (URISyntaxException e) 
				{
				Logger.getLogger(TestProjectImpl.class.getName()).log(Level.SEVERE, "Error getting secrets file", e);
				}
			}
		return secureStorageFile;
		}

	public URL getSecureStoreUrl() 
		{
		// The file name from getSecretsFileName is made absolute by the project before being
		// turned into a URL, so the encryption mode also decides which URL is returned.
		String path = getTestProject().toAbsolutePath(getSecretsFileName());
		File file = new File(path);
		try 
			{
			return file.toURI().toURL();
			} 
		catch (MalformedURLException e) 
			{
			e.printStackTrace();
			}
		// Reached only when the URL cannot be formed.
		return null;
		}

	/**
	 * Retrieves Secure Nodes Ids for the environment
	 */
	public List<String> getSecureNodeIds() 
		{
		ITestProject testProject = getTestProject();
		List<String> secureNodeIds = new ArrayList<String>();
		
		if (testProject == null) return secureNodeIds;
		
		if(!CollectionSupport.isNullOrEmpty(testProject.getTestVariables())) 
			{
    	    for (ITestVariable value : testProject.getTestVariables())
    	    	{                	      
    	    	for (ITestVariableValue testVariableValue : value.getValues())
	    			{
	                // Matches on the exact, case-sensitive environment name, so renaming an
	                // environment changes which nodes belong to it.
	                if (this.getName().equals(testVariableValue.getTestEnvironmentName())) 
	    	        	{
	                    secureNodeIds.add(testVariableValue.getSecureStorageNodeId());
	    	        	}
	    			}
    	    	}
			}
		
		if(!CollectionSupport.isNullOrEmpty(testProject.getConnectionClasses())) 
			{
			for (IConnectionClass connectionClass : testProject.getConnectionClasses())
    	    	{                	      
    	    	for (IConnection connection : connectionClass.getConnections())
	    			{
	                for (IConnectionUrl connectionUrl : connection.getConnectionUrls())
	    	        	{
	                	if (this.getName().equals(connectionUrl.getTestEnvironmentName())) 
		    	        	{
		                    secureNodeIds.add(connectionUrl.getSecureStorageNodeId());
		    	        	}
	    	        	}
	    			}
    	    	}
			}

		return secureNodeIds;
		}
	
	public IHasSecretsEncryption getSecretsParent() {
    	// Environment secrets settings defer to the owning project.
    	return getTestProject();
    }

	public Object getConnectionLoadMutex()
		{
		return connectionLoadMutex;
		}
	}
