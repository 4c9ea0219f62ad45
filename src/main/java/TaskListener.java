/**
 * Callback pair for a task: one call when it is ready, one when it is done.
 */
public abstract interface TaskListener
{
  public abstract void onReady(Task task); 
  
  public abstract void onDone(Task task);
}
