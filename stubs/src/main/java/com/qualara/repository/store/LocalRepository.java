// Stand-in for the content repository server's storage (server program, not available here):
// resources kept in a folder on this machine named by the system property adv.repository.dir.
// Layout: <dir>/<resourceId>/content (the bytes) and <dir>/<resourceId>/resource.properties
// (keys name, mimeType, path, labels = comma-separated version labels).
package com.qualara.repository.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A content repository kept in a folder: one sub-folder per resource id.
 */
public class LocalRepository
{
    /** Setting naming the repository folder. */
    public static final String DIR_PROPERTY = "adv.repository.dir";

    /** Label that always takes the resource. */
    public static final String LATEST = "LATEST";

    private static final String CONTENT = "content";
    private static final String INFO = "resource.properties";

    private final File dir;

    private LocalRepository(File dir)
    {
        this.dir = dir;
    }

    /**
     * The store for the current setting (adv.repository.dir; the working folder's
     * "repository" sub-folder when unset).
     */
    public static LocalRepository get()
    {
        String name = System.getProperty(DIR_PROPERTY);
        return new LocalRepository(new File(name == null || name.isEmpty() ? "repository" : name));
    }

    /**
     * The bytes of a resource for a version label (null, empty or LATEST take the resource).
     */
    public byte[] getContent(String id, String label) throws FileNotFoundException
    {
        Properties info = getInfo(id);
        if (info == null || !new File(folder(id), CONTENT).isFile())
        {
            throw new FileNotFoundException("No resource " + id + " in " + dir);
        }
        if (label != null && !label.isEmpty() && !LATEST.equals(label) && !hasLabel(info, label))
        {
            throw new FileNotFoundException("No label " + label + " on resource " + id);
        }
        try
        {
            return Files.readAllBytes(new File(folder(id), CONTENT).toPath());
        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the repository holds the resource. */
    public boolean exists(String id)
    {
        return valid(id) && new File(folder(id), INFO).isFile();
    }

    /** The resource's properties (name, mimeType, path, labels), null when absent. */
    public Properties getInfo(String id)
    {
        if (!exists(id))
        {
            return null;
        }
        Properties info = new Properties();
        try (InputStream in = new FileInputStream(new File(folder(id), INFO)))
        {
            info.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return info;
    }

    /** Stores (or replaces) a resource; a null content keeps the stored bytes (or none for a folder). */
    public void put(String id, String name, String mimeType, String path, String labels, byte[] content)
    {
        File folder = folder(id);
        folder.mkdirs();
        Properties info = new Properties();
        set(info, "name", name);
        set(info, "mimeType", mimeType);
        set(info, "path", path);
        set(info, "labels", labels);
        try
        {
            if (content != null)
            {
                Files.write(new File(folder, CONTENT).toPath(), content);
            }
            try (OutputStream out = new FileOutputStream(new File(folder, INFO)))
            {
                info.store(out, "resource " + id);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Removes a resource (nothing when absent). */
    public void delete(String id)
    {
        if (!valid(id))
        {
            return;
        }
        File folder = folder(id);
        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                f.delete();
            }
        }
        folder.delete();
    }

    /** The ids of the stored resources, sorted. */
    public List<String> ids()
    {
        List<String> ids = new ArrayList<String>();
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (new File(f, INFO).isFile())
                {
                    ids.add(f.getName());
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    private File folder(String id)
    {
        if (!valid(id))
        {
            throw new IllegalArgumentException("Not a resource id: " + id);
        }
        return new File(dir, id);
    }

    private static boolean valid(String id)
    {
        return id != null && !id.isEmpty() && !id.contains("/") && !id.contains("\\") && !id.startsWith(".");
    }

    private static boolean hasLabel(Properties info, String label)
    {
        for (String l : info.getProperty("labels", "").split(","))
        {
            if (l.trim().equals(label))
            {
                return true;
            }
        }
        return false;
    }

    private static void set(Properties info, String key, String value)
    {
        if (value != null)
        {
            info.setProperty(key, value);
        }
    }
}
