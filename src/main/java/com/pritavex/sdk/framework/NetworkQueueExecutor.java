package com.pritavex.sdk.framework;

/**
 * Runs queued operations on one worker thread at a time. A non-null currentOperation marks a
 * worker as active.
 */
class NetworkQueueExecutor {
	private static final String logTag = "TUNetworkQueueExecutor";

	// The maximum queue size before it's completely reset
	private static int maxQueueBeforeReset = 6;

	private static String currentOperation = null;

	/**
	 * Check if worker/thread is running and starts it
	 */
	static synchronized void startWorkerIfNeeded() {

		// An empty queue clears the marker so the next enqueue can start a worker.
		int queueSize = NetworkQueueController.getQueueSize();

		if (queueSize == 0) {

			currentOperation = null;
			return;
		}

		if (currentOperation == null) {

			// The placeholder is set before the thread starts so a second call can't launch
			// another thread; the worker replaces it with the real tag.
			currentOperation = "temp";


			Thread thread = new Thread(workerRunnable);
			thread.setName("TUNet-t-" + 0);
			thread.start();
		}
	}


	static String getCurrentOperation() {
		return currentOperation;
	}
	
	static void setCurrentOperation(String currentlyRunningOperation) {
		currentOperation = currentlyRunningOperation;
	}

	/**
	 * Our main worker definition
	 */
	private static Runnable workerRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				while (NetworkQueue.getSize() != 0) {
					if (!NetworkQueue.isQueueRunning())
					{
						// When paused, the worker waits one second and exits; resumeQueue starts a
						// new one.
						Thread.sleep(1000);
						break;
					}
					
					QueueEntry tempObject = NetworkQueueController
							.pollNext();

					if (tempObject == null) {
						break;
					}

					// We are setting the current process type. For protection
					// reason
					// we will also reset queue if queue is too long.
					currentOperation = tempObject.getTag();
					Runnable r = tempObject.getTask();

					// The entry may hold no task
					if (r != null) {
						r.run();
					}

					// Now check here if we have too many items we need to kill
					// queue
					if (NetworkQueueController.getQueueSize() > maxQueueBeforeReset) {
						NetworkQueueController.clearQueue();
					}

					// Half a second gap between operations.
					Thread.sleep(500);
				}
			} catch (Exception e) {
				Logger.log(LogLevel.WARNING.maxCode, logTag,
						"Error while processing network object. " + e.getMessage(), e);
				NetworkQueueController.clearQueue();
			} finally {
				// Always clearing the marker lets startWorkerIfNeeded launch a new thread later,
				// even after an exception.
				synchronized (NetworkQueueExecutor.class) {
					currentOperation = null;
					if (NetworkQueue.isQueueRunning()) {
						startWorkerIfNeeded();
					}
				}
			}			
		}
	};
}
