/*
 * Opens runtime connections through pluggable providers and remembers each outcome, success or
 * failure, per connection name and test environment. Every provide overload ends in the
 * five-argument provide. It locks on the String that getConnectionNameSync returns for the name,
 * reads the two-level cache, and on a miss stores what the first accepting provider produced or
 * threw. The cache's keys double as those lock objects, and an unseen name is given a null
 * placeholder map.
 */
package com.elridor.core.connection.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RuntimeConnectionProviderServiceImpl implements IRuntimeConnectionProviderService
{
	/**
	 * Searched front to back by getProvider, so order of registration matters.
	 */
	private List<IRuntimeConnectionProvider> providers = new ArrayList<>();
	/**
	 * Connection name to (test environment name to outcome); a value may be the null placeholder
	 * from getConnectionNameSync.
	 */
	private Map<String, Map<String, CachedConnection>> cache = new HashMap<>();
	private Map<String, List<IConnectionStateListener>> connectionListenerMap = new HashMap<>();
	
	/**
	 * Outcome of one provider call. An entry whose exception is null is returned as a success,
	 * even if its connection is null.
	 */
	class CachedConnection {
		private IRuntimeConnection runtimeConnection;
		private Exception exception;
		public CachedConnection(IRuntimeConnection runtimeConnection, Exception exception) {
			this.runtimeConnection = runtimeConnection;
			this.exception = exception;
		}
	}

	/**
	 * With considerEnvOverride false, selectedEnvName is ignored and lookup uses the name alone;
	 * otherwise the details for that name and environment are fetched. Both paths use the cache,
	 * since reopen is false.
	 */
	@Override
	public <T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, String connectionName, String selectedEnvName, boolean considerEnvOverride) throws ConnectionDetailsNotFoundException, Exception
	{
		if (!considerEnvOverride) {
			return this.provide(runtimeConfiguration, executionContext, connectionDetailsProvider, connectionName, false);
		} else {
			IConnectionDetails connectionDetails = connectionDetailsProvider.getConnectionDetails(connectionName, selectedEnvName);
			if (connectionDetails == null)
			{
				throw new ConnectionDetailsNotFoundException();
			}

			return this.provide(runtimeConfiguration, executionContext, connectionDetailsProvider, connectionDetails, false);
		}
	}
	
	/**
	 * A failed lookup throws before any provider, lock or progress task is involved.
	 */
	@Override
	public <T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, String connectionName, boolean reopen) throws ConnectionDetailsNotFoundException, Exception
	{
		IConnectionDetails connectionDetails = connectionDetailsProvider.getConnectionDetails(connectionName);
		if (connectionDetails == null)
		{
			throw new ConnectionDetailsNotFoundException();
		}
		
		return this.provide(runtimeConfiguration, executionContext, connectionDetailsProvider, connectionDetails, reopen);
	}

	@Override
	public <T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails) throws Exception
	{
		return this.provide(runtimeConfiguration, executionContext, connectionDetailsProvider, connectionDetails, false);
	}
	

	/**
	 * Returns the cached outcome for the details' name and test environment, or creates and caches
	 * one; the unchecked cast relies on the caller's T matching what the provider built.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails, boolean reopen) throws Exception
	{
		Objects.requireNonNull(runtimeConfiguration, "runtimeConfiguration is required");
		Objects.requireNonNull(executionContext, "executionContext is required");
		Objects.requireNonNull(connectionDetailsProvider, "connectionDetailsProvider is required");
		Objects.requireNonNull(connectionDetails, "connectionDetails is required");
		
		// Obtained before beginTask, so a failure here or in the null checks leaves no task to
		// close; from beginTask on, the finally block always calls done.
		String connNameSync = getConnectionNameSync(connectionDetails.getName());
		
		executionContext.beginTask("Opening connection", 100);
		// Requests that get the same lock object run one at a time, so one that waited finds the
		// entry an earlier request stored.
		synchronized(connNameSync) {
			try {
				T result;
				Map<String, CachedConnection> cachedConnectionMap;
				synchronized(cache)
				{
					// With reopen the old per-name map is skipped, so the put below replaces it
					// with a new map, dropping cached outcomes for this name's other test
					// environments.
					cachedConnectionMap = reopen ? null : cache.get(connectionDetails.getName());
				}
				// A new name yields null here because of the placeholder map.
				CachedConnection cachedConnection = cachedConnectionMap == null ? null : cachedConnectionMap.get(connectionDetails.getTestEnvironmentName());
				if (cachedConnection != null)
				{
					if (cachedConnection.exception != null)
					{
						throw cachedConnection.exception;
					}
					
					result = (T)cachedConnection.runtimeConnection;
				}
				else
				{
					Exception exception;
					try
					{
						// NoProviderException is caught and cached like any failure, so a provider
						// registered later is not tried for this name and environment until a
						// reopen.
						IRuntimeConnectionProvider provider = getProvider(runtimeConfiguration, executionContext, connectionDetails);
						
						result = provider.provide(runtimeConfiguration, executionContext.subExecutionContext(100), connectionDetailsProvider, connectionDetails);
						exception = null;
					}
					catch (Exception ex)
					{
						result = null;
						exception = ex;
					}
					
					// Failures are cached too, so later requests rethrow the same exception
					if (cachedConnectionMap == null)
					{
						// A new map is made for a new name or a reopen; otherwise the existing map
						// gains this environment's entry.
						cachedConnectionMap = new HashMap<>();
					}
					synchronized(cache)
					{
						cachedConnectionMap.put(connectionDetails.getTestEnvironmentName(), new CachedConnection(result, exception));
						cache.put(connectionDetails.getName(), cachedConnectionMap);
					}
					
					if (exception != null)
					{
						throw exception;
					}
				}
				return result;
			}
			finally
			{
				executionContext.done();
			}
		}
	}

	/**
	 * Cache-only lookup that never calls a provider or reports progress: returns null when nothing
	 * is stored for this name and environment, and rethrows a stored failure.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends IRuntimeConnection> T provideIfAlreadyLoaded(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails) throws ConnectionDetailsNotFoundException, Exception
	{
		Objects.requireNonNull(runtimeConfiguration, "runtimeConfiguration is required");
		Objects.requireNonNull(executionContext, "executionContext is required");
		Objects.requireNonNull(connectionDetailsProvider, "connectionDetailsProvider is required");
		Objects.requireNonNull(connectionDetails, "connectionDetails is required");
		
		// Taking the same lock makes this wait for a provide already running for the name; for an
		// unseen name it also leaves a placeholder in the cache.
		String connNameSync = getConnectionNameSync(connectionDetails.getName());
		
		synchronized(connNameSync) {
			Map<String, CachedConnection> cachedConnectionMap;
			synchronized(cache)
			{
				cachedConnectionMap = cache.get(connectionDetails.getName());
			}
			CachedConnection cachedConnection = CollectionSupport.isNullOrEmpty(cachedConnectionMap) ? null : cachedConnectionMap.get(connectionDetails.getTestEnvironmentName());
			if (cachedConnection != null)
			{
				if (cachedConnection.exception != null)
				{
					throw cachedConnection.exception;
				}
				
				return (T)cachedConnection.runtimeConnection;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Bypasses the cache and lock, so every call reaches a provider and a missing one throws
	 * NoProviderException directly.
	 */
	@Override
	public void testConnection(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails, Map<String, String> options) throws Exception
	{
		Objects.requireNonNull(executionContext, "executionContext is required");
		Objects.requireNonNull(connectionDetails, "connectionDetails is required");
		
		IRuntimeConnectionProvider provider = getProvider( runtimeConfiguration, executionContext, connectionDetails); 
		provider.test(runtimeConfiguration, executionContext, connectionDetailsProvider, connectionDetails, options);
	}
	
	/**
	 * A name's list is created on first registration and kept even after it empties.
	 */
	@Override
	public void addConnectionModelStateListener(String connectionName, IConnectionStateListener connectionModelStateListener)
	{
		synchronized(this.connectionListenerMap)
		{
			List<IConnectionStateListener> connectionListeners = this.connectionListenerMap.get(connectionName);
			if (connectionListeners == null)
			{
				connectionListeners = new ArrayList<IConnectionStateListener>();
				this.connectionListenerMap.put(connectionName, connectionListeners);
			}
			connectionListeners.add(connectionModelStateListener);
		}	
	}

	/**
	 * Each call removes one occurrence; an unknown name or listener is ignored.
	 */
	@Override
	public void removeConnectionModelStateListener(String connectionName, IConnectionStateListener connectionModelStateListener)
	{
		synchronized(this.connectionListenerMap)
		{
			List<IConnectionStateListener> connectionListeners = this.connectionListenerMap.get(connectionName);
			if (connectionListeners == null)
			{
				return;
			}
			connectionListeners.remove(connectionModelStateListener);
		}	
	}

	/**
	 * Appends without checking for duplicates.
	 */
	@Override
	public void registerProvider(IRuntimeConnectionProvider provider) {
		Objects.requireNonNull(provider, "provider is required");
		providers.add(provider);
	}

	/**
	 * connectionDetails must be non-null, since its name selects the listeners. Listeners run
	 * while the map is locked, so add and remove calls from other threads wait until notification
	 * ends.
	 */
	@Override
	public void notifyConnectionStateChange(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, ILockableResource lockableResource, Object loadType, Object loadReason, IConnectionStateListener.LoadState fromLoadState, IConnectionStateListener.LoadState toLoadState, IConnectionStateListener.LoadOutcome loadOutcome, Throwable loadException)
	{
		synchronized(this.connectionListenerMap)
		{
			List<IConnectionStateListener> connectionListeners = this.connectionListenerMap.get(connectionDetails.getName());
			if (connectionListeners != null)
			{
				for (IConnectionStateListener listener : connectionListeners)
				{
					listener.connectionStateChanging(runtimeConfiguration, connectionDetails, runtimeConnection, lockableResource, loadType, loadReason, fromLoadState, toLoadState, loadOutcome, loadException);
				}
			}

			// Listeners registered without a connection name receive every change
			connectionListeners = this.connectionListenerMap.get(null);
			if (connectionListeners != null)
			{
				for (IConnectionStateListener listener : connectionListeners)
				{
					listener.connectionStateChanging(runtimeConfiguration, connectionDetails, runtimeConnection, lockableResource, loadType, loadReason, fromLoadState, toLoadState, loadOutcome, loadException);
				}
			}
		}
	}
	
	/**
	 * Returns the earliest registered provider whose provides is true.
	 */
	private IRuntimeConnectionProvider getProvider(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetails connectionDetails) throws NoProviderException {
		for (IRuntimeConnectionProvider provider : providers) 
		{
			if (provider.provides(runtimeConfiguration, executionContext, connectionDetails)) 
			{
				return provider;
			}
		}
		throw new NoProviderException();
	}
	
	// Returns a shared String instance for the connection name, used as the lock object for that connection
	private String getConnectionNameSync(String connectionName)
	{
		String connNameSync = null;
		synchronized(cache) 
		{
			// First sighting: the caller's own String becomes the lock and is stored as a key with
			// a null placeholder map.
			if (!cache.containsKey(connectionName))
			{
				connNameSync = connectionName;
				cache.put(connNameSync, null);
			} 
			else 
			{
				Map<String, CachedConnection> cachedConnectionMap = cache.get(connectionName);
				CachedConnection cachedConnection = CollectionSupport.isNullOrEmpty(cachedConnectionMap) ? null : CollectionSupport.first(cachedConnectionMap.values());
				// With no live connection cached, the stored key equal to the name is returned.
				// Two callers passing separately built "A" strings therefore both lock on the
				// instance stored on the first call.
				if (cachedConnection == null || cachedConnection.runtimeConnection == null) 
				{
					for (String key : cache.keySet()) 
					{
						if (key.equals(connectionName)) 
						{
							connNameSync = key;
							break;
						}
					}
				} 
				else 
				{
					// Once a live connection is cached, the lock is the name taken from that
					// connection's own details.
					connNameSync = cachedConnection.runtimeConnection.getConnectionDetails().getName();
				}
			}
		}
		// Rather than give synchronized a null lock, the method fails with the name and the
		// current keys.
		if (connNameSync == null) 
		{
			throw new IllegalStateException("Failed to establish connNameSync.  Connection: " + connectionName + ", cache.keySet: " + cache.keySet());
		}		
		return connNameSync;
	}	

}
