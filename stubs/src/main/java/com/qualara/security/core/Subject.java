// Stand-in for the platform's signed-in subject (security framework, not available here):
// a principal name and whether the sign-in marked the principal as restricted.
package com.qualara.security.core;

/**
 * The signed-in user of a session.
 */
public class Subject
{
    private final String m_name;
    private final boolean m_restricted;

    /**
     * @param name the principal name
     * @param restricted true when the sign-in marked the principal as restricted
     */
    public Subject(String name, boolean restricted)
    {
        m_name = name;
        m_restricted = restricted;
    }

    public boolean isRestricted()
    {
        return m_restricted;
    }

    @Override
    public String toString()
    {
        return m_name + (m_restricted ? " (restricted)" : "");
    }
}
