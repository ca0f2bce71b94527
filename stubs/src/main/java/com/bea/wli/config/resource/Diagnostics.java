/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.wli.config.resource;

import com.bea.wli.config.Ref;

import java.io.Serializable;
import java.util.List;

/**
 * The findings on one resource.
 */
public class Diagnostics implements Serializable
{
    /** The resource. */
    private final Ref ref;

    /** The findings. */
    private final List<Diagnostic> diagnostics;

    /**
     * @param ref the resource
     * @param diagnostics the findings
     */
    public Diagnostics(Ref ref, List<Diagnostic> diagnostics)
    {
        this.ref = ref;
        this.diagnostics = diagnostics;
    }

    /**
     * @return the first invalid severity of the findings, else OK
     */
    public Diagnostic.Severity getSeverity()
    {
        for (Diagnostic diagnostic : diagnostics) {
            if (!diagnostic.getSeverity().isValidSeverity()) {
                return diagnostic.getSeverity();
            }
        }
        return Diagnostic.Severity.OK;
    }

    /**
     * @return the resource
     */
    public Ref getRef()
    {
        return ref;
    }

    /**
     * @return the findings
     */
    public List<Diagnostic> getDiagnostics()
    {
        return diagnostics;
    }
}
