package com.pritavex.sdk.framework;

import java.util.LinkedList;

/**
 * This class implements a queue to control our network operations to avoid
 * running two competitive network processes such as two downloads at the same
 * time.
 */
class NetworkQueueController {
	private static final String logTag = "TUNetworkQueue_Controller";

	protected static final String SERVER_RESPONSE_TEST_TAG = "SERVER_RESPONSE_TEST";
	protected static final String THROUGHPUT_TEST_TAG = "THROUGHPUT_TEST";
	protected static final String EXPORT_DATABASE_DATA_TAG = "EXPORT_DATABASE_DATA";
	protected static final String ARCHIVE_DATABASE_DATA_TAG = "ARCHIVE_DATABASE_DATA";
	protected static final String EXPORT_LOGS_SDK_TAG = "EXPORT_LOGS_SDK";
	protected static final String EXPORT_LOGS_APP_TAG = "EXPORT_LOGS_APP";
	protected static final String CONNECTION_REPORTING_WIFI_TAG = "CONNECTION_REPORTING_WIFI";
	protected static final String CONNECTION_REPORTING_MOBILE_TAG = "CONNECTION_REPORTING_MOBILE";
	protected static final String DOWNLOAD_NEW_DSC_TAG = "DOWNLOAD_NEW_DSC";

	// Counts consecutive rejects; too many of them reset the queue
	private static int maxRetries = 5;
	private static int consecutiveRejects = 0;

	/**
	 * Enqueues an operation if it is not a duplicate
	 * 
	 * @param networkObject
	 */
	protected static void enqueueIfNotDuplicate(Runnable networkObject, String tag) {

		// Locking the queue's own list makes the duplicate check and the add one step. Monitors
		// are reentrant, so addLast locking it again is fine.
		synchronized (getQueue()) {
			boolean willEnqueue = shouldEnqueue(tag);

			if (willEnqueue) {
				NetworkQueue.addLast(networkObject, tag);
			}
		}
	}

	/**
	 * Removes any previous instances of the operation from the
	 * queue and adds it to the front of the queue and starts it unless it is
	 * currently being executed.
	 * 
	 * @param operation
	 */
	protected static boolean submitOperation(Runnable operation, String tag) {
		// A running tag is refused; otherwise older queued copies are removed and the new one goes
		// to the head.
		synchronized (getQueue()) {
			if (isRunning(tag)) {
				return false;
			}

			removeFromQueue(tag);
			NetworkQueue.pushFirst(operation, tag);
		}
		return true;
	}

	protected static boolean isExportDatabasePending() {
		synchronized (getQueue()) {
			// True when the export is running now or still waiting in the queue.
			return (isRunning(NetworkQueueController.EXPORT_DATABASE_DATA_TAG) || isQueued(NetworkQueueController.EXPORT_DATABASE_DATA_TAG));
		}
	}

	/**
	 * Whether to enqueue the given operation. If it is currently being
	 * executed or already queued, it should not be enqueued.
	 */
	private static boolean shouldEnqueue(final String tag) {

		// After 5 rejects in a row, the tag is treated as stuck: the marker and queue are cleared.
		// This call then passes both checks below and is enqueued, resetting the count.
		if (consecutiveRejects >= maxRetries) {
			NetworkQueueExecutor.setCurrentOperation(null);
			clearQueue();
		}

		if (isRunning(tag)) {

			// Duplicates, running or queued, both count toward the reject limit.
			consecutiveRejects++;
			return false;
		}

		if (isQueued(tag)) {
			consecutiveRejects++;
			return false;
		}

		consecutiveRejects = 0;
		return true;
	}

	/**
	 * Whether the operation with the given tag is currently being executed.
	 */
	private static boolean isRunning(final String tag) {

		final String currentProcess = NetworkQueueExecutor
				.getCurrentOperation();

		// tag must be non-null, since tag.equals is called on it.
		return (currentProcess != null) && tag.equals(currentProcess);
	}

	/**
	 * Whether an operation with the given tag is currently in the queue.
	 */
	private static boolean isQueued(final String tag) {
		boolean isObjectInQueue = false;
		final LinkedList<QueueEntry> queue = getQueue();

		for (int i = 0; i < queue.size(); i++) {
			if (tag.equals(queue.get(i).getTag())) {
				isObjectInQueue = true;
			}
		}

		return isObjectInQueue;
	}

	/**
	 * Returns the first element in the queue and removes it
	 */
	static QueueEntry pollNext() {
		return NetworkQueue.pollFirst();
	}

	/**
	 * Returns the current queue size
	 */
	static int getQueueSize() {
		return NetworkQueue.getSize();
	}

	/**
	 * Clears the queue
	 */
	public static void clearQueue() {
		synchronized (getQueue()) {
			NetworkQueue.clearQueue();
		}
	}
	
	/**
	 * Removes an operation from the queue
	 * 
	 * @param tag
	 */
	protected static void removeFromQueue(String tag) {
		synchronized (getQueue()) {

			try {

				// Null entries are dropped along with matching ones.
				for (int i = 0; i < getQueueSize(); i++) {
					if (getQueue().size() == 0) {
						return;
					}

					QueueEntry item = getQueue().get(i);
					
					if (item != null) {
						if (tag.equals(item.getTag())) {
							getQueue().remove(i--);
						}
					}
					else {
						getQueue().remove(i--);
					}
				}

				// Forgets the running marker for this tag, so isRunning stops reporting it.
				if (isRunning(tag)) {
					NetworkQueueExecutor.setCurrentOperation(null);
				}
			} catch (Exception e) {
				// Errors are only logged; the caller still goes on.
				Logger.log(LogLevel.WARNING.maxCode, logTag, "Error while removing Object from Q: size:" + getQueue().size() + " tag:" + tag, e);
			}
		}
	}


	static LinkedList<QueueEntry> getQueue() {
		return NetworkQueue.getQueue();
	}

	/**
	 * Pauses the queue
	 */
	protected static void pauseQueue() {
		NetworkQueue.pauseQueue();
	}
	
	
	protected static void resumeQueue() {
		NetworkQueue.resumeQueue();
	}

}
