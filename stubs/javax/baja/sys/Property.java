// Stand-in for the station framework's Property (see README): a slot with a default value.
package javax.baja.sys;

public final class Property
{
    public Property(boolean defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public boolean getDefaultValue()
    {
        return defaultValue;
    }

    private final boolean defaultValue;
}
