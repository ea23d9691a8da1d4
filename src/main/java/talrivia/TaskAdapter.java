package talrivia;

/**
 * A TaskListener whose callbacks do nothing, so that a subclass overrides only those it needs.
 * 
 */
public abstract class TaskAdapter implements TaskListener {

	@Override
	public void onTaskStarted() {
	}

	@Override
	public void onTaskPausing() {
	}

	@Override
	public void onTaskPaused() {
	}

	@Override
	public void onTaskResuming() {
	}

	@Override
	public void onTaskResumed() {
	}

	@Override
	public void onTaskStopping() {
	}

	@Override
	public void onTaskStopped() {
	}

	@Override
	public void onProgressChanged(float progress) {
	}
}
