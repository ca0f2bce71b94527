/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.wli.config.resource;

import java.io.Serializable;

/**
 * One finding on a resource.
 */
public class Diagnostic implements Serializable
{
    /**
     * How bad a finding is.
     */
    public enum Severity
    {
        OK, CannotCommit;

        /**
         * @return false when the resource cannot be committed
         */
        public boolean isValidSeverity()
        {
            return this != CannotCommit;
        }
    }

    /** The severity. */
    private final Severity severity;

    /** The message. */
    private final String message;

    /**
     * @param severity the severity
     * @param message the message
     */
    public Diagnostic(Severity severity, String message)
    {
        this.severity = severity;
        this.message = message;
    }

    /**
     * @return the severity
     */
    public Severity getSeverity()
    {
        return severity;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }
}
