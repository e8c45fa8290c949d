// Stand-in for the stream engine API (host program, not available here): the session's property factory (handed out by the session, not used further here).
package com.qualara.psapi.core;

/**
 * The session's property factory. The stand-in creates no property objects.
 */
public class PropertyFactory
{
}
