package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.ISnapshotValueStore;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IXmlSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.XmlSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.DateUtils;
import org.w3c.dom.Document;

/**
 * I implement a store for temporary storage of a set of values.
 * The store is used to maintain a snapshot of value state for use at a later point in the execution.
 * The store is segmented by update sequence; segments are written to disk and released from memory by a
 * housekeeping thread.
 */
public class SnapshotValueStoreImpl implements ISnapshotValueStore {	

	/**
	 * Values whose update sequence falls in the same block of 16 share one segment and one file;
	 * for example, sequence 37 gives index 37 / 16 = 2, which covers sequences 32 to 47.
	 */
	public static final int SEGMENT_SIZE = 16;
	/**
	 * Housekeeping checks every 10 seconds. A segment can stay dirty or loaded for up to about one
	 * interval longer than the write or unread delay.
	 */
	public static final long HOUSEKEEPING_INTERVAL = 10 * DateUtils.MILLIS_PER_SECOND;
	public static final long HOUSEKEEPING_WRITE_DELAY = 10 * DateUtils.MILLIS_PER_SECOND;
	public static final long HOUSEKEEPING_UNREAD_DELAY = 10 * DateUtils.MILLIS_PER_SECOND;
	
	/**
	 * I implement a store bucket in which values are placed as they are updated.
	 * Buckets are written to disk only when needed.
	 * Buckets are removed from memory if they have been written to disk and are not access in a timely manner
	 */
	static class SnapshotValueStoreSegment {
		//
		/// Constants
		//		
		enum ReadState {New, Unread, Reading, Read}
		enum WriteState {Unwritten, Writing, Written}
		
		//
		/// Fields
		//
		/// @group Primary
		private Long segmentIndex;
		/**
		 * The file name is the segment index in hex inside the artifacts folder, so index 26 gives
		 * "ValueSnapshot-1a".
		 */
		private File file;
		private INamedValueListValue store;
		private boolean dirty; /**< Set if values are added/updated in Store since last write. */
		private long lastUpdatedUtc; /**< Set when store is updated. */
		private long lastReadUtc; /**< Set when store is accessed, is recent access of either write or read. */
		
		/// @group Support
		private ReadState readState = ReadState.New;
		private Object readSync = new Object();
		private WriteState writeState = WriteState.Unwritten;
		/**
		 * writeSync is also the monitor that restore waits on while a write is in progress; write
		 * notifies it when done.
		 */
		private Object writeSync = new Object();
		
		//
		/// Accessors
		//
		/**
		 * Flush in memory information to minimise memory usage.
		 * May lead to re-read later
		 * Can only unread once written (no dirty store)
		 */
		public void unread() {
			// Callers must hold writeSync and have checked that the segment is not dirty. Dropping
			// a dirty store would lose values never written to the file.
			synchronized (this.readSync) {
				assert this.readState == ReadState.Read; // Should only call if valid to unread
				this.lastReadUtc = 0;
				this.readState = ReadState.Unread;
				this.store = null;
			}
		}
		
		//
		/// Construction
		//
		
		/**
		 * Create and empty instance, without file reference
		 */
		public SnapshotValueStoreSegment() {
			// Nothing needed
		}
		
		/**
		 * Initialise new segment
		 * @param artifactsFolder
		 * @param segmentIndex_
		 */
		public SnapshotValueStoreSegment(String artifactsFolder, Long segmentIndex_) {
			this.segmentIndex = segmentIndex_;
			this.file = new File(artifactsFolder, "ValueSnapshot-" + Long.toHexString(this.segmentIndex));
		}
		
		//
		/// Public Methods
		//
		
		/**
		 * Store value in segment
		 * @param value
		 * @param valueManager
		 */
		public String storeValue(IValue value, IValueManager valueManager) {
			/**
			 * Read store, unless already cached; need to ensure that value is getting values written after previous access in segment
			 */
			synchronized (this.writeSync) { // Note: order of locks, to avoid dead-lock
				// A new segment has no file yet, so it starts from an empty list instead of
				// reading from disk.
				if (this.readState == ReadState.New) {
					this.store =  ValueFactory.makeNamedValueListValue();
					this.readState = ReadState.Read;
				} else {
					restore();
				}
				if (this.store == null) {
					return null;
				}
				
				/**
				 * Generate token for value
				 */
				int valueUpdateSeq = value.getEffectiveUpdateSeq();
				SnapshotValueTokenImpl token = new SnapshotValueTokenImpl(value.getValueId(), valueUpdateSeq);
				String tokenString = token.toPortableString();
				if (this.store.containsKey(tokenString)) {
					return tokenString;
				}
				
				/**
				 * Store clone of value
				 */
				this.store.put(tokenString, TestExecutionSupport.clone(value, null));
				// A dirty segment gets written by housekeeping, and it cannot be unread until that
				// write clears the flag.
				this.dirty = true;
				this.lastUpdatedUtc = System.currentTimeMillis();
				// An update counts as an access, so a freshly updated segment is not released on
				// the next pass.
				this.lastReadUtc = this.lastUpdatedUtc;
				
				return tokenString;
			}		
		}
		
		/**
		 * Retrieve value from segment
		 */
		public IValue retrieveValue(String tokenString) {
			synchronized (this.writeSync) { // Note: order of locks, to avoid dead-lock
				restore();
				// Each retrieval pushes back the unread delay for this segment.
				this.lastReadUtc = System.currentTimeMillis();
				
				INamedValue nv = this.store == null ? null : this.store.getNamedValue(tokenString);
				// Returns null when the token is not held in this segment.
				return nv == null
					? null
					: nv.getValue();	
			}
			
		}
		
		/**
		 * Ensure that store has been restored
		 */
		private void restore() {
			/**
			 * Wait for any in-progress file access to complete
			 */
			synchronized (this.writeSync) { // Ensure that reading of store cannot commence until after pending write
				if (this.writeState == WriteState.Writing) {
					try {
						// wait releases writeSync so the writer can finish and notify; only one
						// wait is made.
						this.writeSync.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				synchronized (this.readSync) {
					/**
					 * Read in cache store, if unread (this includes after housekeeping)
					 */
					if (this.readState == ReadState.Reading) {
						try {
							this.readSync.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else if (this.readState == ReadState.Unread) {
						// Reloads the store from the segment file after housekeeping has released
						// it.
						read();
					}
					
					assert (this.readState == ReadState.Read) || (this.readState == ReadState.New) || (this.readState == ReadState.Unread);
				}
			}
		}
		
		//
		/// Private Methods
		//
		
		/**
		 * Read store from disk, using synch to indicate progress
		 */
		private void read() {
			synchronized (this.readSync) {
				assert this.readState == ReadState.Unread; // Should only read when unread
				this.readState = ReadState.Reading;
				
				try {
					String xmlString = FileSupport.readFileAsString(this.file.getAbsolutePath(), null);
					this.store = fromXmlString(xmlString);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The state ends as Read, or stays Unread when the file cannot be read so that a
				// later access reads it again; waiters are always woken.
				this.readState = this.store == null ? ReadState.Unread : ReadState.Read;
				this.readSync.notifyAll();
			}
		}
		
		/**
		 * Write store to disk, using synch to indicate progress
		 */
		private void write() {
			synchronized (this.writeSync) {
				assert this.writeState == WriteState.Unwritten; // If encounter, consider if need to wait on writeSync as occurring during housekeeping
				assert this.dirty; // Should only write when dirty
				this.writeState = WriteState.Writing;
				
				IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(this.store, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
				try {
					serializer.toFile(this.file);
					this.dirty = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				this.writeState = WriteState.Written;
				this.writeSync.notifyAll();
			}
		}
		
		/**
		 * Rehydrate portable value
		 * @param xml Input XML in which Portable is represented
		 * @return Hydrate value, if it can be read
		 */
		public static <T extends IPortable> T fromXmlString(String xml) {
			try {
				Document doc = XmlSupport.fromString(xml);
				IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(doc, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
				// The list is taken from the "namedValues" portable. Null is returned if the XML
				// cannot be parsed or deserialised.
				T result = serializer.getPortable("namedValues");
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	};
	
	//
	/// Fields
	//
	private Map<Long, SnapshotValueStoreSegment> segments = new ConcurrentHashMap<Long, SnapshotValueStoreSegment>();
	private String artifactsFolder;
	private Thread houseKeeperThread;
	private boolean stop;
	
	//
	/// Construction
	//
	public SnapshotValueStoreImpl(String artifactsFolder, int runId) {
		this.artifactsFolder = artifactsFolder;
		
		/**
		 * Start housekeeping thread
		 */
		Runnable houseKeeper = new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(HOUSEKEEPING_INTERVAL);
					} catch (InterruptedException e) {
						// Ignore;
					}
					
					// Stop is checked after each sleep; dispose interrupts the sleep so the loop
					// ends without waiting a full interval.
					if (SnapshotValueStoreImpl.this.stop) break;
					
					long utc = System.currentTimeMillis();
					// Iterates a copy of the current segments; segments added during a pass are
					// seen on the next one.
					List<SnapshotValueStoreSegment> segmentList = new ArrayList<SnapshotValueStoreSegment>(SnapshotValueStoreImpl.this.segments.values());
					for (int i=0; i<segmentList.size(); i++) {
						SnapshotValueStoreSegment segment = segmentList.get(i);
						
						/**
						 * Write to disk if modified
						 */
						synchronized (segment.writeSync) {
							if (segment.dirty && (utc - segment.lastUpdatedUtc) > HOUSEKEEPING_WRITE_DELAY) {
								segment.write();
							}
							
							/**
							 * Unread if not recently used
							 */
							synchronized (segment.readSync) {
								// This runs after the write step, so a segment written in this
								// pass can also be released in it if its last access is old
								// enough.
								if (!segment.dirty && segment.readState == SnapshotValueStoreSegment.ReadState.Read && (utc - segment.lastReadUtc) > HOUSEKEEPING_UNREAD_DELAY) {
									segment.unread();
								}
							}
						}
					}
				}
			}
		};
		this.houseKeeperThread = new Thread(houseKeeper);
		this.houseKeeperThread.setName("Snapshot housekeeper " + runId);
		this.houseKeeperThread.start();	
	}
	
	/**
	 * Shutdown background thread.
	 */
	public void dispose() {
		this.stop = true;
		if (this.houseKeeperThread != null) {
			this.houseKeeperThread.interrupt();
		}
	}
	//
	/// ISnapshotValueStore Implementation
	//
	@Override
	public String storeValue(IValue value, IValueManager valueManager) {
		// A null value or a value id of -1 gets no token; null is returned instead.
		if (value == null || value.getValueId() == -1) return null;
		// The segment is chosen by update sequence, so values updated close together share a file.
		long segmentIndex = value.getEffectiveUpdateSeq() / SEGMENT_SIZE;
		SnapshotValueStoreSegment segment = this.segments.get(segmentIndex);
		if (segment == null) {
			segment = new SnapshotValueStoreSegment(this.artifactsFolder, segmentIndex);			
			SnapshotValueStoreSegment existing = this.segments.putIfAbsent(segmentIndex, segment);
			if (existing != null) {
				segment = existing;
			}
		}
		
		return segment.storeValue(value, valueManager);
	}

	@Override
	public IValue retrieveValue(String tokenString) {
		if (tokenString == null) return null;
		
		SnapshotValueTokenImpl tokenImpl = new SnapshotValueTokenImpl(tokenString);
		// A token without a sequence parses to -1, and -1 / 16 truncates to segment 0.
		long segmentIndex = tokenImpl.updateSeq / SEGMENT_SIZE;
		SnapshotValueStoreSegment segment = this.segments.get(segmentIndex);
		// Null when no value has been stored in this token's segment.
		if (segment == null) return null;
		
		return segment.retrieveValue(tokenString);
	}

	static class SnapshotValueTokenImpl implements ISnapshotValueToken {
		// Identity elements of value

		private Long valueId;
		private int updateSeq;
		/**
		 * Construct value token
		 * @param valueId
		 */
		public SnapshotValueTokenImpl(Long valueId, int updateSeq) {
			this.valueId = valueId;
			this.updateSeq = updateSeq;
		}
	
		/**
		 * Construct value token from a string representation
		 * @param tokenString
		 */
		public SnapshotValueTokenImpl(String tokenString) {
			fromPortableString(tokenString);
		}
		/**
		 * Equality and hash use both the value id and the update sequence.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + this.updateSeq;
			result = prime * result + ((this.valueId == null) ? 0 : this.valueId.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SnapshotValueTokenImpl other = (SnapshotValueTokenImpl) obj;
			if (this.updateSeq != other.updateSeq)
				return false;
			if (this.valueId == null) {
				if (other.valueId != null)
					return false;
			} else if (!this.valueId.equals(other.valueId))
				return false;
			return true;
		}
		@Override
		public String toPortableString() {
			// The sequence is appended only when positive: id 42 at sequence 7 gives "42:7", and
			// at sequence 0 gives "42".
			return this.valueId  + (this.updateSeq > 0 ? ":" + this.updateSeq : "");
		}
		@Override
		public void fromPortableString(String string) {
			/**
			 * Seek colon-separated update-seq number for use as sequencing
			 */
			int colonPos = string.indexOf(':');
			if (colonPos >= 0) {
				this.valueId = Long.parseLong(string.substring(0, colonPos));
				this.updateSeq = Integer.parseInt(string.substring(colonPos + 1));
			} else {
				this.valueId = Long.parseLong(string);
				// A token with no colon has no sequence and reads back as -1.
				this.updateSeq = -1;
			}		
		}
	}
}
