/*
 * Lazily creates one shared pool of twenty threads with LIFO tie-breaking. The first getInstance
 * call creates the manager, and later calls return the same one.
 */
package app.thread;

import java.util.concurrent.ExecutorService;

public class ThreadPoolManager {
    
    public ExecutorService executor;
    
    public ThreadPoolManager() {
        executor = new PriorityThreadPool(THREAD_COUNT, false);
    }
    
    private static final int THREAD_COUNT = 20;
    
    public static ThreadPoolManager instance;
    
    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }
}
