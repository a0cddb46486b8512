/*
 * Single-method contract taking a task type, an Executor, and a Runnable.
 */
package com.telsavia.obsdroidcam;

import java.util.concurrent.Executor;

public interface TaskLauncher {
	public void submitTask(Class taskType, Executor exec, Runnable task);
}
