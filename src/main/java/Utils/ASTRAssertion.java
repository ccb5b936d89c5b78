/*
 * Holds one outcome together with a message for each case; the outcome chooses which message is
 * reported.
 */
package Utils;

public class ASTRAssertion
{
    private final Boolean value;
    private final String messageOnTrue;
    private final String messageOnFalse;

    public ASTRAssertion(Boolean value, String messageOnTrue, String messageOnFalse)
    {
        this.value = value;
        this.messageOnTrue = messageOnTrue;
        this.messageOnFalse = messageOnFalse;
    }

    public Boolean getValue()
    {
        return value;
    }

    /** The message that goes with the outcome. */
    public String getMessage()
    {
        // A null value throws a NullPointerException on unboxing.
        return value ? messageOnTrue : messageOnFalse;
    }
}
