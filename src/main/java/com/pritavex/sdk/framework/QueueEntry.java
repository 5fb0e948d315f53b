/*
 * Pairs a task with the tag used for duplicate checks and as the running-operation marker.
 */
package com.pritavex.sdk.framework;

class QueueEntry {

	private final Runnable task;
	private final String tag;

	QueueEntry(Runnable run, String name) {
		task = run;
		tag = name;
	}

	protected String getTag() {
		return tag;
	}

	protected Runnable getTask() {
		return task;
	}


}
