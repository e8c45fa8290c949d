// Stand-in for the setup framework's component interface (host program, not available here):
// the framework hands a component its context, then asks it to set itself up or remove itself.
package com.qualara.setup.component;

/**
 * A component the setup framework enables.
 */
public interface Setupable
{
    /**
     * Hands the component the context of the current setup run.
     */
    void setSetupContext(SetupContext context);

    /**
     * Sets the component up; true when done.
     */
    boolean setup();

    /**
     * Removes the component; true when done.
     */
    boolean remove();
}
