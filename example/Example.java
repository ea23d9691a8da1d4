/*
 * Builds one MultithreadedTask from three PrimeCounter sub-tasks over [0, 500000), [500000,
 * 1500000) and [1500000, 3000000). main attaches a listener that prints every event, then starts
 * the task on a new thread and pauses it after 200 ms. It prints the state and elapsed time twice,
 * 500 ms apart, then resumes, joins the thread and prints each range's count.
 */
import talrivia.*;

/**
 * Counts the primes below 3,000,000 in three ranges of different lengths, each on a thread of its
 * own, and pauses and resumes the count on the way.
 */
public class Example extends MultithreadedTask {

	/**
	 * Counts the primes in [from, to), polling for pause and stop requests.
	 */
	class PrimeCounter extends SubTask {
		final int from, to;
		int count;

		PrimeCounter(int from, int to) {
			this.from = from;
			this.to = to;
			// Registering in the constructor means creating a counter is what adds it to the
			// enclosing task, so main only needs the bare example.new calls.
			addTask(this);
		}

		@Override
		protected void run() {
			for(int n = from; n < to && !shouldStop(); n++) {
				tryPause();
				boolean prime = n > 1;
				// Trial division stops once d * d passes n: for n = 9, d = 2 leaves prime true and
				// d = 3 finds 9 % 3 == 0, while 0 and 1 already fail the n > 1 start.
				for(int d = 2; prime && d * d <= n; d++) {
					prime = n % d != 0;
				}
				if(prime) {
					count++;
				}
				// The int cast truncates progress to tenths: in [0, 500000) at n = 249999 the
				// factor is 10 × 250000 / 500000 = 5, giving 0.5.
				setProgress((int) (10f * (n + 1 - from) / (to - from)) / 10f);
			}
		}
	}

	@Override
	protected void run() {
		executeTasks();
	}

	public static void main(String[] args) throws InterruptedException {
		Example example = new Example();
		example.new PrimeCounter(0, 500000);
		example.new PrimeCounter(500000, 1500000);
		example.new PrimeCounter(1500000, 3000000);
		example.addTaskListener(new TaskListener() {
			public void onTaskStarted() { System.out.println("Started"); }
			public void onTaskPausing() { System.out.println("Pausing"); }
			public void onTaskPaused() { System.out.println("Paused"); }
			public void onTaskResuming() { System.out.println("Resuming"); }
			public void onTaskResumed() { System.out.println("Resumed"); }
			public void onTaskStopping() { System.out.println("Stopping"); }
			public void onTaskStopped() { System.out.println("Stopped"); }
			public void onProgressChanged(float progress) { System.out.printf("Progress %.2f%n", progress); }
		});

		Thread thread = example.startOnNewThread();
		Thread.sleep(200);
		example.pause();
		System.out.println(example.getState() + " after " + example.getElapsedTime() + " ms");
		Thread.sleep(500);
		System.out.println(example.getState() + " after " + example.getElapsedTime() + " ms");
		example.resume();
		thread.join();
		for(Task task : example.getTasks()) {
			// The cast holds because only PrimeCounters were added to this task.
			PrimeCounter counter = (PrimeCounter) task;
			System.out.println(counter.count + " primes from " + counter.from + " to " + counter.to);
		}
	}
}
