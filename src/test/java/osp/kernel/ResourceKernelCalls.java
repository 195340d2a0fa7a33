/*
 * Clears the task and thread creation flags and then creates a task, so tests in other packages
 * can create tasks without reaching those flags.
 */
package osp.kernel;

import osp.tasks.DiskRequest;

/**
 * Creates a task as CreateTaskEvent does, for tests outside osp.kernel.
 */
public final class ResourceKernelCalls
{
	public static DiskRequest createTask()
	{
		ProcessState.creating = false;
		ThreadCB.creating = false;
		return DiskRequest.createTask();
	}
}
