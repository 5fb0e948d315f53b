/*
 * Holds one process-wide list of tagged tasks, shared with the controller and executor, which also
 * lock on it. Adding while the running flag is set asks the executor to start a worker. Polling
 * yields null when the list is empty or paused.
 */
package com.pritavex.sdk.framework;

import java.util.LinkedList;

class NetworkQueue {

	private static final String logTag = "TUNetworkQueue";
	private static volatile boolean queueRunning = true;
	private static final LinkedList<QueueEntry> queue = new LinkedList<QueueEntry>();

	static boolean isQueueRunning() {
		return queueRunning;
	}

	static void setQueueRunning(boolean runQueue) {
		queueRunning = runQueue;
	}

	static LinkedList<QueueEntry> getQueue() {
		return queue;
	}

	static QueueEntry pollFirst() {
		try {
			synchronized (queue) {
				if (queue.isEmpty()) {
					return null;
				}
				// When paused, entries stay put but null is returned, so the worker loop stops.
				if (queueRunning == true) {
					QueueEntry entry = queue.pop();
					return entry;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			Logger.log(LogLevel.WARNING.minCode, logTag,
					"Error retrieve first element from queue:", e);
		}

		return null;
	}

	static void pushFirst(Runnable networkObject, String tag) {
		synchronized (queue) {
			QueueEntry tempObject = new QueueEntry(networkObject, tag);
			// push puts the entry at the head, so it runs before entries added earlier.
			queue.push(tempObject);

			// Pushing an operation to the front of the queue starts
			// the worker right away
			if (queueRunning == true) {
				NetworkQueueExecutor.startWorkerIfNeeded();
			}
		}
	}

	static int getSize() {
		// Read without taking the list lock.
		return queue.size();
	}

	/**
	 * Add an entry to the queue
	 * 
	 * @param networkObject
	 */
	static void addLast(Runnable networkObject, String tag) {
		synchronized (queue) {

			QueueEntry tempObject = new QueueEntry(networkObject, tag);

			queue.add(tempObject);

			if (queueRunning == true) {
				NetworkQueueExecutor.startWorkerIfNeeded();
			}
		}
	}

	/**
	 * Clears the queue
	 */
	protected static void clearQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	static void pauseQueue() {
		queueRunning = false;
	}
	
	/**
	 * Unlike pauseQueue, this also starts a worker at once if entries are waiting.
	 */
	protected static void resumeQueue() {
		queueRunning = true;
		NetworkQueueExecutor.startWorkerIfNeeded();
	}


}
