/*
 * Immutable name and type of a service interface together with its method names, usable as a value
 * key.
 */
package app.discovery;

import app.util.ImmutableList2;

import java.util.Collection;

public final class ServiceInfo
{
    private final String name;

    private final String type;

    private final ImmutableList2<String> methods;

    private ServiceInfo(String name, String type, ImmutableList2<String> methods)
    {
        this.name = name;
        this.type = type;
        this.methods = methods;
    }

    public final static ServiceInfo of(String name, String type, Collection<String> methods)
    {
        ImmutableList2<String> all = ImmutableList2.copyOf(methods);
        return new ServiceInfo(name, type, all);
    }

    public ImmutableList2<String> getMethods()
    {
        return methods;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (null == obj || ServiceInfo.class != obj.getClass())
            return false;
        ServiceInfo other = (ServiceInfo) obj;
        // Methods are compared element by element via contentEquals, while hashCode uses only name
        // and type; equal objects still share a hash because they share those two fields.
        return this.name.equals(other.name) && this.type.equals(other.type) && this.methods.contentEquals(other.methods);
    }

    @Override
    public int hashCode()
    {
        int hash = 31 + name.hashCode();
        hash = hash * 31 + type.hashCode();
        return hash;
    }

    @Override
    public String toString()
    {
        // Methods are left out, so two infos that differ only in methods print the same.
        String s = "Interface ";
        return s + name + '/' + type;
    }
}
