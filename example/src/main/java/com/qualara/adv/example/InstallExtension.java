package com.qualara.adv.example;

import com.qualara.adv.internal.ext.AnalyticDataViewExtSPIInstaller;
import com.qualara.setup.component.SetupContext;
import com.qualara.setup.component.services.Services;
import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Plays the setup framework for the analytic data view extension installer: installs a plug-in,
 * lists the installed files, installs a changed version over it, uninstalls it and lists again.
 * <p>
 * Arguments: <code>&lt;plug-in id&gt; &lt;plug-in folder or zip&gt; &lt;changed version folder or zip&gt;</code>.
 * Setting: <code>adv.component.dir</code>, the folder holding the components' folders.
 */
public class InstallExtension
{
    public static void main(String[] args) throws IOException
    {
        if (args.length != 3)
        {
            System.err.println("Usage: InstallExtension <plug-in id> <plug-in folder or zip> <changed version folder or zip>"
                    + " (setting -D" + Services.COMPONENT_DIR_PROPERTY + "=<components folder>)");
            System.exit(2);
        }
        String pluginId = args[0];
        String root = System.getProperty(Services.COMPONENT_DIR_PROPERTY);
        if (root == null)
        {
            System.err.println("Set -D" + Services.COMPONENT_DIR_PROPERTY + "=<components folder>");
            System.exit(2);
        }

        AnalyticDataViewExtSPIInstaller installer = new AnalyticDataViewExtSPIInstaller();
        installer.setSetupContext(new SetupContext());
        System.out.println("setup: " + installer.setup());

        System.out.println("install " + pluginId + " from " + args[1] + ": "
                + installer.install(new InputStreamManager(new File(args[1])), pluginId));
        list(new File(root));
        System.out.println("install " + pluginId + " from " + args[2] + ": "
                + installer.install(new InputStreamManager(new File(args[2])), pluginId));
        list(new File(root));
        System.out.println("postInstall: " + installer.postInstall());

        System.out.println("uninstall " + pluginId + ": " + installer.uninstall(pluginId));
        list(new File(root));
        System.out.println("uninstall " + pluginId + " again: " + installer.uninstall(pluginId));
        System.out.println("remove: " + installer.remove());
    }

    /**
     * Prints each file under the components folder with its size and first line (list files of
     * the installer, whose names start with a dot, are left out).
     */
    private static void list(File root) throws IOException
    {
        System.out.println("  files under " + root + ":");
        if (!root.isDirectory())
        {
            System.out.println("    (none)");
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root.toPath()))
        {
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().startsWith("."))
                    .sorted().collect(Collectors.toList());
        }
        if (files.isEmpty())
        {
            System.out.println("    (none)");
        }
        for (Path file : files)
        {
            // a plug-in may hold binary files (jars): they show no first line
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            System.out.println("    " + root.toPath().relativize(file) + " (" + Files.size(file) + " bytes): "
                    + (text.indexOf('\uFFFD') >= 0 || text.indexOf('\0') >= 0 ? "(binary)" : text.split("\r?\n", 2)[0]));
        }
    }
}
