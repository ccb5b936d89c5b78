package Utils;

/** Attributes that hold comma separated label lists. */
public enum ATTRIBUTE
{
    IF_LABELED("ifLabeled"),
    IF_NOT_LABELED("ifNotLabeled"),
    LABELS("labels");

    /**
     * The attribute as written in the XML, in camelCase, unlike the constant name.
     */
    private final String name;

    ATTRIBUTE(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
