package Utils;

import java.util.concurrent.ConcurrentHashMap;

/** Named values kept for the whole job: configurations, groups, action blocks. */
public class VariablesHolder
{
    /**
     * A concurrent map, because run threads may add and read at the same time. It rejects null
     * names and null values with a NullPointerException.
     */
    private final ConcurrentHashMap<String, Object> variables = new ConcurrentHashMap<String, Object>();

    public void addVariable(String name, Object value)
    {
        // A later value under the same name replaces the earlier one.
        variables.put(name, value);
    }

    /** The value stored under the name, or null. */
    public Object getVariableValue(String name)
    {
        return variables.get(name);
    }
}
