/*
 * Exercises Task's states, event order, progress and timing. LoopTask loops in steps of about a
 * millisecond until finish is set, counting loops and polling tryPause before shouldStop.
 * startLoop registers a Recorder, starts the task on a new thread and consumes the Started event.
 * Because Recorder keeps events in order, tests can compare exact sequences or skip ahead with
 * await.
 */
package talrivia;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TaskTest {

	/**
	 * A user's task that loops, polling tryPause() and shouldStop(), until it is told to finish.
	 */
	static class LoopTask extends Task {
		/**
		 * Both fields are volatile because one thread writes them and the other reads them: finish
		 * is set by the test and read by the task thread, while loops is written by the task
		 * thread and read by the test.
		 */
		volatile boolean finish;
		volatile int loops;

		@Override
		protected void run() {
			while(!finish) {
				// tryPause comes before shouldStop, so a task stopped while paused returns on its
				// first check after tryPause returns.
				tryPause();
				if(shouldStop()) {
					return;
				}
				loops++;
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Starts a LoopTask on a new thread and waits until it runs.
	 */
	private static Thread startLoop(LoopTask task, Recorder recorder) throws InterruptedException {
		task.addTaskListener(recorder);
		Thread thread = task.startOnNewThread();
		assertEquals("Started", recorder.next());
		return thread;
	}

	@Test
	public void startRunsTheTaskBetweenStartedAndStopped() {
		final Recorder recorder = new Recorder();
		final List<Object> seenInRun = new ArrayList<Object>();
		Task task = new Task() {
			@Override
			protected void run() {
				seenInRun.add(getState());
				seenInRun.addAll(recorder.events);
			}
		};
		task.addTaskListener(recorder);
		assertEquals(Task.State.NOT_STARTED, task.getState());
		task.start();
		// start runs the task on the calling thread, so the state is STOPPED once it returns.
		assertEquals(Task.State.STOPPED, task.getState());
		// Inside run the state is already RUNNING and Started has been delivered, but Stopped has
		// not.
		assertEquals("[RUNNING, Started]", seenInRun.toString());
		assertEquals("[Started, Stopped]", recorder.events.toString());
	}

	@Test(timeout = 10000)
	public void startOnNewThreadReturnsTheThreadTheTaskRunsOn() throws InterruptedException {
		final Thread[] ranOn = new Thread[1];
		Task task = new Task() {
			@Override
			protected void run() {
				ranOn[0] = Thread.currentThread();
			}
		};
		Thread thread = task.startOnNewThread();
		thread.join();
		assertSame(thread, ranOn[0]);
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test(timeout = 10000)
	public void pausedTaskWaitsUntilResumedThenRunsToItsEnd() throws InterruptedException {
		LoopTask task = new LoopTask();
		Recorder recorder = new Recorder();
		Thread thread = startLoop(task, recorder);

		task.pause();
		assertEquals("Pausing", recorder.next());
		assertEquals("Paused", recorder.next());
		int loops = task.loops;
		Thread.sleep(50);
		assertEquals(Task.State.PAUSED, task.getState());
		// The loop count sampled after Paused is unchanged 50 ms later, which shows that tryPause
		// blocks while paused.
		assertEquals(loops, task.loops);

		task.resume();
		assertEquals("Resuming", recorder.next());
		assertEquals("Resumed", recorder.next());
		task.finish = true;
		thread.join();
		assertEquals("Stopped", recorder.next());
		assertTrue(task.loops > loops);
	}

	@Test(timeout = 10000)
	public void stopEndsARunningAPausingAndAPausedTask() throws InterruptedException {
		LoopTask running = new LoopTask();
		Recorder recorder = new Recorder();
		Thread thread = startLoop(running, recorder);
		running.stop();
		thread.join();
		// Stopping a running task gives only Stopping and Stopped, with no pause events.
		assertEquals("[Stopping, Stopped]", recorder.events.toString());

		LoopTask pausing = new LoopTask();
		thread = startLoop(pausing, new Recorder());
		pausing.pause();
		// Stop is requested before Paused has arrived, while the pause is still pending.
		pausing.stop();
		thread.join();
		assertEquals(Task.State.STOPPED, pausing.getState());

		LoopTask paused = new LoopTask();
		recorder = new Recorder();
		thread = startLoop(paused, recorder);
		paused.pause();
		assertTrue(recorder.await("Paused"));
		paused.stop();
		assertEquals("Stopping", recorder.next());
		thread.join();
		// await is used because further events may come between Stopping and Stopped.
		assertTrue(recorder.await("Stopped"));
		assertEquals(Task.State.STOPPED, paused.getState());
	}

	@Test
	public void eachChangeOfProgressIsReported() {
		Task task = new Task() {
			@Override
			protected void run() {
				setProgress(0.5f);
				setProgress(0.5f);
				setProgress(1f);
			}
		};
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		task.start();
		// The repeated 0.5 raises no event, so only real changes are reported.
		assertEquals("[Started, Progress 0.5, Progress 1.0, Stopped]", recorder.events.toString());
		assertEquals(1f, task.getProgress(), 0f);
	}

	@Test(timeout = 10000)
	public void timesLeavePausesOutAndEstimateTheRemainder() throws InterruptedException {
		LoopTask task = new LoopTask();
		Recorder recorder = new Recorder();
		long begin = System.currentTimeMillis();
		Thread thread = startLoop(task, recorder);
		// With no progress yet, the estimate is -1.
		assertEquals(-1, task.getEstimatedTimeRemaining());

		task.pause();
		assertTrue(recorder.await("Paused"));
		long elapsed = task.getElapsedTime();
		Thread.sleep(100);
		// The elapsed time stays put across 100 ms of pause.
		assertEquals(elapsed, task.getElapsedTime());
		task.setProgress(0.25f);
		// With progress 0.25 the expected estimate matches elapsed × 0.75 / 0.25, so an elapsed
		// time of 40 ms gives 120 ms.
		assertEquals(3 * elapsed, task.getEstimatedTimeRemaining());

		task.resume();
		task.finish = true;
		thread.join();
		// At least 100 ms of the wall time was spent paused, which bounds the elapsed time from
		// above.
		assertTrue(task.getElapsedTime() <= System.currentTimeMillis() - begin - 100);
		assertEquals(0, task.getEstimatedTimeRemaining());
	}

	@Test
	public void listenersHearEachEventOnceUntilRemoved() {
		Task task = new Task() {
			@Override
			protected void run() {
			}
		};
		Recorder twice = new Recorder();
		Recorder removed = new Recorder();
		final int[] stops = new int[1];
		task.addTaskListener(twice);
		// Adding the same listener twice must still deliver each event to it only once.
		task.addTaskListener(twice);
		task.addTaskListener(removed);
		task.addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskStopped() {
				stops[0]++;
			}
		});
		assertTrue(task.removeTaskListener(removed));
		task.start();
		assertEquals("[Started, Stopped]", twice.events.toString());
		assertTrue(removed.events.isEmpty());
		assertEquals(1, stops[0]);
	}

	@Test(timeout = 10000)
	public void pauseAndResumeAreRefusedWhereTheirGuardsSay() throws InterruptedException {
		LoopTask task = new LoopTask();
		Recorder recorder = new Recorder();
		Thread thread = startLoop(task, recorder);
		// resume while running is ignored, and the second pause is ignored while a pause is
		// already under way.
		task.resume();
		task.pause();
		task.pause();
		assertEquals("Pausing", recorder.next());
		assertEquals("Paused", recorder.next());
		// pause while paused is ignored, and after the thread ends both calls add nothing, so only
		// Resumed and Stopped follow Resuming.
		task.pause();
		task.resume();
		assertEquals("Resuming", recorder.next());
		task.finish = true;
		thread.join();
		task.pause();
		task.resume();
		assertEquals("[Resumed, Stopped]", recorder.events.toString());
	}
}
