/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.wli.sb.management.configuration;

/**
 * Opens and activates the sessions in which the configuration is changed.
 */
public interface SessionManagementMBean
{
    /** MBean type. */
    String TYPE = "com.bea.wli.sb.management.configuration.SessionManagementMBean";

    /**
     * @param session name of the new session
     * @throws Exception when the session cannot be created
     */
    void createSession(String session) throws Exception;

    /**
     * @param session name of the session
     * @param description description of the change
     * @throws Exception when the session cannot be activated
     */
    void activateSession(String session, String description) throws Exception;

    /**
     * @param session name of the session
     * @throws Exception when the session cannot be discarded
     */
    void discardSession(String session) throws Exception;
}
