// Stand-in for the setup framework's services (host program, not available here): the folder of
// an installed component is <adv.component.dir>/<component uuid>, from a setting on this machine.
package com.qualara.setup.component.services;

import java.io.File;

/**
 * Services the setup framework offers its components.
 */
public class Services
{
    /**
     * Setting naming the folder that holds one sub-folder per component.
     */
    public static final String COMPONENT_DIR_PROPERTY = "adv.component.dir";

    /**
     * Returns the folder of the component with the given UUID.
     *
     * @param uuid the component's UUID
     * @return the folder <code>&lt;adv.component.dir&gt;/&lt;uuid&gt;</code>
     * @throws IllegalStateException when the setting is not given
     */
    public static File getComponentDirectory(String uuid)
    {
        String root = System.getProperty(COMPONENT_DIR_PROPERTY);
        if (root == null || root.length() == 0)
        {
            throw new IllegalStateException("Setting " + COMPONENT_DIR_PROPERTY + " names no component folder");
        }
        return new File(root, uuid);
    }
}
