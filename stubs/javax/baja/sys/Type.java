// Stand-in for the station framework's Type (see README): a type is known by its name alone.
package javax.baja.sys;

public final class Type
{
    Type(Class<?> cls)
    {
        String name = cls.getSimpleName();
        typeName = name.startsWith("B") ? name.substring(1) : name;
    }

    public String getTypeName()
    {
        return typeName;
    }

    private final String typeName;
}
