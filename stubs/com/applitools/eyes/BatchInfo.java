/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/** A batch of tests. Closing it is recorded in the store as batches/ID.txt; nobody is notified. */
public class BatchInfo
{
    private final String name;
    private String id = UUID.randomUUID().toString();
    private boolean notifyOnCompletion;

    public BatchInfo(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Here this only goes into the close record. In the SDK it asks the Applitools server to
     * notify when the batch completes.
     */
    public void setNotifyOnCompletion(boolean notifyOnCompletion)
    {
        this.notifyOnCompletion = notifyOnCompletion;
    }

    public void close()
    {
        File record = new File(EyesBase.getStore(), "batches/" + EyesBase.toFileName(id) + ".txt");
        record.getParentFile().mkdirs();
        try
        {
            Files.writeString(record.toPath(), "name=" + name + "\nid=" + id
                    + "\nnotifyOnCompletion=" + notifyOnCompletion + "\nclosed=true\n");
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot record the closing of batch " + id, e);
        }
    }
}
