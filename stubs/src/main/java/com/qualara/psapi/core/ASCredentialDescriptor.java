// Stand-in for the stream engine API (host program, not available here): the user and password a session signs in to an analytic server with.
package com.qualara.psapi.core;

/**
 * User name and password for an analytic-server source.
 */
public interface ASCredentialDescriptor
{
    String getUserName();

    String getPassword();
}
