// Stand-in for the station framework's Sys (see README): types and the services the host registers.
package javax.baja.sys;

import com.tridium.platform.BPlatformService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Sys
{
    public static Type loadType(Class<?> cls)
    {
        return new Type(cls);
    }

    /**
     * Called by the host, which plays the station's service container.
     */
    public static void registerService(BPlatformService service)
    {
        services.add(service);
    }

    public static BPlatformService getService(Type type)
    {
        for (BPlatformService service : services)
        {
            for (Type serviceType : service.getServiceTypes())
            {
                if (serviceType == type)
                {
                    return service;
                }
            }
        }
        throw new IllegalStateException("No service of type " + type.getTypeName());
    }

    private static final List<BPlatformService> services = new CopyOnWriteArrayList<>();
}
