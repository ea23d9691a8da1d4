package talrivia;

import java.util.ArrayList;
import java.util.List;

/**
 * A Task that is composed of several Tasks executing on separate threads.
 * 
 */
public abstract class MultithreadedTask extends Task {
	
	/**
	 * A sub-task's position in this list is its slot in the allDone arrays built by pause(),
	 * resume() and stop(), so the list must not change while one of them is waiting.
	 */
	private final List<Task> tasks = new ArrayList<Task>();

	/**
	 * A sub-task whose progress updates feed the progress of the enclosing MultithreadedTask.
	 */
	protected abstract class SubTask extends Task {

		/**
		 * Updates the progress value for this SubTask and causes the MultithreadedTask to recalculate,
		 * and fires the progress changed event.
		 */
		@Override
		public void setProgress(float progress) {
			// This store comes first so the average below already includes this sub-task's new
			// value.
			super.setProgress(progress);
			
			// Calculate progress as an average of all sub-tasks. Sub-tasks take turns, so the last
			// to average sees every store before it and an older average cannot overwrite a newer.
			synchronized (tasks) {
				float totalProgress = 0f;
				int taskCount = tasks.size(); 
				for (int i = 0; i < taskCount; i++) {
					// Every sub-task counts equally. With three sub-tasks at 0.5, 0.2 and 0.8, the
					// parent gets 0.5.
					totalProgress += tasks.get(i).getProgress();
				}
				
				// Get the average, and update the MultithreadedTask and fire events
				MultithreadedTask.this.setProgress(totalProgress / taskCount);
			}
		}
	}
	
	/**
	 * Blocks until every sub-task thread has ended. All threads are started before any join, so
	 * the sub-tasks run at the same time.
	 */
	protected final void executeTasks() {
		// Start up all of the tasks on a new thread
		List<Thread> threads = new ArrayList<Thread>();
		for(Task task : tasks) {
			threads.add(task.startOnNewThread());
		}
		
		// Wait for all tasks to finish execution
		try {
			for(Thread thread : threads) {
				thread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// preserve interrupted status
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void pause() {
		// Check that the task can be paused
		State state = getState();
		if(state == State.PAUSED || state == State.STOPPING || state == State.STOPPED) {
			return;
		}

		// Dispatch an event
		dispatchPausing();

		// Create a lock for this method to block until all tasks have finished pausing
		// This must be final to be updated by the thread within this inner class
		final Object PAUSE_LOCK = new Object();

		// A flag used to tell the blocking thread which Tasks have completed pausing
		// This must be final to be updated by the thread within this inner class
		final boolean[] allDone = new boolean[tasks.size()];

		// Initialize array
		for(int i = 0; i < tasks.size(); i++) {
			allDone[i] = false;
		}

		// Fire a pause request to all tasks
		for(final Task task : tasks) {
			// Add a listener to wait for the task to be paused
			task.addTaskListener(new TaskAdapter() {
				// The listener is registered before task.pause() is called, so a Paused event
				// fired during that call is not missed.
				@Override
				public void onTaskPaused() {
					// The slot is found from the task's position in tasks.
					allDone[tasks.indexOf(task)] = true;

					// Signal the waiting thread to recheck whether all tasks are paused
					synchronized (PAUSE_LOCK) {
						PAUSE_LOCK.notify();
					}

					// Cleanup and remove this listener
					task.removeTaskListener(this);
				}

				// A sub-task that stops instead of pausing also counts as done, so the wait below
				// does not block on it forever.
				@Override
				public void onTaskStopped() {
					allDone[tasks.indexOf(task)] = true;
					
					synchronized (PAUSE_LOCK) {
						PAUSE_LOCK.notify();
					}
					task.removeTaskListener(this);
				}
			});
			
			// A sub-task that has already ended counts as done. Checked after its listener is
			// added, so one that ends just now is counted by one or the other.
			if(task.getState() == State.STOPPED) {
				allDone[tasks.indexOf(task)] = true;
			} else {
				// Request the task to pause
				task.pause();
			}
		}

		// Wait for all sub-tasks to finish pausing
		synchronized (PAUSE_LOCK) {
			// Starts true so that with no sub-tasks the scan is skipped and nothing is waited for.
			boolean paused = true;
			do {
				int i = 0;
				// Each flag is assigned to paused, and the scan halts at the first sub-task that
				// is not yet done.
				while(i < tasks.size() && (paused = allDone[i])) {
					i++;
				}
					
				if(!paused) {
					try {
						// Each flag is written before its notifier takes the lock, so a completion
						// either shows up in the scan or its notify arrives after this wait has
						// released the lock.
						PAUSE_LOCK.wait();
					} catch (InterruptedException e) {
						// An interrupt does not end the wait; the loop scans the flags again.
						e.printStackTrace();
					}
				}
			} while(!paused);
		}

		// Fire an event to all listeners that the task has been paused
		dispatchPaused();
	}
	
	@Override
	public void resume() {
		// Check that the task can be resumed
		State state = getState();
		if(state == State.RUNNING || state == State.STOPPING || state == State.STOPPED) {
			return;
		}

		// Dispatch an event
		dispatchResuming();

		// Create a lock for this method to block until all tasks have finished resuming
		// This must be final to be updated by the thread within this inner class
		final Object RESUME_LOCK = new Object();

		// A flag used to tell the blocking thread which Tasks have completed resuming
		// This must be final to be updated by the thread within this inner class
		final boolean[] allDone = new boolean[tasks.size()];

		// Initialize array
		for(int i = 0; i < tasks.size(); i++) {
			allDone[i] = false;
		}

		// Fire an event to all sub-tasks to resume
		for(final Task task : tasks) {
			// Add a listener to wait for the task to resume
			task.addTaskListener(new TaskAdapter() {
				@Override
				public void onTaskResumed() {
					allDone[tasks.indexOf(task)] = true;

					// Signal the waiting thread to recheck whether all tasks are resumed
					synchronized (RESUME_LOCK) {
						RESUME_LOCK.notify();
					}

					// Cleanup and remove this listener
					task.removeTaskListener(this);
				}

				// As in pause(), a sub-task that stops instead of resuming also counts as done.
				@Override
				public void onTaskStopped() {
					allDone[tasks.indexOf(task)] = true;

					synchronized (RESUME_LOCK) {
						RESUME_LOCK.notify();
					}
					task.removeTaskListener(this);
				}
			});
			
			// A sub-task that has already ended counts as done.
			if(task.getState() == State.STOPPED) {
				allDone[tasks.indexOf(task)] = true;
			} else {
				// Request the task to resume after adding the listener
				task.resume();
			}
		}

		// Wait for all sub-tasks to finish resuming
		synchronized (RESUME_LOCK) {
			boolean resumed = true;
			do {
				int i = 0;
				while(i < tasks.size() && (resumed = allDone[i])) {
					i++;
				}
					
				if(!resumed) {
					try {
						RESUME_LOCK.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while(!resumed);
		}

		// Fire an event to all listeners that the task has resumed
		dispatchResumed();
	}

	@Override
	public void stop() {
		// Check that the task hasn't already been stopped
		State state = getState();
		// Unlike pause() and resume(), a paused task may still be stopped.
		if(state == State.STOPPING || state == State.STOPPED) {
			return;
		}
		
		// Dispatch an event
		dispatchStopping();

		// Create a lock for this method to block until all tasks have finished stopping
		// This must be final to be updated by the thread within this inner class
		final Object STOP_LOCK = new Object();

		// A flag used to tell the blocking thread which Tasks have completed stopping
		// This must be final to be updated by the thread within this inner class
		final boolean[] allDone = new boolean[tasks.size()];

		// Initialize array
		for(int i = 0; i < tasks.size(); i++) {
			allDone[i] = false;
		}

		// Fire an event to all sub-tasks to stop
		for(final Task task : tasks) {

			// Add a listener to wait for the task to stop
			task.addTaskListener(new TaskAdapter() {
				@Override
				public void onTaskStopped() {
					allDone[tasks.indexOf(task)] = true;
					
					// Signal the waiting thread to recheck whether all tasks are stopped
					synchronized (STOP_LOCK) {
						STOP_LOCK.notify();
					}

					// Cleanup and remove this listener
					task.removeTaskListener(this);
				}
			});

			// A sub-task that has already ended counts as done. Checked after its listener is
			// added, so one that ends just now is counted by one or the other.
			if(task.getState() == State.STOPPED) {
				allDone[tasks.indexOf(task)] = true;
			} else {
				// Request the task to stop after attaching
				// the listener
				task.stop();
			}
		}

		// Wait for all sub-tasks to finish stopping
		synchronized (STOP_LOCK) {
			// No Stopped event is fired here. It comes from start() once run() returns.
			boolean stopped = true;
			do {
				// Check if all tasks are stopped
				int i = 0;
				while(i < tasks.size() && (stopped = allDone[i])) {
					i++;
				}
					
				// Wait for the notification from a stopping sub-task
				if(!stopped) {
					try {
						STOP_LOCK.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while(!stopped);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	protected final List<Task> getTasks() {
		return tasks;
	}
	
	/**
	 * Only SubTasks are accepted, so every entry reports into the progress average.
	 */
	protected void addTask(SubTask task) {
		tasks.add(task);
	}
}
