package Utils;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs the queued runs on a number of threads and waits for all of them. */
public class ParallelRunsHandler
{
    private final Queue<Runnable> runs;

    public ParallelRunsHandler(Queue<Runnable> runs)
    {
        this.runs = runs;
    }

    public void run(int numberOfConcurrentRuns) throws InterruptedException
    {
        ExecutorService executor = Executors.newFixedThreadPool(numberOfConcurrentRuns);
        for (Runnable run : runs)
            executor.execute(run);
        executor.shutdown();
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }
}
