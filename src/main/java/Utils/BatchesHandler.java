/*
 * A singleton map from each BatchConfiguration object to one BatchInfo, created on first request
 * and reused by every later run. Its methods lock on the handler, and closeAllBatches closes the
 * batches at the end.
 */
package Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.applitools.eyes.BatchInfo;

/** One Eyes batch for each batch of the job, shared by all its runs. */
public class BatchesHandler
{
    private static final BatchesHandler instance = new BatchesHandler();
    private final LinkedHashMap<BatchConfiguration, BatchInfo> batches = new LinkedHashMap<BatchConfiguration, BatchInfo>();

    public static BatchesHandler getInstance()
    {
        return instance;
    }

    public synchronized BatchInfo getBatch(BatchConfiguration batchConfiguration)
    {
        // The lookup is by object identity, since BatchConfiguration does not override equals.
        BatchInfo batch = batches.get(batchConfiguration);
        if (batch == null)
        {
            batch = new BatchInfo(batchConfiguration.getBatchName());
            // Without a configured id, the BatchInfo keeps the id it was created with.
            if (batchConfiguration.getBatchId() != null)
                batch.setId(batchConfiguration.getBatchId());
            batch.setNotifyOnCompletion(batchConfiguration.getIsNotifyOnCompletion());
            batches.put(batchConfiguration, batch);
        }
        return batch;
    }

    /** Closes every batch that is not marked dontClose. */
    public synchronized void closeAllBatches()
    {
        // The LinkedHashMap closes batches in the order they were first requested.
        for (Map.Entry<BatchConfiguration, BatchInfo> batch : batches.entrySet())
            if (!batch.getKey().getIsDontClose())
                batch.getValue().close();
    }
}
