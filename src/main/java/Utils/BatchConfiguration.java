/*
 * The name, id and two flags of a batch. BatchesHandler uses it as a map key, and with no equals
 * or hashCode defined here, only the same object maps to the same BatchInfo.
 */
package Utils;

/** A batch as the job defines it. */
public class BatchConfiguration
{
    private final String batchName;
    private final String batchId;
    /**
     * Read only when BatchesHandler first creates the BatchInfo; a change after that has no
     * effect.
     */
    private boolean isNotifyOnCompletion = false;
    /**
     * Read by closeAllBatches, which skips batches marked with it.
     */
    private boolean isDontClose = false;

    public BatchConfiguration(String batchName, String batchId)
    {
        this.batchName = batchName;
        this.batchId = batchId;
    }

    public String getBatchName()
    {
        return batchName;
    }

    public String getBatchId()
    {
        return batchId;
    }

    public boolean getIsNotifyOnCompletion()
    {
        return isNotifyOnCompletion;
    }

    public void setIsNotifyOnCompletion(boolean isNotifyOnCompletion)
    {
        this.isNotifyOnCompletion = isNotifyOnCompletion;
    }

    public boolean getIsDontClose()
    {
        return isDontClose;
    }

    public void setIsDontClose(boolean isDontClose)
    {
        this.isDontClose = isDontClose;
    }
}
