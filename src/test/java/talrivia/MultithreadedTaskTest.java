/*
 * Exercises MultithreadedTask through StepsTask, whose sub-tasks take steps of about a
 * millisecond, and through Recorder listeners that queue each event in order. startWithOneEnded
 * waits for the Stopped event of a one-step first sub-task, so pause, resume and stop are tested
 * while one sub-task has already ended. The tests check that sub-tasks run at the same time on
 * threads other than the caller's and that the parent's progress is their mean. They also check
 * that pausing freezes progress and that stop ends both running and paused tasks.
 */
package talrivia;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MultithreadedTaskTest {

	/**
	 * A user's MultithreadedTask whose sub-tasks take the given numbers of steps of about a
	 * millisecond, polling tryPause() and shouldStop() and reporting their progress.
	 */
	static class StepsTask extends MultithreadedTask {
		StepsTask(int... lengths) {
			for(final int steps : lengths) {
				addTask(new SubTask() {
					@Override
					protected void run() {
						// shouldStop is checked before each step and tryPause comes before
						// setProgress, so a paused sub-task reports no more progress; the pause
						// test relies on this.
						for(int i = 1; i <= steps && !shouldStop(); i++) {
							tryPause();
							// Progress grows by 1/steps per step, for example 150/300 = 0.5, and
							// the last step gives exactly 1.
							setProgress(i / (float) steps);
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				});
			}
		}

		@Override
		protected void run() {
			executeTasks();
		}
	}

	/**
	 * Starts a StepsTask with a sub-task of one step and two long ones, and waits until the short
	 * one has ended.
	 */
	private static Thread startWithOneEnded(StepsTask task, Recorder recorder) throws InterruptedException {
		Recorder shortOne = new Recorder();
		// The listener is attached before the start so that the short sub-task's Stopped event
		// cannot be missed.
		task.getTasks().get(0).addTaskListener(shortOne);
		task.addTaskListener(recorder);
		Thread thread = task.startOnNewThread();
		assertTrue(shortOne.await("Stopped"));
		return thread;
	}

	@Test(timeout = 10000)
	public void subTasksRunTogetherAndAverageTheirProgress() {
		final float[] shares = { 0.3f, 0.6f, 0.9f };
		// Each sub-task counts down once and then awaits the latch, so the awaits succeed only
		// when all three are running together; otherwise they time out after five seconds and
		// fewer than three threads get recorded.
		final CountDownLatch allRunning = new CountDownLatch(shares.length);
		final Set<Thread> threads = new HashSet<Thread>();
		MultithreadedTask task = new MultithreadedTask() {
			{
				for(final float share : shares) {
					addTask(new SubTask() {
						@Override
						protected void run() {
							allRunning.countDown();
							try {
								// Only passes once every sub-task runs at the same time.
								if(allRunning.await(5, TimeUnit.SECONDS)) {
									// Three threads add to one HashSet, so the additions are
									// synchronized on it.
									synchronized (threads) {
										threads.add(Thread.currentThread());
										setProgress(share);
									}
								}
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
					});
				}
			}

			@Override
			protected void run() {
				executeTasks();
				for(Task task : getTasks()) {
					// This expects executeTasks to return only after every sub-task has stopped.
					assertEquals(State.STOPPED, task.getState());
				}
			}
		};
		task.start();
		assertEquals(3, threads.size());
		assertFalse(threads.contains(Thread.currentThread()));
		// The mean of 0.3, 0.6 and 0.9 is 1.8 / 3 = 0.6.
		assertEquals(0.6f, task.getProgress(), 1e-6f);
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test(timeout = 10000)
	public void pauseAndResumeWaitForEverySubTaskThoughOneHasEnded() throws InterruptedException {
		StepsTask task = new StepsTask(1, 300, 400);
		Recorder recorder = new Recorder();
		Thread thread = startWithOneEnded(task, recorder);

		task.pause();
		assertTrue(recorder.await("Paused"));
		assertEquals(Task.State.PAUSED, task.getState());
		float progress = task.getProgress();
		Thread.sleep(50);
		// A zero delta demands the exact same progress 50 ms into the pause.
		assertEquals(progress, task.getProgress(), 0f);
		assertTrue(progress < 1f);

		task.resume();
		assertTrue(recorder.await("Resumed"));
		thread.join();
		assertEquals(1f, task.getProgress(), 0f);
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test(timeout = 10000)
	public void resumeCountsASubTaskStoppedDuringThePause() throws InterruptedException {
		StepsTask task = new StepsTask(300, 400);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		Thread thread = task.startOnNewThread();
		assertTrue(recorder.await("Started"));
		task.pause();

		Task stopped = task.getTasks().get(0);
		Recorder woken = new Recorder();
		stopped.addTaskListener(woken);
		stopped.addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskResumed() {
				// Keeps the woken sub-task between Resumed and Stopped while the parent resumes.
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		// The sub-task is stopped while paused; the Resumed event awaited next shows that it is
		// woken first and then stopped.
		stopped.stop();
		assertTrue(woken.await("Resumed"));
		task.resume();
		thread.join();
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test(timeout = 10000)
	public void stopEndsARunningAndAPausedTask() throws InterruptedException {
		StepsTask running = new StepsTask(300, 400);
		Recorder recorder = new Recorder();
		running.addTaskListener(recorder);
		Thread thread = running.startOnNewThread();
		assertTrue(recorder.await("Started"));
		running.stop();
		thread.join();
		assertEquals(Task.State.STOPPED, running.getState());
		assertTrue(running.getProgress() < 1f);

		StepsTask paused = new StepsTask(1, 300, 400);
		thread = startWithOneEnded(paused, new Recorder());
		paused.pause();
		// Stop comes straight after pause, without waiting for Paused, while one sub-task has
		// already ended.
		paused.stop();
		thread.join();
		assertEquals(Task.State.STOPPED, paused.getState());
	}
}
