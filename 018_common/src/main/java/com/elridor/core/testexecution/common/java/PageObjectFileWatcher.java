/*
 * Watches a test project's bin/pageobjects tree on a background thread and tells registered
 * listeners when a file in it is created or modified. addListener lazily creates one shared
 * watcher and starts its thread. When the last listener is removed, removeListener sets the stop
 * flag and closes the WatchService, which ends the poll loop in run. The loop watches the project
 * root and bin without their subfolders, so that a later creation of bin or pageobjects is seen,
 * and watches pageobjects recursively. File events are debounced per canonical path, and each
 * surviving event calls every listener and reports the returned id with the file's modification
 * time.
 */
package com.elridor.core.testexecution.common.java;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.java.IPageObjectFileListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PageObjectFileWatcher implements Runnable {
	/**
	 * The single running watcher, or null when none runs; it is read and written only under the
	 * class lock, which the static synchronized methods also take.
	 */
	public static PageObjectFileWatcher INSTANCE = null;
	public static String PAGEOBJECTS_SUBPATH = "bin/pageobjects";
	public static boolean TRACE_EVENTS = false;
	public static boolean TRACE_BELAY = false;
	private File testProjectFolder;
	private IRuntimeConfiguration runtimeConfiguration;
	private List<IPageObjectFileListener> listeners = new ArrayList<IPageObjectFileListener>();
	/**
	 * Written by removeListener on the caller's thread and read by the watcher thread, hence
	 * volatile.
	 */
	private volatile boolean stop;
	/**
	 * Created inside run on the watcher thread but closed from removeListener on another thread;
	 * it stays null until run has created it.
	 */
	private volatile WatchService watcher;

	/**
	 * Maps a file's canonical path to the sequence number of the latest event queued for it; a
	 * delayed notification fires only if its number is still the one stored here.
	 */
	private Map<String, Integer> fileBelayMap = new HashMap<String, Integer>();
	/** The last sequence number handed out, never reused. Guarded by fileBelayMap. */
	private int belaySeqCounter = 0;

	/**
	 * The folder is treated as the project root, and bin/pageobjects is resolved beneath it.
	 */
	public PageObjectFileWatcher(IRuntimeConfiguration runtimeConfiguration, File testProjectFolder) {
		super();
		this.testProjectFolder = testProjectFolder;
		this.runtimeConfiguration = runtimeConfiguration;
	}

	public void run() {
		try {
			Path testProjectPath =
				FileSystems.getDefault().getPath(this.testProjectFolder.getAbsolutePath());
			File binFolder = new File(this.testProjectFolder, "bin");
			Path binPath =
				FileSystems.getDefault().getPath(binFolder.getAbsolutePath());
			
			File pageobjectsFolder = new File(this.testProjectFolder, "bin/pageobjects");
			Path pageobjectsPath =
				FileSystems.getDefault().getPath(pageobjectsFolder.getAbsolutePath());
			
			watcher = FileSystems.getDefault().newWatchService();

			this.runtimeConfiguration.getTestLogger().info(
				"Starting Page Object change watcher." +
				"  Page Object bin folder: " + pageobjectsPath);
			// Maps each watch key to the directory it watches, because event contexts are only
			// names relative to that directory; only the watcher thread touches it.
			Map<WatchKey, Path> keys = new HashMap<WatchKey, Path>();
			// Root and bin are registered without subfolders, only so that a later creation of bin
			// or pageobjects raises an event.
			register(this.runtimeConfiguration, watcher, testProjectPath, keys);
			if (binFolder.exists())
				register(this.runtimeConfiguration, watcher, binPath, keys);

			if (pageobjectsFolder.exists())
				registerAll(this.runtimeConfiguration, watcher, pageobjectsPath, keys);
			else
				this.runtimeConfiguration.getTestLogger().info(
					"Not watching Page Object folder because it doesn't yet exist." +
					"  Page Object bin folder: " + pageobjectsPath);
	        // process events
	        for (;;) {
	        	// Because poll times out after 250 ms, a stop is noticed within about that long
	        	// even when no events arrive.
	        	if (this.stop)
	        		break;	// Stop has been called on the watcher, e.g. because last listener removed
	        	
		        WatchKey key = null;
		        try {
					// wait for key to be signalled
		        		key = watcher.poll(250, TimeUnit.MILLISECONDS);
		        		if (key == null)
		        			continue;
		        } catch (ClosedWatchServiceException x) {
		        		if (this.stop)
		        			break;	// Stop has been called on the watcher, e.g. because last listener removed
		        		throw x;	// Unexpected closure of watcher, re-throw to exception handler
		        }

		        try {
					// A key whose directory was deregistered is skipped here, but the finally
					// block still resets it.
					if (!keys.containsKey(key))
					    continue;
				
					Path dir = keys.get(key);
					for (WatchEvent<?> event: key.pollEvents()) {
					    WatchEvent<Path> ev = cast(event);
				
					    Path name = ev.context();
					    Path child = dir.resolve(name);
					    File file = child.toFile();
					    Path path = child.toAbsolutePath();

					    WatchEvent.Kind<?> kind = event.kind();
					    if (TRACE_EVENTS) {
							this.runtimeConfiguration.getTestLogger().fine(
								"Got PageObject change." +
								"  Kind: " + kind.name() +
								", path: " + child);
					    }
				
					    // For a deleted entry only its path is known; if that path was a watched
					    // directory its key is cancelled, otherwise deregister does nothing.
					    if (!file.exists()) {
					    		deregister(runtimeConfiguration, watcher, keys, path);
					    		continue;
					    }
					    // A new directory is watched only if it is bin, pageobjects or lies
					    // beneath pageobjects; events for any other new directory are dropped.
					    if (file.isDirectory() && kind == ENTRY_CREATE) {
					    		if (file.getAbsolutePath().equals(binFolder.getAbsolutePath()) ||
					    			file.getAbsolutePath().equals(pageobjectsFolder.getAbsolutePath()) ||
					    			path.startsWith(pageobjectsPath)) {
					    			this.runtimeConfiguration.getTestLogger().info(
										"Watching newly created Page Object sub-folder." +
										"  Sub-folder: " + file.getAbsolutePath());
					    			// bin itself is watched without its subfolders, as at start.
					    			if (file.getAbsolutePath().equals(binFolder.getAbsolutePath())) {
					    				register(this.runtimeConfiguration, watcher, path, keys);
					    				if (pageobjectsFolder.exists())
					    					registerAll(this.runtimeConfiguration, watcher, pageobjectsPath, keys);
					    			} else
					    				registerAll(this.runtimeConfiguration, watcher, path, keys);
					    		} else {
					    			continue;
					    		}
					    }
					    // Directories fall through to here but fail isFile, so only regular files
					    // notify; names containing "$" or starting with ".lock" are ignored.
					    if (file.isFile() &&
					    	!file.getName().contains("$") &&
					    	!file.getName().startsWith(".lock")) {
					    		// New files wait 2000 ms and changes wait 1000 ms, so that a burst
					    		// of events for one file collapses into a single notification.
					    		if (kind == ENTRY_CREATE) 
					    			firePageObjectChangedWithBelay(file, kind, 2000);
					    		else
					    			firePageObjectChangedWithBelay(file, kind, 1000);					    			
					    }
					}	
		        } catch (ClosedWatchServiceException x) {
		        		if (this.stop)
		        			break;	// Stop has been called on the watcher, e.g. because last listener removed
		        		throw x;	// Unexpected closure of watcher, re-throw to exception handler
		        } finally {
					// reset key and remove from set if directory no longer accessible
					boolean valid = key.reset();
					if (!valid) {
					    keys.remove(key);
					}
				    
					// no directories left to watch
					if (keys.isEmpty()) {
						// With no keys left no event can ever arrive, so the thread ends.
						break;
					}
		        }
	        }		
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			// A watcher that ends on its own is cleared, so the next addListener starts a fresh one.
			synchronized (PageObjectFileWatcher.class) {
				// Cleared only if still this instance, since removeListener may already have set
				// it to null and a newer watcher may have started.
				if (INSTANCE == this)
					INSTANCE = null;
			}
			if (watcher != null) {
				try {
					watcher.close();
				} catch (IOException e) {
					this.runtimeConfiguration.getTestLogger().severe(
						"Unexpected exception closing Page Object file watcher." +
						"  Cause: " + MessageSupport.getExceptionClassesAndMessages(e));
				}
			}
		}
	}
	
	/**
	 * Each call takes a fresh sequence number for the file and starts a thread that sleeps
	 * delayMs, then fires only if no later call replaced that number. For example, a modify with
	 * seq 5 at 0 ms and another with seq 6 at 300 ms: the first thread wakes at 1000 ms, sees 6,
	 * and discards; the second wakes at 1300 ms, sees 6, removes the entry and fires.
	 */
	private void firePageObjectChangedWithBelay(final File file, final WatchEvent.Kind<?> watchEventKind, final long delayMs) {
		final String filePath;
		try {
			// The canonical path is the map key, so different spellings of one file share a single
			// debounce entry.
			filePath = file.getCanonicalPath();
		} 
		catch (Exception ex) {
			this.runtimeConfiguration.getTestLogger().warning(
				"Failed to get File Path for firePageObjectChangedWithBelay." +
				", File: " + file +
				", watchEventKind: " + watchEventKind +
				", cause: " +MessageSupport.getExceptionClassesAndMessages(ex));
			return;
		}
		final int thisBelaySeq;
		
		synchronized (this.fileBelayMap) {
			thisBelaySeq = ++this.belaySeqCounter;
			this.fileBelayMap.put(filePath, new Integer(thisBelaySeq));
		}
		if (TRACE_BELAY) {
			this.runtimeConfiguration.getTestLogger().info(
				"Belaying Page Object change notification." +
				", File: " + file +
				", watchEventKind: " + watchEventKind +
				", delayMs: " + delayMs +
				", belaySeq: " + thisBelaySeq);
		}
		Runnable runnable = new Runnable() {
			public void run() {
				// give subsequent events for the same file time to arrive
				try { Thread.sleep(delayMs); } catch (InterruptedException ix) { }
				final int latestBelaySeq;
				
				synchronized (PageObjectFileWatcher.this.fileBelayMap) {
					Integer belaySeqInteger = PageObjectFileWatcher.this.fileBelayMap.get(filePath);
					// A missing entry gives -1, which never equals a handed-out number because the
					// counter starts at 1.
					latestBelaySeq = (belaySeqInteger == null ? -1 : belaySeqInteger.intValue());
					if (latestBelaySeq != thisBelaySeq) {
						// A subsequent event for this file was queued
						if (TRACE_BELAY) {
							PageObjectFileWatcher.this.runtimeConfiguration.getTestLogger().info(
								"Discarding Page Object change notification due to subsequent event." +
								"  File: " + file +
								", watchEventKind: " + watchEventKind +
								", belaySeq: " + thisBelaySeq +
								", latestBelaySeq: " + latestBelaySeq
								);
						}
						return;
					}
					// Removing the entry keeps the map small; sequence numbers are never reused.
					PageObjectFileWatcher.this.fileBelayMap.remove(filePath);
				}
				if (TRACE_BELAY) {
					PageObjectFileWatcher.this.runtimeConfiguration.getTestLogger().info(
						"Firing Page Object change notification." +
						", File: " + file +
						", watchEventKind: " + watchEventKind +
						", delayMs: " + delayMs +
						", belaySeq: " + thisBelaySeq +
						", latestBelaySeq: " + latestBelaySeq);
				}
				firePageObjectFileChanged(file);
			}
		};
		new Thread(runnable).start();
	}

	private void deregister(IRuntimeConfiguration runtimeConfiguration,
			WatchService watcher,
			Map<WatchKey, Path> keys,
			Path path) {
		WatchKey existingWatchKey = null;
		// Linear scan by directory path, since the map is keyed by watch key.
		for (Map.Entry<WatchKey, Path> existingEntry : keys.entrySet()) {
			if (existingEntry.getValue().equals(path)) {
				existingWatchKey = existingEntry.getKey();
				break;
			}
		}
		if (existingWatchKey == null)
			return;	// Nothing to do
		keys.remove(existingWatchKey);
		existingWatchKey.cancel();

		runtimeConfiguration.getTestLogger().info(
			"Removed Page Objected watcher for sub-folder." +
			"  Sub-folder: " + path);
	}

	private void firePageObjectFileChanged(File file) {
		final List<IPageObjectFileListener> currentListeners;
		synchronized (PageObjectFileWatcher.class) {
			// The list is copied under the same class lock that addListener and removeListener
			// use, so listeners can change while notifications run.
			currentListeners = new ArrayList<IPageObjectFileListener>(this.listeners);
		}
		for (IPageObjectFileListener listener : currentListeners) {
			try {
				String pageObjectId = listener.pageObjectFileChanged(file);
				((TestExecutionContextImpl)this.runtimeConfiguration).pageObjectRefreshed(pageObjectId, file.lastModified());
			}
			catch (Exception ex) {
				// A failure in one listener is logged and the remaining listeners are still
				// called.
				this.runtimeConfiguration.getTestLogger().warning(
					"Failed to refresh Page Object." +
					"  Page Object: " + file.getAbsolutePath() +
					", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
			}
		}
	}

	/**
	 * Registering the same directory twice is skipped by comparing paths, so the map holds at most
	 * one key per directory.
	 */
	private static void register(IRuntimeConfiguration runtimeConfiguration, WatchService watcher, Path dir, final Map<WatchKey, Path> keys) throws IOException {
		// Already watched?
		for (Path existingDir : keys.values()) {
			if (existingDir.equals(dir))
				return; // Already watching this dir
		}

		WatchKey key = dir.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
		keys.put(key, dir);
	}

	/**
	 * Registers the start directory and every directory below it, each through register, so ones
	 * already watched are not added again.
	 */
	private static void registerAll(final IRuntimeConfiguration runtimeConfiguration, final WatchService watcher, Path start, final Map<WatchKey, Path> keys) throws IOException {
		Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
		    @Override
		    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				register(runtimeConfiguration, watcher, dir, keys);
		        return FileVisitResult.CONTINUE;
		    }
		});
	}

	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> cast(WatchEvent<?> event) {
	    // The cast is unchecked; the contexts of events from directory registrations are Path
	    // values.
	    return (WatchEvent<T>)event;
	}

	public static synchronized void addListener(
		IRuntimeConfiguration runtimeConfiguration, 
		File pageObjectBinFolder,
		IPageObjectFileListener listener) {
		// The first listener starts the one watcher thread; later calls reuse it, and their
		// configuration and folder arguments are ignored.
		if (INSTANCE == null) {
			INSTANCE = new PageObjectFileWatcher(runtimeConfiguration, pageObjectBinFolder);
			new Thread(INSTANCE).start();
		}
	
		// A listener equal to one already present is not added twice.
		if (!INSTANCE.listeners.contains(listener))
			INSTANCE.listeners.add(listener);
	}

	public static synchronized void removeListener(IPageObjectFileListener listener) {
		if (INSTANCE == null)
			return;	// Already stopped
	
		INSTANCE.listeners.remove(listener);
		if (!INSTANCE.listeners.isEmpty())
			return;	// More listeners still outstanding
	
		INSTANCE.runtimeConfiguration.getTestLogger().info(
			"Stopping Page Object change watcher.");
		// Closing the watch service makes a blocked poll throw ClosedWatchServiceException, which
		// the loop treats as a normal stop because this flag is set first.
		INSTANCE.stop = true;
		try {
			if (INSTANCE.watcher != null)
				INSTANCE.watcher.close();
		} catch (IOException e) {
			INSTANCE.runtimeConfiguration.getTestLogger().severe(
				"Unexpected exception closing Page Object file watcher." +
				"  Cause: " + MessageSupport.getExceptionClassesAndMessages(e));
		}
		// Cleared at once, so the next addListener starts a new watcher even while the old thread
		// is still finishing.
		INSTANCE = null;
	}
}
