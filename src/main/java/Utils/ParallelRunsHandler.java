/*
 * Submits every queued run to a fixed thread pool, waits until all have finished, then reports
 * failures in submission order.
 */
package Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Runs the queued runs on a number of threads, waits for all of them, then throws the first failure. */
public class ParallelRunsHandler
{
    private final Queue<Runnable> runs;

    public ParallelRunsHandler(Queue<Runnable> runs)
    {
        this.runs = runs;
    }

    public void run(int numberOfConcurrentRuns) throws InterruptedException, ExecutionException
    {
        // The number of threads must be positive; zero or less throws IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(numberOfConcurrentRuns);
        List<Future<?>> results = new ArrayList<Future<?>>();
        for (Runnable run : runs)
            results.add(executor.submit(run));
        // The pool finishes the runs already submitted and accepts no new ones.
        executor.shutdown();
        // Waits with no practical time limit until every run has ended.
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        // get rethrows the first failed run's exception, in submission order, wrapped in an
        // ExecutionException; this happens only after all runs have ended.
        for (Future<?> result : results)
            result.get();
    }
}
