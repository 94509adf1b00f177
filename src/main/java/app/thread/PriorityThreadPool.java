/*
 * A thread pool whose queue orders PriorityRunnable tasks by ascending priority value, breaking
 * ties by submission sequence in FIFO or LIFO order. execute stamps each PriorityRunnable with the
 * next global sequence before handing it on, and the comparator reads that stamp when the queue
 * orders tasks. Any other Runnable compares as equal to everything.
 */
package app.thread;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PriorityThreadPool extends ThreadPoolExecutor {
    
    public static final AtomicLong taskSequence = new AtomicLong(0);
    
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        public final AtomicInteger counter = new AtomicInteger(1);
        
        @Override
        public Thread newThread(Runnable task) {
            return new Thread(task, "PoolThread#" + counter.getAndIncrement());
        }
    };
    
    public static final Comparator<Runnable> fifoComparator = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            if (lhs instanceof PriorityRunnable && rhs instanceof PriorityRunnable) {
                PriorityRunnable lhsTask = (PriorityRunnable) lhs;
                PriorityRunnable rhsTask = (PriorityRunnable) rhs;
                
                int result = lhsTask.priority - rhsTask.priority;
                
                if (result == 0) {
                    // The earlier sequence goes first: sequences 4 and 9 give -5, so 4 runs first.
                    // The long difference is cast to int.
                    result = (int) (lhsTask.sequence - rhsTask.sequence);
                }
                return result;
            }
            return 0;
        }
    };
    
    public static final Comparator<Runnable> lifoComparator = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            if (lhs instanceof PriorityRunnable && rhs instanceof PriorityRunnable) {
                PriorityRunnable lhsTask = (PriorityRunnable) lhs;
                PriorityRunnable rhsTask = (PriorityRunnable) rhs;
                
                int result = lhsTask.priority - rhsTask.priority;
                
                if (result == 0) {
                    // The reversed operands put the newest task first: sequences 4 and 9 give 5,
                    // so 9 runs first.
                    result = (int) (rhsTask.sequence - lhsTask.sequence);
                }
                return result;
            }
            return 0;
        }
    };
    
    public PriorityThreadPool(int threadCount, boolean fifo) {
        // The priority queue grows without limit, so offers never fail and the pool never grows
        // past threadCount threads; the 256 maximum and the one-second keep-alive do not come into
        // play. While fewer than threadCount threads exist, a new task starts on a new thread
        // without passing through the queue.
        super(threadCount, 256, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<>(256,
                fifo ? fifoComparator : lifoComparator), threadFactory);
    }
    
    @Override
    public void execute(Runnable command) {
        if (command instanceof PriorityRunnable) {
            PriorityRunnable runnable = (PriorityRunnable) command;
            // Stamped before queueing, because the comparator reads it as soon as the task enters
            // the queue.
            runnable.sequence = taskSequence.getAndIncrement();
        }
        super.execute(command);
    }
}
