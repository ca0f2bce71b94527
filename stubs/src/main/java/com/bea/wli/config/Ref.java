/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.wli.config;

import java.io.Serializable;

/**
 * Reference to a resource by its path.
 */
public class Ref implements Serializable
{
    /** Path of the resource. */
    private final String path;

    /**
     * @param path path of the resource
     */
    public Ref(String path)
    {
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
    {
        return o instanceof Ref && ((Ref) o).path.equals(path);
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
    {
        return path.hashCode();
    }

    /**
     * @return the path
     */
    public String toString()
    {
        return path;
    }
}
