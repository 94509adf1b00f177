package app.thread;

public class PriorityRunnable implements Runnable {
    
    public final int priority;
    
    public final Runnable task;
    
    public long sequence;
    
    public PriorityRunnable(int priority1, Runnable task1) {
        // -1 is mapped to priority 1; any other value is kept.
        priority = priority1 == -1 ? 1 : priority1;
        task = task1;
    }
    
    @Override
    public final void run() {
        task.run();
    }
}
