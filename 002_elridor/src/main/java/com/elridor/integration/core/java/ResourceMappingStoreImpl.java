/*
 * Keeps the resource mappings for one connection in a file under the test project path and caches
 * them in memory. The file is loaded the first time a lookup or an update needs it. Lookups scan
 * the cached list for a local or remote key. addOrUpdateResourceMapping reassigns or merges
 * entries so that the given local and remote keys end up in the same mapping. It saves at once
 * unless underTransaction is running. In that case the save is deferred to the end of the
 * executable, and on failure the cache is reloaded from disk. transactionSync guards the counter
 * that tells these two paths apart.
 */
package com.elridor.integration.core.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IExecutable;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.integration.core.api.ILocalResource;
import com.elridor.integration.core.api.IRemoteResource;
import com.elridor.integration.core.api.IResource;
import com.elridor.integration.core.api.IResourceMapping;
import com.elridor.integration.core.api.IResourceMappingStore;
import com.elridor.integration.core.api.IntegrationSupport;
import com.elridor.integration.core.api.ResourceMatchType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ResourceMappingStoreImpl implements IResourceMappingStore
{
    private static final String FILE_EXTENSION = ".resourcemappings";
    
    private IConnectionDetails connectionDetails;
    private File mappingsFile;
    /**
     * This is 0 outside a transaction and 1 inside one. Because the check and the increment share
     * the lock and nesting is rejected, it never exceeds 1.
     */
    private int transactionCounter = 0;
    private Object transactionSync = new Object();
    /**
     * This is null until the first loadState, and it is the only copy that updates modify before
     * they are saved.
     */
    private List<IResourceMapping> resourceMappings;
    
    public ResourceMappingStoreImpl(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails)
    {
        this.connectionDetails = connectionDetails;
        
        // The file name is the connection name plus the extension. For example, a connection named
        // "main" maps to "main.resourcemappings" in the test project directory.
        mappingsFile = new File(runtimeConfiguration.getTestProjectPath(), this.connectionDetails.getName() + FILE_EXTENSION);
    }
    
    @Override
    public void underTransaction(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IExecutable executable)
    {
        // Checking and incrementing under one lock means a second thread, or a call made from
        // inside the running executable, fails with IllegalStateException instead of sharing the
        // transaction. That rejection happens before the try block, so the finally block never
        // decrements a counter it did not raise.
        synchronized(transactionSync)
        {
            if (transactionCounter > 0)
            {
                throw new IllegalStateException("The resource mapping state store does not support nested transactions");
            }
            transactionCounter++;
        }

        // On success the list is saved once, at the end. If the executable or the save throws, the
        // cached list is reloaded from disk, which drops every change made during the run. The
        // exception is then rethrown to the caller, wrapped in a RuntimeException if it is checked.
        try
        {
            // Run the executable.
            executable.run(runtimeConfiguration, executionContext);
            
            // Upon success, store the state.
            saveState();
        }
        catch (Exception ex)
        {
            runtimeConfiguration.getTestLogger().log(
                Level.SEVERE, 
                "Error running ResourceMappingStore transaction.  File: " + mappingsFile.getAbsolutePath() +
                    ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex), 
                ex);
            
            // An exception has occurred, attempt to reload the resources from disk.
            try
            {
                loadState(true);
            }
            catch (Exception e)
            {
                runtimeConfiguration.getTestLogger().log(
                    Level.SEVERE, 
                    "Error loading ResourceMappingStore from disk.  File: " + mappingsFile.getAbsolutePath() +
                        ", cause: " + MessageSupport.getExceptionClassesAndMessages(e), 
                    e);
            }
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
        }
        finally
        {
            // The counter returns to 0 on success and on failure alike, so later updates go back
            // to saving immediately.
            synchronized(transactionSync)
            {
                transactionCounter--;
            }
        }
    }
    
    @Override
    public IResourceMapping getResourceMapping(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IResource forResource)
    {   
        // The side to search is chosen by type: an ILocalResource matches on local keys, and any
        // other IResource matches on remote keys.
        return getResourceMapping(runtimeConfiguration, executionContext, forResource.getKey(), forResource instanceof ILocalResource);
    }
    
    @Override
    public IResourceMapping getResourceMapping(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, String forResourceKey, boolean local)
    {
        try
        {
            // This loads only when nothing is cached. A load failure is logged and returns null,
            // the same result as "no mapping found".
            loadState(false);
        }
        catch (Exception e)
        {
            runtimeConfiguration.getTestLogger().log(
                    Level.SEVERE, 
                    "Error loading ResourceMappingStore from disk.  File: " + mappingsFile.getAbsolutePath() +
                        ", cause: " + MessageSupport.getExceptionClassesAndMessages(e), 
                    e);
            return null;
        }
        
        // This is a linear scan, and the first mapping in list order whose key on the chosen side
        // matches is returned.
        for(IResourceMapping resourceMapping : resourceMappings)
        {
            String resourceKey = local ? resourceMapping.getLocalResourceKey() : resourceMapping.getRemoteResourceKey();
            if (StringSupport.equals(resourceKey, forResourceKey))
            {
                return resourceMapping;
            }
        }
        return null;
    }
    
    @Override
    public IResourceMapping addOrUpdateResourceMapping(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, ILocalResource localResource, IRemoteResource remoteResource, ResourceMatchType resourceMatchType)
    {
        if (localResource == null)
        {
            throw new IllegalArgumentException("The local resource is required");
        }
        if (remoteResource == null)
        {
            throw new IllegalArgumentException("The remote resource is required");
        }
        
        // The resources are reduced to their keys, and the key overload does all the work.
        return addOrUpdateResourceMapping(runtimeConfiguration, executionContext, localResource.getKey(), remoteResource.getKey(), resourceMatchType);
    }
    
    @Override
    public IResourceMapping addOrUpdateResourceMapping(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, String localResourceKey, String remoteResourceKey, ResourceMatchType resourceMatchType)
    {
        try
        {
            // A load failure is logged and reported as a null result rather than thrown. The key
            // checks below therefore run only after a successful load.
            loadState(false);
        }
        catch (Exception e)
        {
            runtimeConfiguration.getTestLogger().log(
                    Level.SEVERE, 
                    "Error loading ResourceMappingStore from disk.  File: " + mappingsFile.getAbsolutePath() +
                        ", cause: " + MessageSupport.getExceptionClassesAndMessages(e), 
                    e);
            return null;
        }

        boolean saveRequired = false;
        
        if (localResourceKey == null)
        {
            throw new IllegalArgumentException("The local resource key is required");
        }
        if (remoteResourceKey == null)
        {
            throw new IllegalArgumentException("The remote resource key is required");
        }

        // Both lookups use the cache that was just loaded, so they see the same list objects and
        // can be compared by identity.
        IResourceMapping localMapping = getResourceMapping(runtimeConfiguration, executionContext, localResourceKey, true);
        IResourceMapping remoteMapping = getResourceMapping(runtimeConfiguration, executionContext, remoteResourceKey, false);

        if (localMapping != null)
        {
            // Identical objects mean the pair is already mapped, so only a changed match type
            // needs saving.
            if (localMapping == remoteMapping)
            {
                // The mappings are the same, i.e. the connections between the local and remote resources are already mapped.
                if (localMapping.getResourceMatchType() != resourceMatchType)
                {
                    localMapping.setResourceMatchType(resourceMatchType);
                    saveRequired = true;
                }
            }
            else
            {
                // The mappings/resources should be switched.
                if (remoteMapping != null)
                {
                    // Example: with A→X and B→Y cached, adding (A, Y) drops B→Y and rewrites A→X
                    // as A→Y. This leaves B and X with no mapping and keeps Y in a single entry.
                    resourceMappings.remove(remoteMapping);
                }

                localMapping.setRemoteResourceKey(remoteResourceKey);
                localMapping.setResourceMatchType(resourceMatchType);
                
                saveRequired = true;
            }
        }
        else
        {
            // No mapping holds the local key. An existing entry for the remote key, say C→Y, is
            // taken over as A→Y, so C loses its mapping.
            if (remoteMapping != null)
            {
                remoteMapping.setLocalResourceKey(localResourceKey);
                remoteMapping.setResourceMatchType(resourceMatchType);
                localMapping = remoteMapping;
            }
            else
            {
                // Neither key is mapped yet, so a new entry is appended to the cached list.
                localMapping = new ResourceMappingImpl(localResourceKey, remoteResourceKey, resourceMatchType);
                resourceMappings.add(localMapping);
            }

            saveRequired = true;
        }
        
        if (saveRequired)
        {
            // Check if we're under transaction.
            synchronized (transactionSync)
            {
                // Inside a transaction the save is left to underTransaction. Outside one, a failed
                // save is only logged, so the change stays in memory and the mapping is still
                // returned.
                if (transactionCounter == 0)
                {
                    try
                    {
                        saveState();
                    }
                    catch (IOException e)
                    {
                        runtimeConfiguration.getTestLogger().log(
                                Level.SEVERE, 
                                "Error saving ResourceMappingStore to disk.  File: " + mappingsFile.getAbsolutePath() +
                                    ", cause: " + MessageSupport.getExceptionClassesAndMessages(e),
                                e);
                    }
                }
            }
        }
        
        return localMapping;
    }
    
    /**
     * force discards the cache and rereads the file; underTransaction uses it to throw away
     * uncommitted changes. A missing file gives an empty list instead of an error.
     */
    private void loadState(boolean force)
        throws IOException, ParserConfigurationException, SAXException
    {
        if (force ||
            resourceMappings == null)
        {
            // Check if we need to load from disk.
            if (!mappingsFile.exists())
            {
                resourceMappings = new ArrayList<IResourceMapping>();
            }
            else
            {
                // The root name "resourceMappings" matches the one saveState writes, so saved
                // files can be read back.
                resourceMappings = IntegrationSupport.loadList(mappingsFile, "resourceMappings");
            }
        }       
    }
    
    private void saveState()
        throws IOException
    {
        // This creates an empty list if nothing has been loaded, so saveList always receives a
        // list.
        if (resourceMappings == null)
        {
            resourceMappings = new ArrayList<IResourceMapping>();
        }
        
        IntegrationSupport.saveList(mappingsFile, resourceMappings, "resourceMappings");
    }

}
