// Stand-in for the platform's access checker factory (security framework, not available here).
package com.qualara.security.access;

/**
 * Creates access checkers.
 */
public class AccessCheckerFactory
{
    public static AccessChecker createAccessChecker()
    {
        return new AccessChecker();
    }
}
