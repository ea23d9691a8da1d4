package talrivia;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records each event of a task in order, for a test to take one by one.
 */
class Recorder implements TaskListener {

	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * @return the next event, or null if none comes within five seconds
	 */
	String next() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * Takes events until the named one.
	 * @return false if it does not come within five seconds of the last
	 */
	boolean await(String event) throws InterruptedException {
		String taken;
		while((taken = next()) != null) {
			if(taken.equals(event)) {
				return true;
			}
		}
		return false;
	}

	public void onTaskStarted() { events.add("Started"); }
	public void onTaskPausing() { events.add("Pausing"); }
	public void onTaskPaused() { events.add("Paused"); }
	public void onTaskResuming() { events.add("Resuming"); }
	public void onTaskResumed() { events.add("Resumed"); }
	public void onTaskStopping() { events.add("Stopping"); }
	public void onTaskStopped() { events.add("Stopped"); }
	public void onProgressChanged(float progress) { events.add("Progress " + progress); }
}
