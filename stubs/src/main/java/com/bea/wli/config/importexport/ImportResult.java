/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.wli.config.importexport;

import com.bea.wli.config.Ref;
import com.bea.wli.config.resource.Diagnostics;

import java.io.Serializable;
import java.util.Map;

/**
 * Outcome of an import.
 */
public class ImportResult implements Serializable
{
    /** The resources that failed, with their findings. */
    private final Map<Ref, Diagnostics> failed;

    /**
     * @param failed the resources that failed, with their findings
     */
    public ImportResult(Map<Ref, Diagnostics> failed)
    {
        this.failed = failed;
    }

    /**
     * @return the resources that failed, with their findings
     */
    public Map<Ref, Diagnostics> getFailed()
    {
        return failed;
    }
}
