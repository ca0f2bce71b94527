/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.alsb.common.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A named resource bundle of message texts.
 */
public class Message
{
    /** Name of the bundle that holds the texts. */
    private final String bundleName;

    /**
     * Creates the message bundle.
     *
     * @param bundleName resource bundle name
     */
    public Message(String bundleName)
    {
        this.bundleName = bundleName;
    }

    /**
     * Formats the text of an id with the given arguments.
     *
     * @param id key of the text in the bundle
     * @param args arguments for the {n} placeholders
     * @return the formatted text
     */
    public String format(String id, Object[] args)
    {
        return MessageFormat.format(ResourceBundle.getBundle(bundleName).getString(id), args);
    }
}
