package com.elridor.integration.core.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IExecutable;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.integration.core.api.IResource;
import com.elridor.integration.core.api.IResourceState;
import com.elridor.integration.core.api.IResourceStateStore;
import com.elridor.integration.core.api.IntegrationModelFactory;
import com.elridor.integration.core.api.IntegrationSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * An {@code IResourceStateStore} that saves a file to disk in the Test Project.
 * The file uses the same name as the connection but with a {@code .resourcestate} extension.
 */
public class ResourceStateStoreImpl implements IResourceStateStore {

	// The connection details.
	private IConnectionDetails
		connectionDetails;

	// File extension.
	private static final String
		FILE_EXTENSION = ".resourcestate";

	// Path of state file on disk.
	private File
		stateFile;

	// The current count of nested transactions (should only ever be 0 or 1)
	private int
		transactionCounter = 0;
	
	// Object used to synchronize threads in transactions.
	private Object
		transactionSync = new Object();

	// The current set of resource states.
	private List<IResourceState>
		resourceStates;

	/**
	 * Constructs an {@code ResourceStateStoreImpl}
	 * 
	 * @param runtimeConfiguration The runtime configuration providing the Test Project path
	 * @param connectionDetails The connection details this instance is associated with
	 */
	public ResourceStateStoreImpl(
		IRuntimeConfiguration		runtimeConfiguration,
		IConnectionDetails			connectionDetails
		) {

		// Initialize.
		this.connectionDetails = connectionDetails;

		// Create file object.
		this.stateFile =
			new File(
				runtimeConfiguration.getTestProjectPath(),
				this.connectionDetails.getName() + FILE_EXTENSION
				);

		// Only the file path is built here; nothing is read until the first lookup or update. For
		// example, a connection named "Main" maps to "Main.resourcestate" in the Test Project
		// folder.
		return;
	}

	/**
	 * Executes the specified {@code Executable} within a single transaction.
	 * Nested transactions will cause an exception. If the executable fails, the
	 * state is reloaded from disk and the failure is rethrown, wrapped in a
	 * {@code RuntimeException} if it is checked.
	 * 
	 * @param runtimeConfiguration
	 * @param executionContext
	 * @param executable
	 */
	@Override
	public void underTransaction(
		IRuntimeConfiguration		runtimeConfiguration,
		IExecutionContext			executionContext,
		IExecutable					executable
		) {

		// Starting a transaction?
		synchronized(this.transactionSync) {
			// Nested transaction?
			if(this.transactionCounter>0)
				throw new IllegalStateException("The resource mapping state store does not support nested transactions");
			// Increment count of active transactions.
			this.transactionCounter++;
		}
		
		// The whole point of transactions is that the API can batch updates, we'll write to disk when we commit.
		try {
			// The counter is 1 while the executable runs, so updateResourceState skips its own
			// saves and the single saveState below writes the whole batch. The lock is not held
			// during the run, so a second thread entering now gets an IllegalStateException
			// instead of waiting.
			executable.run(
				runtimeConfiguration,
				executionContext
				);
			// Commit
			saveState();
		} catch(Exception ex) {
			// Rollback
			try {
				// A forced reload discards every in-memory change the executable made, including
				// after a failed commit. The exception is rethrown below, so callers can tell a
				// rolled-back run from a committed one.
				loadState(true);
			} catch(ParserConfigurationException|IOException|SAXException cause) {
				// If the reload also fails, the uncommitted changes stay in memory and are only
				// logged.
				runtimeConfiguration.getTestLogger().log(
					Level.SEVERE,
					"Error reading ResourceStateStore from disk.  File: " + this.stateFile.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(cause),
					cause
					);
			}
			throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
		} finally {
			// Finished transaction.
			synchronized(this.transactionSync) {
				// Decrement count of active transactions.
				this.transactionCounter--;
			}
		}

		return;
	}

	/**
	 * Gets the state of a resource. If the resource has no state or is not found the returned value will be {@code null}.
	 * 
	 * @param runtimeConfiguration
	 * @param executionContext
	 * @param forResource
	 * @return
	 */
	@Override
	public IResourceState getResourceState(
		IRuntimeConfiguration		runtimeConfiguration,
		IExecutionContext			executionContext,
		IResource					forResource
		) {

		// Get state for resource key.
		return getResourceState(
			runtimeConfiguration,
			executionContext,
			forResource.getKey()
			);
	}

	/**
	 * Gets the state of a resource. If the resource has no state or is not found the returned value will be {@code null}.
	 * 
	 * @param runtimeConfiguration
	 * @param executionContext
	 * @param forKey
	 * @return
	 */
	public IResourceState getResourceState(
		IRuntimeConfiguration		runtimeConfiguration,
		IExecutionContext			executionContext,
		String						forKey
		) {

		// Load state.
		try {
			// The file is read only on the first call and the cached list is reused after that. A
			// missing file gives an empty list rather than an error, and later edits to the file
			// are not seen unless a rollback forces a reload.
			loadState(false);
		} catch(ParserConfigurationException|IOException|SAXException cause) {
			runtimeConfiguration.getTestLogger().log(
				Level.SEVERE,
				"Error reading ResourceStateStore from disk.  File: " + this.stateFile.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(cause),
				cause
				);
			// A read failure returns the same null as an unknown key.
			return null;
		}

		// Traverse state looking for matching state.
		for(IResourceState resourceState: this.resourceStates)
			if(StringSupport.equals(resourceState.getResourceKey(), forKey))
				return resourceState;

		return null;
	}

	/**
	 * Update the state of a resource. If the resource has no state or is not found a new entry is added.
	 * 
	 * @param runtimeConfiguration
	 * @param executionContext
	 * @param forKey
	 * @param contentChecksum
	 * @param modifiedUtc
	 * @param version
	 * @param checkoutState
	 * @return The updated state, or {@code null} if the state could not be read from disk.
	 */
	@Override
	public IResourceState updateResourceState(
		IRuntimeConfiguration		runtimeConfiguration,
		IExecutionContext			executionContext,
		String						forKey,
		String						contentChecksum,
		long						modifiedUtc,
		String						version,
		String						checkoutState
		) {

		// Load state.
		try {
			loadState(false);
		} catch(ParserConfigurationException|IOException|SAXException cause) {
			runtimeConfiguration.getTestLogger().log(
				Level.SEVERE,
				"Error reading ResourceStateStore from disk.  File: " + this.stateFile.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(cause),
				cause
				);
			// On a read failure nothing is changed or saved.
			return null;
		}

		// Get state.
		boolean
			saveRequired = false;
		// This lookup calls loadState again, but the list is cached by now, so the file is not
		// reread.
		IResourceState
			resourceState = getResourceState(
				runtimeConfiguration,
				executionContext,
				forKey
				);

		// State created?
		if(resourceState==null) {
			// Create empty state.
			resourceState = IntegrationModelFactory.makeResourceState();
			resourceState.setResourceKey(forKey);
			// Append entry to list.
			this.resourceStates.add(resourceState);
			// A new entry always needs a save, even if every value below already matches.
			saveRequired = true;
		}

		// Set content checksum.
		if(!StringSupport.equals(resourceState.getContentChecksum(), contentChecksum)) {
			resourceState.setContentChecksum(contentChecksum);
			saveRequired = true;
		}
		// Set modification UTC.
		if(resourceState.getModificationUtc()!=modifiedUtc) {
			resourceState.setModificationUtc(modifiedUtc);
			saveRequired = true;
		}
		
		// Set version.
		if(!StringSupport.equals(resourceState.getVersion(), version)) {
			resourceState.setVersion(version);
			saveRequired = true;				
		}
		
		// Set checked out.
		if(!StringSupport.equals(resourceState.getCheckoutState(), checkoutState)){
			resourceState.setCheckoutState(checkoutState);
			saveRequired = true;		
		}
		
		// If required and not part of a transaction commit now.
		if(saveRequired) {
			// The check uses the same lock as underTransaction. Outside a transaction every
			// changed update rewrites the whole file at once; inside one, the write waits for the
			// commit.
			synchronized(this.transactionSync) {
				if(this.transactionCounter==0) {
					try {
						// If saving fails, the change stays in memory, so the next successful save
						// still writes it.
						saveState();
					} catch(IOException cause) {
						runtimeConfiguration.getTestLogger().log(
							Level.SEVERE,
							"Error saving ResourceStateStore to disk.  File: " + this.stateFile.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(cause),
							cause
							);
					}
				}
			}
		}

		return resourceState;
	}
	
	/**
	 * Loads state from disk.
	 * 
	 * @param force      If true will load fresh state from disk, even if the state has already been loaded.
	 */
	private void loadState(
		boolean		force
		)
		throws ParserConfigurationException, IOException, SAXException {

		// Load new state?
		if(!force && this.resourceStates!=null)
			return;

		// File exists?
		if(!this.stateFile.exists())
			// Create new empty state.
			this.resourceStates = new ArrayList<IResourceState>();
		else
			this.resourceStates =
				IntegrationSupport.loadList(
					this.stateFile,
					"resourceStates"
					);

		return;
	}
	
	/**
	 * Save state to disk.
	 * 
	 * @throws IOException 
	 */
	private void saveState()
		throws IOException {
		
		// Create root object if needed.
		if(this.resourceStates==null)
			this.resourceStates = new ArrayList<IResourceState>();
		
		// Write XML.
		IntegrationSupport.saveList(
			this.stateFile,
			this.resourceStates,
			"resourceStates"
			);
		
		return;
	}

}
