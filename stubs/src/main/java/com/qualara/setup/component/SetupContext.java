// Stand-in for the setup framework's context of a setup run (host program, not available here):
// the components here only keep it, so it carries nothing.
package com.qualara.setup.component;

/**
 * The context of one setup run, handed to each component.
 */
public class SetupContext
{
}
