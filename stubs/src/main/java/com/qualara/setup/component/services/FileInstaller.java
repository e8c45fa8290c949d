// Stand-in for the setup framework's file installer (host program, not available here): copies a
// plug-in's files into a folder and remembers them per plug-in id in a list file there
// (.<pluginId>.files), so a later uninstall, also in another run, removes them.
package com.qualara.setup.component.services;

import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Installs plug-ins' files into one folder.
 */
public class FileInstaller
{
    private final File m_folder;

    private boolean m_keepExistingFiles = true;

    /**
     * @param folder the folder the files go to; created on first install
     */
    public FileInstaller(File folder)
    {
        m_folder = folder;
    }

    /**
     * @param keep true to leave a file already there untouched, false to replace it
     */
    public void setKeepExistingFiles(boolean keep)
    {
        m_keepExistingFiles = keep;
    }

    /**
     * Copies every file of the plug-in into the folder, keeping its relative path.
     *
     * @return true when all files were copied; false (the cause logged) otherwise
     */
    public boolean install(InputStreamManager inputStreamManager, String pluginID)
    {
        try
        {
            Set<String> installed = readList(pluginID);
            Path root = m_folder.toPath().toAbsolutePath().normalize();
            for (String name : inputStreamManager.getNames())
            {
                Path target = root.resolve(name).normalize();
                if (!target.startsWith(root) || target.equals(root))
                {
                    throw new IOException("File " + name + " of plug-in " + pluginID + " lies outside " + root);
                }
                if (m_keepExistingFiles && Files.exists(target))
                {
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = inputStreamManager.getInputStream(name))
                {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                installed.add(name);
                // Written after each file, so a failed install can still be uninstalled.
                writeList(pluginID, installed);
            }
            return true;
        }
        catch (IOException e)
        {
            Logger.getLogger(FileInstaller.class).error("Unable to install plug-in " + pluginID, e);
            return false;
        }
    }

    /**
     * Removes the files installed for the plug-in, and folders left empty.
     *
     * @throws IOException when no files are installed for the plug-in or one cannot be removed
     */
    public void uninstall(String pluginID) throws IOException
    {
        File list = listFile(pluginID);
        if (!list.isFile())
        {
            throw new FileNotFoundException("No files are installed for plug-in " + pluginID + " in " + m_folder);
        }
        Path root = m_folder.toPath().toAbsolutePath().normalize();
        for (String name : readList(pluginID))
        {
            Path file = root.resolve(name).normalize();
            Files.deleteIfExists(file);
            for (Path parent = file.getParent(); !parent.equals(root) && isEmptyFolder(parent); parent = parent.getParent())
            {
                Files.delete(parent);
            }
        }
        Files.delete(list.toPath());
    }

    private static boolean isEmptyFolder(Path folder) throws IOException
    {
        String[] names = folder.toFile().list();
        return names != null && names.length == 0;
    }

    private File listFile(String pluginID)
    {
        return new File(m_folder, "." + pluginID + ".files");
    }

    private Set<String> readList(String pluginID) throws IOException
    {
        Set<String> names = new LinkedHashSet<String>();
        File list = listFile(pluginID);
        if (list.isFile())
        {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
            {
                if (line.length() > 0)
                {
                    names.add(line);
                }
            }
        }
        return names;
    }

    private void writeList(String pluginID, Set<String> names) throws IOException
    {
        Files.write(listFile(pluginID).toPath(), names, StandardCharsets.UTF_8);
    }
}
