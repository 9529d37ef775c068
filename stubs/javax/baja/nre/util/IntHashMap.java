// Stand-in for the station framework's IntHashMap (see README): a map keyed by int, safe to share
// between threads.
package javax.baja.nre.util;

import java.util.HashMap;
import java.util.Map;

public class IntHashMap
{
    public synchronized Object put(int key, Object value)
    {
        return map.put(key, value);
    }

    public synchronized Object get(int key)
    {
        return map.get(key);
    }

    public synchronized Object remove(int key)
    {
        return map.remove(key);
    }

    private final Map<Integer, Object> map = new HashMap<>();
}
