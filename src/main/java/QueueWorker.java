/**
 * Worker thread that runs until its TaskManager stops. Under the owner's lock it waits for a
 * non-empty queue and takes the head task, applying the priority rule below. After releasing the
 * lock it sleeps 100 ms, clears its running flag and hands the task to TaskManager.runTask. The
 * queue and lock are shared with other workers.
 */
final class QueueWorker extends Thread {
  private TaskManager owner;
  volatile boolean running;

  QueueWorker(TaskManager owner) {
    this.owner = owner;
    this.running = false;
  }

  public final void run() {
    Task task;
worker:
    while (TaskManager.isRunning(owner)) {
      synchronized (TaskManager.getLock(owner)) {
        while (TaskManager.getQueue(owner).size() == 0) {
          try {
            TaskManager.getLock(owner).wait();
          } catch (InterruptedException waitInterrupted) {
        }
          // Every wake-up rechecks the running state, so a notify after shutdown ends the thread
          // even while the queue is empty.
          if (!TaskManager.isRunning(owner)) {
            return;
          }
        }
        task = (Task) TaskManager.getQueue(this.owner).firstElement();
        // Normal-priority workers leave type 1 tasks at the head of the queue, pass the
        // wake-up on to another worker and retry later without holding the lock.
        if ((getPriority() == Thread.NORM_PRIORITY) &&
          (task.getType() == 1)) {
          try {
            TaskManager.getLock(owner).notify();
            TaskManager.getLock(owner).wait(400L);
          } catch (InterruptedException retryInterrupted) {
          }
          continue worker;
        }
  
        TaskManager.getQueue(this.owner).removeElement(task);
      }
      try {
        Thread.sleep(100L);
      } catch (InterruptedException sleepInterrupted) {
      }
      this.running = false;

      TaskManager.runTask(this.owner, task, this);
    }
  }
}
