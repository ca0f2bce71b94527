/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.alsb.common.i18n;

/**
 * A text identified by its id in the bundle that a subclass names.
 */
public abstract class BaseText
{
    /** Key of the text in the bundle. */
    private final String id;

    /**
     * Creates the text.
     *
     * @param id key of the text in the bundle
     */
    protected BaseText(String id)
    {
        this.id = id;
    }

    /**
     * @return the bundle that holds this text
     */
    protected abstract Message getMessage();

    /**
     * @return the text without arguments
     */
    public String toString()
    {
        return toString(new Object[0]);
    }

    /**
     * @param args arguments for the {n} placeholders
     * @return the text formatted with the arguments
     */
    public String toString(Object[] args)
    {
        return getMessage().format(id, args);
    }
}
