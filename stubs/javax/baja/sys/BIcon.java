// Stand-in for the station framework's BIcon (see README): an icon known by its file name.
package javax.baja.sys;

public final class BIcon
{
    public static BIcon std(String name)
    {
        return new BIcon(name);
    }

    private BIcon(String name)
    {
        this.name = name;
    }

    private final String name;
}
