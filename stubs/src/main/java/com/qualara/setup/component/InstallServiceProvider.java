// Stand-in for the setup framework's plug-in install service interface (host program, not
// available here): the framework asks a provider to install and uninstall plug-ins' files.
package com.qualara.setup.component;

import com.qualara.util.diraccess.InputStreamManager;

/**
 * Installs and uninstalls the files of plug-ins.
 */
public interface InstallServiceProvider
{
    /**
     * Installs the files the manager reads for the plug-in; true when done.
     */
    boolean install(InputStreamManager inputStreamManager, String pluginID);

    /**
     * Removes the files installed for the plug-in; true when done.
     */
    boolean uninstall(String pluginID);

    /**
     * Called once all plug-ins are installed; true when done.
     */
    boolean postInstall();
}
