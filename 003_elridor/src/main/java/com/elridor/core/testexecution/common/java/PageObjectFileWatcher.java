/*
 * Watches a test project's folders on a background thread for changes to compiled page object
 * files and tells registered listeners after a per-file delay. addListener creates one shared
 * instance on first use and starts its thread; removeListener stops that thread and closes the
 * watch service when the last listener leaves. run watches the project folder, its bin folder and
 * every folder under bin/pageobjects, then polls for events: it adds newly created folders, drops
 * keys for vanished paths and sends file events through the delay logic. The delay threads call
 * firePageObjectFileChanged, which copies the listener list under the class lock and reports each
 * refreshed page object with its rounded modification time.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.DateSupport;
import com.elridor.core.support.java.LoggingSupport;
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
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PageObjectFileWatcher implements Runnable
{
	/**
	 * Shared watcher, written under the class lock by addListener, removeListener and the end of
	 * run; run clears it only if it still points to itself, so a newer instance is never wiped by
	 * an old thread.
	 */
	public static PageObjectFileWatcher INSTANCE = null;
	public static String PAGEOBJECTS_SUBPATH = "bin/pageobjects";
	/**
	 * When true, each raw watch event is logged at fine level before it is filtered.
	 */
	public static boolean TRACE_EVENTS = false;
	public static boolean TRACE_BELAY = false;

	private File testProjectFolder;
	private IRuntimeConfiguration runtimeConfiguration;
	private List<IPageObjectFileListener> listeners = new ArrayList<IPageObjectFileListener>();
	/**
	 * Set by removeListener on another thread; the poll loop rechecks it at least every 250 ms,
	 * and it tells run to treat a closed-service exception as a normal shutdown.
	 */
	private volatile boolean stop;
	/**
	 * Assigned only inside run, so removeListener may find it still null if called before the
	 * thread has started.
	 */
	private volatile WatchService watcher;
	/**
	 * Maps a canonical file path to the sequence number of its newest pending notification; also
	 * the lock for belaySeqCounter.
	 */
	private Map<String, Integer> fileBelayMap = new HashMap<String, Integer>();
	/**
	 * The last sequence number handed out. Guarded by fileBelayMap.
	 */
	private int belaySeqCounter = 0;

	public PageObjectFileWatcher(IRuntimeConfiguration runtimeConfiguration, File testProjectFolder)
	{
		this.testProjectFolder = testProjectFolder;
		this.runtimeConfiguration = runtimeConfiguration;
	}

	@Override
	public void run()
	{
		try
		{
			final Path testProjectPath = FileSystems.getDefault().getPath(testProjectFolder.getAbsolutePath());

			final File binFolder = new File(testProjectFolder, "bin");
			final Path binPath = FileSystems.getDefault().getPath(binFolder.getAbsolutePath());

			final File pageobjectsFolder = new File(testProjectFolder, "bin/pageobjects");
			final Path pageobjectsPath = FileSystems.getDefault().getPath(pageobjectsFolder.getAbsolutePath());

			this.watcher = FileSystems.getDefault().newWatchService();

			LoggingSupport.logDetail(this.runtimeConfiguration, "test.def.sf.conn.inProgress.poChangeWatcher", pageobjectsPath);
			Map<WatchKey, Path> keys = new HashMap<WatchKey, Path>();

			// The project and bin folders are watched one level deep only, so that their create
			// events show when bin and bin/pageobjects appear later; the page object tree itself
			// is watched recursively.
			register(this.runtimeConfiguration, this.watcher, testProjectPath, keys);
			if (binFolder.exists())
			{
				register(this.runtimeConfiguration, this.watcher, binPath, keys);
			}
			if (pageobjectsFolder.exists())
			{
				registerAll(this.runtimeConfiguration, this.watcher, pageobjectsPath, keys);
			}
			else
			{
				LoggingSupport.logDetail(this.runtimeConfiguration, "test.def.sf.conn.inProgress.poFolderPath", pageobjectsPath);
			}

			while (!this.stop)
			{
				WatchKey key = null;
				try
				{
					// A timed poll instead of a blocking take, so the stop flag is seen within 250
					// ms.
					key = this.watcher.poll(250, TimeUnit.MILLISECONDS);
					if (key == null)
					{
						continue;
					}

					// Keys no longer in the map, such as ones cancelled by deregister, are
					// skipped; the finally block still resets them.
					if (!keys.containsKey(key))
					{
						continue;
					}

					final Path dir = keys.get(key);
					for (WatchEvent<?> event : key.pollEvents())
					{
						// The event context is a name relative to the watched folder, so it is
						// resolved against the folder recorded for this key.
						final WatchEvent<Path> ev = cast(event);
						final Path name = ev.context();
						final Path child = dir.resolve(name);
						final File file = child.toFile();
						final Path path = child.toAbsolutePath();
						final WatchEvent.Kind<?> kind = event.kind();

						if (TRACE_EVENTS)
						{
							this.runtimeConfiguration.getTestLogger().fine("Got PageObject change."
								+ "  Kind: " + kind.name()
								+ ", path: " + child
							);
						}

						// Deletes end here: if the path was a watched folder its key is cancelled
						// and dropped; a deleted file produces no notification.
						if (!file.exists())
						{
							deregister(this.runtimeConfiguration, this.watcher, keys, path);
							continue;
						}

						// A new folder is watched only if it is bin, pageobjects or inside
						// pageobjects. When bin appears, pageobjects may already exist inside it
						// before bin's key was registered, so it is checked and walked at once.
						if (file.isDirectory() && kind == StandardWatchEventKinds.ENTRY_CREATE)
						{
							if (file.getAbsolutePath().equals(binFolder.getAbsolutePath())
									|| file.getAbsolutePath().equals(pageobjectsFolder.getAbsolutePath())
									|| path.startsWith(pageobjectsPath)
							)
							{
								this.runtimeConfiguration.getTestLogger().info("Watching newly created Page Object sub-folder."
										+ "  Sub-folder: " + file.getAbsolutePath());
								if (file.getAbsolutePath().equals(binFolder.getAbsolutePath()))
								{
									register(this.runtimeConfiguration, this.watcher, path, keys);
									if (pageobjectsFolder.exists())
									{
										registerAll(this.runtimeConfiguration, this.watcher, pageobjectsPath, keys);
									}
								}
								else
								{
									registerAll(this.runtimeConfiguration, this.watcher, path, keys);
								}
							}
						}
						else if (file.isFile()
							&& !file.getName().contains("$")   // Discard any Java inner class definition files.
							&& !file.getName().startsWith(".lock")   // Discard any lock files.
						)
						{
							// Creation waits 2000 ms, other kinds 1000 ms. Example: create at 0 ms
							// and modify at 100 ms; the modify thread fires at 1100 ms and removes
							// the entry, and the create thread at 2000 ms finds none and discards
							// itself, so one notification results.
							if (kind == StandardWatchEventKinds.ENTRY_CREATE)
							{
								firePageObjectChangedWithBelay(file, kind, 2000);
							}
							else
							{
								firePageObjectChangedWithBelay(file, kind, 1000);
							}
						}
					}
				}
				catch (ClosedWatchServiceException e)
				{
					// Closing the watcher from removeListener makes poll throw; with stop set the
					// loop just ends, otherwise the exception leaves run and the outer finally
					// still cleans up.
					if (!this.stop)
					{
						throw e;
					}
				}
				finally
				{
					if (key != null)
					{
						// Resetting re-arms the key so later events are queued; an invalid key,
						// from a deleted or cancelled folder, is removed.
						final boolean valid = key.reset();
						if (!valid)
						{
							keys.remove(key);
						}

						// Exit if all keys are removed.
						if (keys.isEmpty())
						{
							// Leaves the loop once nothing is watched, for example after the
							// project folder itself is deleted.
							break;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			synchronized (PageObjectFileWatcher.class)
			{
				if (INSTANCE == this)
				{
					INSTANCE = null;
				}
			}
			// Runs on every exit path; the watch service may already have been closed by
			// removeListener, and closing it again has no effect.
			if (this.watcher != null)
			{
				try
				{
					this.watcher.close();
				}
				catch (IOException e)
				{
					this.runtimeConfiguration.getTestLogger().severe("Unexpected exception closing Page Object file watcher.  Cause: "
						+ MessageSupport.getExceptionClassesAndMessages(e));
				}
			}
		}
	}

	/**
	 * Debounces notifications per file. Each call records a fresh sequence number for the file and starts a
	 * thread that sleeps delayMs. That thread fires only if no later call has bumped the sequence
	 * since. Example: modify events at 0 ms and 300 ms get sequences 1 and 2. At 1000 ms the first
	 * thread sees 2 and discards itself. At 1300 ms the second sees 2, removes the entry, and
	 * fires once.
	 */
	private void firePageObjectChangedWithBelay(
		final File file,
		final WatchEvent.Kind<?> watchEventKind,
		final long delayMs
	)
	{
		final String filePath;
		try
		{
			// A canonical path is the map key so different spellings of one file share one pending
			// entry.
			filePath = file.getCanonicalPath();
		}
		catch (Exception ex)
		{
			this.runtimeConfiguration.getTestLogger().warning("Failed to get File Path for firePageObjectChangedWithBelay."
				+ ", File: " + file
				+ ", watchEventKind: " + watchEventKind
				+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex)
			);
			return;
		}

		final int thisBelaySeq;
		synchronized (this.fileBelayMap)
		{
			// One counter for all files, so a sequence number is never handed out twice and an old
			// thread cannot match a newer entry.
			thisBelaySeq = ++this.belaySeqCounter;
			this.fileBelayMap.put(filePath, new Integer(thisBelaySeq));
		}

		if (TRACE_BELAY)
		{
			this.runtimeConfiguration.getTestLogger().info("Belaying Page Object change notification."
				+ ", File: " + file
				+ ", watchEventKind: " + watchEventKind
				+ ", delayMs: " + delayMs
				+ ", belaySeq: " + thisBelaySeq
			);
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// An interrupt only ends the wait early; the sequence check below still
					// decides whether to fire.
					Thread.sleep(delayMs);
				}
				catch (InterruptedException ex)
				{
				}

				final int latestBelaySeq;
				synchronized (PageObjectFileWatcher.this.fileBelayMap)
				{
					Integer belaySeqInteger = PageObjectFileWatcher.this.fileBelayMap.get(filePath);
					if (belaySeqInteger == null)
					{
						// No entry means a newer notification for this file already fired and
						// removed it, so -1 forces a discard.
						latestBelaySeq = -1;
					}
					else
					{
						latestBelaySeq = belaySeqInteger.intValue();
					}

					if (latestBelaySeq != thisBelaySeq)
					{
						// Another event occurred for the file while we were waiting for the delay, so don't send this
						// notification.
						if (TRACE_BELAY)
						{
							PageObjectFileWatcher.this.runtimeConfiguration.getTestLogger().info("Discarding Page Object change notification due to subsequent event."
								+ "  File: " + file
								+ ", watchEventKind: " + watchEventKind
								+ ", belaySeq: " + thisBelaySeq
								+ ", latestBelaySeq: " + latestBelaySeq
							);
						}

						return;
					}

					// Removing the entry keeps the map from growing; sequence numbers are never
					// reused.
					PageObjectFileWatcher.this.fileBelayMap.remove(filePath);
				}

				if (TRACE_BELAY)
				{
					PageObjectFileWatcher.this.runtimeConfiguration.getTestLogger().info("Firing Page Object change notification."
						+ ", File: " + file
						+ ", watchEventKind: " + watchEventKind
						+ ", delayMs: " + delayMs
						+ ", belaySeq: " + thisBelaySeq
						+ ", latestBelaySeq: " + latestBelaySeq
					);
				}

				// Listeners run on this short-lived thread, one per event, so calls for different
				// files can overlap.
				PageObjectFileWatcher.this.firePageObjectFileChanged(file);
			}
		};

		new Thread(runnable).start();
	}

	private void deregister(
		IRuntimeConfiguration runtimeConfiguration,
		WatchService watcher,
		Map<WatchKey, Path> keys,
		Path path
	)
	{
		WatchKey existingWatchKey = null;
		// Linear search by folder path; a path that was never watched, such as an ordinary file,
		// leaves the map untouched.
		for (Map.Entry<WatchKey, Path> existingEntry : keys.entrySet())
		{
			if (existingEntry.getValue().equals(path))
			{
				existingWatchKey = existingEntry.getKey();
				break;
			}
		}

		if (existingWatchKey == null)
		{
			return;
		}
		keys.remove(existingWatchKey);
		existingWatchKey.cancel();

		runtimeConfiguration.getTestLogger().info("Removed Page Objected watcher for sub-folder."
			+ "  Sub-folder: " + path);
	}

	private void firePageObjectFileChanged(File file)
	{
		final List<IPageObjectFileListener> currentListeners;
		synchronized (PageObjectFileWatcher.class)
		{
			// Copied under the same class lock that addListener and removeListener hold, so
			// listener changes during the callbacks do not disturb the loop.
			currentListeners = new ArrayList<IPageObjectFileListener>(this.listeners);
		}
		for (IPageObjectFileListener listener : currentListeners)
		{
			try
			{
				// A failure in one listener or in the refresh report is logged and the remaining
				// listeners are still called.
				final String pageObjectId = listener.pageObjectFileChanged(file);

				final long lastModifiedTime = DateSupport.getRoundedOffTime(file.lastModified());

				((TestExecutionContextImpl)this.runtimeConfiguration).pageObjectRefreshed(pageObjectId, lastModifiedTime);
			}
			catch (Exception ex)
			{
				this.runtimeConfiguration.getTestLogger().warning("Failed to refresh Page Object."
					+ "  Page Object: " + file.getAbsolutePath()
					+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex)
				);
			}
		}
	}

	private static void register(
		IRuntimeConfiguration runtimeConfiguration,
		WatchService watcher,
		Path dir,
		Map<WatchKey, Path> keys
	)
		throws IOException
	{
		// An already watched folder is skipped, so walking the same tree again adds no duplicate
		// map entries.
		for (Path existingDir : keys.values())
		{
			if (existingDir.equals(dir))
			{
				return;
			}
		}

		WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
			StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
		keys.put(key, dir);
	}

	private static void registerAll(
		final IRuntimeConfiguration runtimeConfiguration,
		final WatchService watcher,
		final Path start,
		final Map<WatchKey, Path> keys
	)
		throws IOException
	{
		// preVisitDirectory is called for start and each folder below it, so the whole tree is
		// registered.
		Files.walkFileTree(start, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
				throws IOException
			{
				register(runtimeConfiguration, watcher, dir, keys);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> cast(WatchEvent<?> event)
	{
		return (WatchEvent<T>)event;
	}

	public static synchronized void addListener(
		IRuntimeConfiguration runtimeConfiguration,
		File pageObjectBinFolder,
		IPageObjectFileListener listener
	)
	{
		// Only the first call creates and starts a watcher; later calls reuse it and their
		// configuration and folder arguments are ignored.
		if (INSTANCE == null)
		{
			INSTANCE = new PageObjectFileWatcher(runtimeConfiguration, pageObjectBinFolder);

			new Thread(INSTANCE).start();
		}

		// Adding the same listener twice has no effect.
		if (!INSTANCE.listeners.contains(listener))
		{
			INSTANCE.listeners.add(listener);
		}
	}

	public static synchronized void removeListener(IPageObjectFileListener listener)
	{
		if (INSTANCE == null)
		{
			return;
		}

		INSTANCE.listeners.remove(listener);
		if (!INSTANCE.listeners.isEmpty())
		{
			return;
		}

		LoggingSupport.logDetail(INSTANCE.runtimeConfiguration, "test.def.sf.conn.success.stopPOWatcher");

		// stop is set before closing so that run treats the resulting exception as a shutdown.
		INSTANCE.stop = true;
		try
		{
			if (INSTANCE.watcher != null)
			{
				INSTANCE.watcher.close();
			}
		}
		catch (IOException e)
		{
			INSTANCE.runtimeConfiguration.getTestLogger().severe("Unexpected exception closing Page Object file watcher.  Cause: "
				+ MessageSupport.getExceptionClassesAndMessages(e));
		}
		// Cleared here so a later addListener starts a fresh watcher even while the old thread is
		// still finishing.
		INSTANCE = null;
	}
}
