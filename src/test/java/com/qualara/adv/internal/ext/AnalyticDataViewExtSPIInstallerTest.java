/*
 * Installs a plugin folder tree into analyticDataViewExt under a component folder, replaces it and
 * removes it again. plugin builds a temporary folder holding sub/ext.properties with the given
 * text, which install reads through an InputStreamManager. The first test sets the target folder
 * explicitly. The second leaves it unset and relies on the adv.component.dir system property,
 * which it clears in finally so later tests in the same JVM do not inherit it.
 */
package com.qualara.adv.internal.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualara.setup.component.SetupContext;
import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalyticDataViewExtSPIInstallerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call needs a distinct name, since TemporaryFolder.newFolder throws when the folder
     * already exists; this is why v1 and v2 differ.
     */
    private File plugin(String name, String version) throws Exception
    {
        File folder = tmp.newFolder(name);
        // The nested sub folder shows that the relative path is kept under analyticDataViewExt.
        new File(folder, "sub").mkdir();
        Files.write(new File(folder, "sub/ext.properties").toPath(), version.getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /** Install, install a changed version over it, uninstall; a second uninstall fails. */
    @Test
    public void installReplacesAndUninstallRemoves() throws Exception
    {
        File components = tmp.newFolder("components");
        AnalyticDataViewExtSPIInstaller installer = new AnalyticDataViewExtSPIInstaller();
        installer.setRequestedDir(components);
        // A SetupContext is supplied before any install call in both tests.
        installer.setSetupContext(new SetupContext());
        File installed = new File(components, "analyticDataViewExt/sub/ext.properties");

        assertTrue(installer.install(new InputStreamManager(plugin("v1", "version=1")), "p1"));
        assertEquals("version=1", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));
        // Installing again under the same id p1 overwrites the file, so version=2 replaces
        // version=1.
        assertTrue(installer.install(new InputStreamManager(plugin("v2", "version=2")), "p1"));
        assertEquals("version=2", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));

        assertTrue(installer.uninstall("p1"));
        assertFalse(installed.exists());
        // With p1 already removed, a second uninstall returns false instead of succeeding again.
        assertFalse(installer.uninstall("p1"));
    }

    /** Without a folder set, the component folder of the installer's UUID under the setting is used. */
    @Test
    public void componentFolderFromSetting() throws Exception
    {
        File components = tmp.newFolder("root");
        // The setting must be in place before install, because no requested folder is set on this
        // installer.
        System.setProperty("adv.component.dir", components.getPath());
        try
        {
            AnalyticDataViewExtSPIInstaller installer = new AnalyticDataViewExtSPIInstaller();
            installer.setSetupContext(new SetupContext());
            assertTrue(installer.install(new InputStreamManager(plugin("v1", "version=1")), "p1"));
            // The expected path puts the UUID folder between the setting and analyticDataViewExt.
            assertTrue(new File(components, "70d1c2ca-9d05-46d1-8888-d1e10b48b5d1/analyticDataViewExt/sub/ext.properties").isFile());
        }
        finally
        {
            System.clearProperty("adv.component.dir");
        }
    }
}
