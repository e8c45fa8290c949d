/*
 * Installs plugin files into the "analyticDataViewExt" subdirectory of a component directory.
 * setSetupContext must run before install or uninstall, because it creates the FileInstaller that
 * both use. The directory is looked up by the fixed UUID unless setRequestedDir supplied one
 * earlier. setup, remove and postInstall do nothing and report success.
 */
package com.qualara.adv.internal.ext;

import com.qualara.adv.ext.Copyright;
import com.qualara.setup.component.InstallServiceProvider;
import com.qualara.setup.component.SetupContext;
import com.qualara.setup.component.Setupable;
import com.qualara.setup.component.services.FileInstaller;
import com.qualara.setup.component.services.Services;
import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;

@Copyright()
public class AnalyticDataViewExtSPIInstaller implements Setupable, InstallServiceProvider {

    private static final String ANALYTIC_DATA_VIEW_EXT_SPI_UUID = "70d1c2ca-9d05-46d1-8888-d1e10b48b5d1";
    
    /*
     * Enabling Component
     */
    public void setSetupContext(SetupContext context) {
        fSetupContext = context;
        // setRequestedDir only takes effect if it is called before this method, because the
        // installer's directory is fixed here.
        if( fRequestedDir == null ) {
            fRequestedDir = Services.getComponentDirectory(ANALYTIC_DATA_VIEW_EXT_SPI_UUID);
        }
        fFileInstaller = new FileInstaller(new File(fRequestedDir, ANALYTIC_DATA_VIEW_EXT_SPI_DIRECTORY));
        // Tells the installer not to keep files that already exist.
        fFileInstaller.setKeepExistingFiles(false);
    }
    
    public boolean setup() {
        return true;
    }
    public boolean remove() {
        return true; // Nothing to do
    }

    /*
     * InstallServiceProvider implementation
     */
    public boolean install(InputStreamManager inputStreamManager, String pluginID) {
        return fFileInstaller.install(inputStreamManager, pluginID);
    }

    public boolean uninstall(String pluginID) {
        try {
            fFileInstaller.uninstall(pluginID);
            return true;
        }
        catch (Exception ex) {
            // Any exception is printed and turned into a false result instead of being thrown.
            ex.printStackTrace();
            return false;
        }
    }

    public boolean postInstall() {
        return true;
    }
        
    /*
     * Helper Methods
     */
    void setRequestedDir(File inRequestedDir) {
        fRequestedDir = inRequestedDir;
    }

    /*
     * Fields
     */
    public static final String ANALYTIC_DATA_VIEW_EXT_SPI_DIRECTORY = "analyticDataViewExt";
            
    private File fRequestedDir = null;
    private FileInstaller fFileInstaller;
    private SetupContext fSetupContext;

}
