package talrivia;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An asynchronous task that can be paused, resumed and stopped.
 * Event listeners are fired when changes to the Task occur.
 * 
 */
public abstract class Task {

	/**
	 * PAUSING, RESUMING and STOPPING mark a request that has been made but not yet carried out.
	 */
	public enum State {
		NOT_STARTED, RUNNING, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED
	}

	/**
	 * List of listeners listening for events
	 * 
	 * This should not be used directly unless absolutely necessary. Use
	 * addTaskListener() and removeTaskListener() instead.
	 */
	private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<TaskListener>();

	/**
	 * The current state of the Task
	 */
	private State state = State.NOT_STARTED;

	/**
	 * The progress of the task: 0.0 - 1.0
	 */
	private float progress = 0f;
	
	/**
	 * The time in ms when the task was started
	 */
	private long startTime;
	
	/**
	 * The time in ms when the task was last paused
	 */
	private long lastPauseTime;
	
	/**
	 * The total duration the task has been paused (in ms)
	 */
	private long totalPauseTime;

	/**
	 * The time in ms when the task was ended
	 */
	private long endTime;
	
	/**
	 * Used to synchronize paused and resumed
	 */
	private final Object LIFECYCLE_LOCK = new Object();

	/**
	 * This lock should be acquired before executing a listener
	 */
	protected final Object LISTENER_LOCK = new Object();

	/**
	 * Indicates a pause request is active
	 */
	protected volatile boolean requestPause = false;
	
	/**
	 * Indicates a stop request is active
	 */
	protected volatile boolean requestStop = false;

	/**
	 * Pause the thread until resumed. This can only be called
	 * from within the same thread as run() is executing.
	 * Dispatches the Paused and Resumed events once
	 * the thread is resumed.
	 */
	protected void pauseThread() {
		// Paused is dispatched while this lock is held, so a resume() from another thread blocks
		// until wait() releases the lock, and its notify is not lost.
		synchronized(LIFECYCLE_LOCK) {
			try {
				dispatchPaused();
				LIFECYCLE_LOCK.wait();
				// Woken by resume() or stop(). Adds the time spent waiting to totalPauseTime and
				// puts the state back to RUNNING, after a stop() too, until run() returns.
				dispatchResumed();
			} catch (InterruptedException e) {
				// preserve interrupted status
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Tries to pause the task, by checking the pause request flag.
	 * If it is set, the thread is paused.
	 */
	protected void tryPause() {
		// Meant to be polled from run(). It does nothing unless pause() has set the flag.
		if(requestPause) {
			pauseThread();
		}
	}
	
	/**
	 * Convenience method to prevent boilerplate code in every task to check if a stop was requested.
	 * @return true if a stop was requested
	 */
	protected boolean shouldStop() {
		return requestStop;
	}
	
	/**
	 * The task to be executed
	 */
	protected abstract void run();
	
	/**
	 * Blocking method that will execute the task, and fire started and stopped events.
	 * Take care NOT to call this from the UI thread, as it may freeze up the user 
	 * interface until the task is finished.
	 */
	public void start() {
		// Started always precedes run() and Stopped follows its return, whether or not stop() was
		// requested.
		dispatchStarted();
		run();
		dispatchStopped();
	}

	/**
	 * Starts the task on a new Thread. 
	 * @return The new Thread that the Task is running on.
	 */
	public Thread startOnNewThread() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
		thread.start();
		return thread;		
	}
	
	/**
	 * Pause the task at the next opportunity.
	 * Can be overridden by subclasses, but must dispatch the Paused event once
	 * the task has been paused.
	 */
	public void pause() {
		// A task that is already paused or stopping cannot be paused, but a task that is not yet
		// started can be.
		if(state == State.PAUSED || state == State.STOPPING || state == State.STOPPED) {
			return;
		}

		// Repeated calls while a pause is pending do not fire a second Pausing event. Pausing is
		// sent before the flag is set, so that run() cannot pause ahead of it.
		if(state != State.PAUSING) {
			dispatchPausing();
		}
		
		requestPause = true;
	}

	/**
	 * Resume the task if it was paused.
	 */
	public void resume() {
		// Passes for NOT_STARTED, PAUSING, PAUSED and RESUMING. A pending pause request is
		// withdrawn even if the thread never paused.
		if (state == State.RUNNING || state == State.STOPPING || state == State.STOPPED) {
			return;
		}

		synchronized (LIFECYCLE_LOCK) {
			// Cleared under the lock so that pauseThread cannot read a stale flag between this
			// write and the notify.
			requestPause = false;
			if (state != State.RESUMING) {
				dispatchResuming();
			}
			// Wakes the thread blocked in pauseThread, if there is one.
			LIFECYCLE_LOCK.notify();
		}
	}

	/**
	 * Cancel the task at the earliest opportunity.
	 * Can be overridden by subclasses, but must dispatch the Stopped event once
	 * the task has been stopped.
	 */
	public void stop() {
		// There is no state guard; the flag is set on every call, even after the task has stopped.
		// Stopping is sent before the flag is set, so that run() cannot stop ahead of it. A task
		// that has already stopped stays STOPPED, as no Stopped would follow.
		if (state != State.STOPPING && state != State.STOPPED) {
			dispatchStopping();
		}
		requestStop = true;
		// As resume() does, withdraws a pending pause and wakes the thread blocked in pauseThread,
		// so that run() sees shouldStop() and returns.
		synchronized (LIFECYCLE_LOCK) {
			requestPause = false;
			LIFECYCLE_LOCK.notify();
		}
	}
	
	/**
	 * Sends an event to all listeners indicating that the task has started, and updates the state
	 * and start time values.
	 */
	private void dispatchStarted() {
		startTime = System.currentTimeMillis();
		state = State.RUNNING;
		sendOnTaskStarted();
	}

	/**
	 * Sends an event to all listeners indicating that the task is pausing, and updates state
	 * This may need to be called in subclasses that use a secondary thread to perform the pausing
	 * operation. If it is possible to execute the entire pause operation synchronously, this should
	 * only be called directly by public methods.
	 */
	protected void dispatchPausing() {
		state = State.PAUSING;
		sendOnTaskPausing();
	}

	/**
	 * Sends an event to all listeners indicating that the task has paused, and updates state and last pause time
	 * This may need to be called in subclasses that use a secondary thread to perform the pausing
	 * operation. If it is possible to execute the entire pause operation synchronously, this should
	 * only be called directly by public methods.
	 */
	protected void dispatchPaused() {
		// Clearing the flag means one pause request produces exactly one pause.
		requestPause = false;
		lastPauseTime = System.currentTimeMillis();
		state = State.PAUSED;
		sendOnTaskPaused();
	}

	/**
	 * Sends an event to all listeners indicating that the task is resuming, and updates state
	 * This may need to be called in subclasses that use a secondary thread to perform the resuming
	 * operation. If it is possible to execute the entire pause operation synchronously, this should
	 * only be called directly by public methods.
	 */
	protected void dispatchResuming() {
		state = State.RESUMING;
		sendOnTaskResuming();
	}

	/**
	 * Sends an event to all listeners indicating that the task has resumed, and updates state and total pause time
	 * This may need to be called in subclasses that use a secondary thread to perform the resuming
	 * operation. If it is possible to execute the entire pause operation synchronously, this should
	 * only be called directly by public methods.
	 */
	protected void dispatchResumed() {
		// For example, paused at 10,000 ms and resumed at 12,500 ms adds 2,500 ms.
		totalPauseTime += System.currentTimeMillis() - lastPauseTime;
		state = State.RUNNING;
		sendOnTaskResumed();
	}

	/**
	 * Sends an event to all listeners indicating that the task is stopping, and updates state
	 * This may need to be called in subclasses that use a secondary thread to perform the stopping
	 * operation. If it is possible to execute the entire stop operation synchronously, this should
	 * only be called directly by public methods.
	 */
	protected void dispatchStopping() {
		state = State.STOPPING;
		sendOnTaskStopping();
	}
	
	/**
	 * Sends an event to all listeners indicating that the task has stopped, and updates state and end time
	 */
	private void dispatchStopped() {
		endTime = System.currentTimeMillis();
		state = State.STOPPED;
		sendOnTaskStopped();
	}

	/**
	 * Add a task listener to receive event notification when progress is
	 * updated if the listener is not already listening.
	 * @param taskListener
	 */
	public void addTaskListener(TaskListener taskListener) {
		// Adding the same listener twice has no effect, so it receives each event once.
		if(!taskListeners.contains(taskListener)) {
			taskListeners.add(taskListener);
		}
	}

	/**
	 * Remove a task listener from the listeners list - return true if removed,
	 * False otherwise
	 * @param taskListener
	 */
	public boolean removeTaskListener(TaskListener taskListener) {
		return taskListeners.remove(taskListener);
	}
	
	/**
	 * @return Time elapsed running this task, in milliseconds. Does not include pause time.
	 */
	public long getElapsedTime() {
		long elapsed;
		switch(state) {
		case NOT_STARTED:
			elapsed = 0;
			break;
		case PAUSED:
			// This reduces to lastPauseTime - startTime - totalPauseTime, so the count freezes
			// while paused. For example, started at 0, paused at 8,000 with 1,000 ms paused
			// earlier gives 7,000.
			elapsed = System.currentTimeMillis() - startTime - (System.currentTimeMillis() - lastPauseTime) - totalPauseTime; 
			break;
		case STOPPED:			
			elapsed = (endTime - startTime) - totalPauseTime;
			break;
		default:
			// Covers RUNNING and all the transitional states, measured up to now.
			elapsed = (System.currentTimeMillis() - startTime) - totalPauseTime;
			break;
		}
		return elapsed;
	}
	
	/**
	 * @return the Progress of the task: 0.0 - 1.0
	 */
	public float getProgress() {
		return progress;
	}
	
	/**
	 * Define the progress of this task. Setting the progress value sends an
	 * event to listeners.
	 * @param progress
	 *            The progress, between 0.0 and 1.0
	 */
	public void setProgress(float progress) {
		// Setting an unchanged value sends no event.
		if (this.progress != progress) {
			this.progress = progress;
			sendOnProgressChanged(progress);
		}
	}

	/**
	 * @return The current state of the task.
	 */
	public State getState() {
		return state;
	}

	/**
	 * @return The total time the task has been paused, in ms.
	 */
	protected long getTotalPauseTime() {
		return totalPauseTime;
	}
	
	/**
	 * A rough guess of the number of milliseconds remaining, based on the elapsed time and progress.
	 * @return The estimated time in milliseconds remaining, or, -1 if it cannot be determined
	 * (progress = 0%).
	 */
	public long getEstimatedTimeRemaining() {
		if(state == State.STOPPED) {
			return 0;
		}
		// Guards the division below. Zero progress returns -1 instead.
		if(progress == 0f) {
			return -1;
		}
		// For example, 30,000 ms elapsed at progress 0.25 gives 30,000 / 0.25 * 0.75 = 90,000 ms.
		return (long)(((double)getElapsedTime() / progress) * (1f - progress));
	}

	/**
	 * Informs all listeners that the task has started
	 */
	private void sendOnTaskStarted() {
		// All dispatches share this lock, so callbacks fired from different threads do not
		// interleave.
		synchronized (LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners) {
				taskListener.onTaskStarted();
			}
		}
	}

	/**
	 * Informs all listeners that the task is pausing
	 */
	private void sendOnTaskPausing() {
		synchronized (LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners) {
				taskListener.onTaskPausing();
			}
		}
	}

	/**
	 * Informs all listeners that the task is paused
	 */
	private void sendOnTaskPaused() {
		// The CopyOnWriteArrayList iterator walks a snapshot, so a listener can remove itself
		// inside its callback, as the MultithreadedTask listeners do.
		synchronized (LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners) {
				taskListener.onTaskPaused();
			}
		}
	}

	/**
	 * Informs all listeners that the task is resuming
	 */
	private void sendOnTaskResuming() {
		synchronized (LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners) {
				taskListener.onTaskResuming();
			}
		}
	}

	/**
	 * Informs all listeners that the task has resumed
	 */
	private void sendOnTaskResumed() {
		synchronized (LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners) {
				taskListener.onTaskResumed();
			}
		}
	}

	/**
	 * Informs all listeners that the task is stopping
	 */
	private void sendOnTaskStopping() {
		synchronized (LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners) {
				taskListener.onTaskStopping();
			}
		}
	}

	/**
	 * Informs all listeners that the task has stopped
	 */
	private void sendOnTaskStopped() {
		synchronized (LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners) {
				taskListener.onTaskStopped();
			}
		}
	}

	/**
	 * Informs all listeners that the task's progress has changed
	 */
	protected void sendOnProgressChanged(float progress) {
		synchronized (LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners) {
				taskListener.onProgressChanged(progress);
			}
		}
	}
}
