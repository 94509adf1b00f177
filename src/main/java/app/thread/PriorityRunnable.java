/*
 * Wraps a task with a priority and a pool-assigned sequence used for queue ordering; a priority of
 * -1 is stored as 1.
 */
package app.thread;

public class PriorityRunnable implements Runnable {
    
    public final int priority;
    
    public final Runnable task;
    
    public long sequence;
    
    public PriorityRunnable(int priority, Runnable task) {
        this.priority = priority == -1 ? 1 : priority;
        this.task = task;
    }
    
    @Override
    public final void run() {
        task.run();
    }
}
