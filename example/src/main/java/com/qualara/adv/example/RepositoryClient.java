/*
 * Walks one folder and one file through the content repository's web service wrapper in a fixed
 * order. It creates the folder under the root, then creates the file in it with the local file's
 * bytes as version v1. It switches the stub to MTOM and stores v2, reads v2 back and compares it
 * with the local file, renames the file and tests two paths. Last it deletes the folder and prints
 * the errors for the deleted file and for a wrapper with no user. Each step uses the identifier an
 * earlier step returned, so an exception part way leaves the folder in place.
 */
package com.qualara.adv.example;

import com.qualara.adv.ws.wrapper.ContentRepositoryWrapper;
import com.qualara.repository.schema.jaxb.Attachment;
import com.qualara.repository.schema.jaxb.File;
import com.qualara.repository.schema.jaxb.Folder;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;
import com.qualara.repository.schema.jaxb.Resource;
import com.qualara.repository.schema.jaxb.ResourcePath;
import com.qualara.repository.schema.jaxb.ResourceSpecifier;
import com.qualara.repository.schema.jaxb.Version;
import com.qualara.repository.store.LocalRepository;
import com.qualara.security.core.Subject;
import com.qualara.util.jaxws.JaxwsClientHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

/**
 * Plays a client of the content repository through ContentRepositoryWrapper: creates a folder and
 * a file with the content of a local file (as an attachment), stores a second version by MTOM,
 * reads the file back, renames it, checks folder paths, deletes both, and shows the errors for a
 * missing resource and a request without a user.
 * <p>
 * Arguments: <code>&lt;repository folder&gt; &lt;local file&gt; [&lt;folder name&gt;]</code>.
 * Setting: <code>adv.service.url.repository/ContentRepository</code> (default
 * http://localhost/repository/ContentRepository).
 */
public class RepositoryClient
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("Usage: RepositoryClient <repository folder> <local file> [<folder name>]");
            System.exit(2);
        }
        // Points the local repository folder property at the first argument before any wrapper is
        // built in this run.
        System.setProperty(LocalRepository.DIR_PROPERTY, args[0]);
        java.io.File local = new java.io.File(args[1]);
        // Without a third argument the folder is named client-demo; the same DataHandler supplies
        // the content of both versions, v1 and v2.
        String folderName = args.length > 2 ? args[2] : "client-demo";
        DataHandler content = new DataHandler(new FileDataSource(local));

        ContentRepositoryWrapper wrapper = new ContentRepositoryWrapper(new Subject(System.getProperty("user.name"), false));

        Folder folder = new Folder();
        folder.setName(folderName);
        IdentificationSpecifier folderId;
        try
        {
            // The parent is named by the path "/" rather than an id; a failure here prints the
            // exception and ends the run, since every later step needs the folder's identifier.
            folderId = wrapper.createResource(path("/"), specifier(folder, null), null);
        }
        catch (Exception e)
        {
            System.out.println("Create folder /" + folderName + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return;
        }
        System.out.println("Created folder /" + folderName + ": id " + folderId);

        File file = new File();
        file.setName(local.getName());
        // The MIME type is the one FileDataSource derives from the local file's name.
        file.setMimeType(content.getContentType());
        // The binary content carries one empty Attachment entry, while the bytes themselves travel
        // as the separate DataHandler argument.
        file.getBinaryContent().getAttachment().add(new Attachment());
        IdentificationSpecifier fileId = wrapper.createResource(folderId, specifier(file, "v1"), content);
        System.out.println("Created file (content as attachment): id " + fileId);

        SOAPBinding binding = (SOAPBinding) ((BindingProvider) wrapper.getStub()).getBinding();
        // MTOM is set on the stub's SOAP binding, so it stays on for this call and every later
        // call through this wrapper; the same File object is sent again, only labelled v2.
        binding.setMTOMEnabled(true);
        IdentificationSpecifier updated = wrapper.updateResource(folderId, specifier(file, "v2"), content);
        System.out.println("Updated file (MTOM on, content sent by MTOM): id " + updated);

        String id = fileId.getIdentifier().getValue();
        // Reads version v2 by the file's identifier value; the first attachment's href is then the
        // key into the stub's inbound attachments, looked up right after this call and before
        // another request goes out.
        ResourceSpecifier read = wrapper.getFile(id, null, "v2");
        String href = ((File) read.getResource()).getBinaryContent().getAttachment().get(0).getHref();
        try (InputStream in = JaxwsClientHelper.getInboundAttachments((BindingProvider) wrapper.getStub()).get(href)
            .getInputStream())
        {
            byte[] bytes = in.readAllBytes();
            System.out.println("Read back " + describe(read.getResource()) + ": " + bytes.length + " bytes, same as "
                + local.getName() + ": " + java.util.Arrays.equals(bytes, Files.readAllBytes(local.toPath())));
            String text = new String(bytes, StandardCharsets.UTF_8);
            // Prints at most the first 80 characters, with line breaks turned into spaces: a
            // 30-character file prints whole, as substring(0, 30).
            System.out.println("  starts: " + text.substring(0, Math.min(80, text.length())).replace('\n', ' '));
        }

        File renamed = new File();
        renamed.setName("renamed-" + local.getName());
        // The rename specifier holds a fresh File with only the new name and no label; the
        // identifier value id still finds the file afterwards.
        wrapper.renameResource(fileId, specifier(renamed, null));
        ResourceSpecifier after = wrapper.getResource(id, null, null);
        System.out.println("Renamed: " + describe(after.getResource()) + " labels " + after.getVersion().getLabel());

        // Compares a path that was created with a child path that never was.
        System.out.println("Path /" + folderName + " exists: " + wrapper.isResourceExisted("/" + folderName));
        System.out.println("Path /" + folderName + "/none exists: " + wrapper.isResourceExisted("/" + folderName + "/none"));

        // Deletes the folder by its identifier; the read by the file's id that follows is expected
        // to throw, and the catch prints its type and message.
        wrapper.deleteResource(folderId);
        System.out.println("Deleted folder /" + folderName + " (and the file in it)");
        try
        {
            wrapper.getResource(id, null, null);
        }
        catch (Exception e)
        {
            System.out.println("Get deleted file: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // A second wrapper built from scheme, host and port instead of a Subject, so its request
        // goes without a user; the error it gets is printed.
        ContentRepositoryWrapper anonymous = new ContentRepositoryWrapper("http", "localhost", 8080, "", "");
        try
        {
            anonymous.getResource(id, null, null);
        }
        catch (Exception e)
        {
            System.out.println("Request without a user: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Wraps a slash-separated path string as a ResourcePath identifier, so a resource can be named
     * by its place instead of its id.
     */
    private static IdentificationSpecifier path(String path)
    {
        ResourcePath p = new ResourcePath();
        p.setValue(path);
        IdentificationSpecifier spec = new IdentificationSpecifier();
        spec.setIdentifier(p);
        return spec;
    }

    /**
     * Pairs a resource with a Version; a null label leaves the version's label list empty.
     */
    private static ResourceSpecifier specifier(Resource resource, String label)
    {
        ResourceSpecifier spec = new ResourceSpecifier();
        spec.setResource(resource);
        Version version = new Version();
        if (label != null)
        {
            version.getLabel().add(label);
        }
        spec.setVersion(version);
        return spec;
    }

    private static String describe(Resource r)
    {
        return r.getPath() + " (" + r.getClass().getSimpleName() + " " + r.getId() + ")";
    }
}
