/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.wli.sb.management.configuration;

import com.bea.wli.config.Ref;
import com.bea.wli.config.customization.Customization;
import com.bea.wli.config.importexport.ImportResult;
import com.bea.wli.config.resource.Diagnostics;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The configuration of one session.
 */
public interface ALSBConfigurationMBean
{
    /** MBean type. */
    String TYPE = "com.bea.wli.sb.management.configuration.ALSBConfigurationMBean";

    /**
     * @param data content of a Service Bus archive
     * @throws Exception when the upload fails
     */
    void uploadJarFile(byte[] data) throws Exception;

    /**
     * @param plan import plan, null to import every uploaded resource
     * @return the outcome
     * @throws Exception when nothing was uploaded
     */
    ImportResult importUploaded(Object plan) throws Exception;

    /**
     * @param customizations the customizations to apply
     * @throws Exception when a customization cannot be applied
     */
    void customize(List<Customization> customizations) throws Exception;

    /**
     * @param refs the resources to check, null for all
     * @return the findings by resource
     * @throws Exception when the check fails
     */
    Map<Ref, Diagnostics> getDiagnostics(Collection<Ref> refs) throws Exception;
}
