// Stand-in for the station framework's platform service base (see README): property values, the
// description, the lexicon and the service life cycle that the host drives.
package com.tridium.platform;

import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BIcon;
import javax.baja.sys.Lexicon;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public abstract class BPlatformService
{
    /**
     * Flags and facets are dropped here and only the default is kept, whereas a Niagara property
     * also carries its flags and facets.
     */
    public static Property newProperty(int flags, boolean defaultValue, Object facets)
    {
        return new Property(defaultValue);
    }

    public abstract Type getType();

    public abstract Type[] getServiceTypes();

    public synchronized boolean getBoolean(Property property)
    {
        return values.getOrDefault(property, property.getDefaultValue());
    }

    /**
     * The context is ignored here, and no change event is fired as Niagara does.
     */
    public synchronized void setBoolean(Property property, boolean value, Object context)
    {
        values.put(property, value);
    }

    public String getPlatformServiceDescription()
    {
        return description;
    }

    public void setPlatformServiceDescription(String description)
    {
        this.description = description;
    }

    public Lexicon getLexicon()
    {
        return new Lexicon(getClass());
    }

    public boolean isValidPlatform()
    {
        return true;
    }

    public void serviceStarted()
        throws Exception
    {
    }

    public void serviceStopped()
        throws Exception
    {
    }

    public BIcon getIcon()
    {
        return null;
    }

    public String getName()
    {
        return getType().getTypeName();
    }

    private final Map<Property, Boolean> values = new HashMap<>();
    private String description;
}
