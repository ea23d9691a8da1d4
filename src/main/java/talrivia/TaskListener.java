package talrivia;

/**
 * Receives the events of a Task. Register it with Task.addTaskListener().
 * 
 */
public interface TaskListener {

	/**
	 * The task has started and is about to run.
	 */
	void onTaskStarted();

	/**
	 * A pause has been requested but the task has not yet paused.
	 */
	void onTaskPausing();

	/**
	 * The task has paused.
	 */
	void onTaskPaused();

	/**
	 * A resume has been requested but the task has not yet resumed.
	 */
	void onTaskResuming();

	/**
	 * The task has resumed.
	 */
	void onTaskResumed();

	/**
	 * A stop has been requested but the task has not yet stopped.
	 */
	void onTaskStopping();

	/**
	 * The task has stopped.
	 */
	void onTaskStopped();

	/**
	 * The progress of the task has changed.
	 * @param progress
	 *            The new progress, between 0.0 and 1.0
	 */
	void onProgressChanged(float progress);
}
