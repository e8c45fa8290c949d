/*
 * Drives ContentRepositoryWrapper against the LocalRepository in a temporary folder. setUp sets
 * the repository directory property, creates a wrapper for a named subject and creates the docs
 * folder under the root path, which each test fills with files; tearDown clears the property. spec
 * builds a ResourceSpecifier with a version label when one is given. file builds a text/plain File
 * with one empty Attachment, and content writes text to a temporary file and wraps it in a
 * DataHandler. expect runs a call and requires an exception of exactly the given class.
 */
package com.qualara.adv.ws.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.repository.schema.jaxb.Attachment;
import com.qualara.repository.schema.jaxb.File;
import com.qualara.repository.schema.jaxb.Folder;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;
import com.qualara.repository.schema.jaxb.Resource;
import com.qualara.repository.schema.jaxb.ResourcePath;
import com.qualara.repository.schema.jaxb.ResourceSpecifier;
import com.qualara.repository.schema.jaxb.Version;
import com.qualara.repository.store.LocalRepository;
import com.qualara.repository.ws.jaxws.ResourceAlreadyExistsException;
import com.qualara.repository.ws.jaxws.ResourceAuthorizationException;
import com.qualara.repository.ws.jaxws.ResourceNotFoundException;
import com.qualara.security.core.Subject;
import com.qualara.util.jaxws.JaxwsClientHelper;

import java.nio.file.Files;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repository client wrapper over the repository folder.
 */
public class ContentRepositoryWrapperTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentRepositoryWrapper wrapper;
    private IdentificationSpecifier docs;

    @Before
    public void setUp() throws Exception
    {
        // The property is set before the wrapper reaches the repository, so each test gets its own
        // store.
        System.setProperty(LocalRepository.DIR_PROPERTY, folder.newFolder("repo").getPath());
        wrapper = new ContentRepositoryWrapper(new Subject("tester", false));
        Folder f = new Folder();
        f.setName("docs");
        ResourcePath root = new ResourcePath();
        root.setValue("/");
        IdentificationSpecifier rootId = new IdentificationSpecifier();
        rootId.setIdentifier(root);
        // A folder is created without content, so the DataHandler is null.
        docs = wrapper.createResource(rootId, spec(f, null), null);
    }

    @After
    public void tearDown()
    {
        System.clearProperty(LocalRepository.DIR_PROPERTY);
    }

    @Test
    public void createsReadsRenamesFindsAndDeletes() throws Exception
    {
        IdentificationSpecifier id = wrapper.createResource(docs, spec(file("a.txt"), "v1"), content("hello"));
        String rid = id.getIdentifier().getValue();
        // The content is stored under the v1 label given in the specifier.
        assertArrayEquals("hello".getBytes(), LocalRepository.get().getContent(rid, "v1"));

        ResourceSpecifier got = wrapper.getFile(rid, null, "v1");
        // The first attachment's href is the key under which the stub's inbound attachments hold
        // the returned content.
        String href = ((File) got.getResource()).getBinaryContent().getAttachment().get(0).getHref();
        DataHandler dh = JaxwsClientHelper.getInboundAttachments((BindingProvider) wrapper.getStub()).get(href);
        assertArrayEquals("hello".getBytes(), dh.getInputStream().readAllBytes());

        // Renaming keeps the identifier rid while the path becomes /docs/b.txt.
        wrapper.renameResource(id, spec(file("b.txt"), null));
        assertEquals("/docs/b.txt", wrapper.getResource(rid, null, null).getResource().getPath());
        // As asserted, the check returns true for the folder and false both for the file and for a
        // missing path.
        assertTrue(wrapper.isResourceExisted("/docs"));
        assertFalse(wrapper.isResourceExisted("/docs/b.txt"));
        assertFalse(wrapper.isResourceExisted("/nothing"));

        // Deleting docs also removes the file inside it, leaving the repository with no ids.
        wrapper.deleteResource(docs);
        assertTrue(LocalRepository.get().ids().isEmpty());
    }

    @Test
    public void updateSendsTheContentByMtomWhenTheAttachmentIsNotTaken() throws Exception
    {
        IdentificationSpecifier first = wrapper.createResource(docs, spec(file("a.txt"), "v1"), content("one"));
        ((SOAPBinding) ((BindingProvider) wrapper.getStub()).getBinding()).setMTOMEnabled(true);
        // Updating the same path keeps the identifier, and the labels accumulate to [v1, v2], with
        // the new content stored under v2.
        IdentificationSpecifier second = wrapper.updateResource(docs, spec(file("a.txt"), "v2"), content("two"));
        assertEquals(first.getIdentifier().getValue(), second.getIdentifier().getValue());
        assertEquals("[v1, v2]", second.getVersion().getLabel().toString());
        assertArrayEquals("two".getBytes(), LocalRepository.get().getContent(second.getIdentifier().getValue(), "v2"));
    }

    @Test
    public void missingResourcesDuplicatesAndAnonymousRequestsFail() throws Exception
    {
        expect(ResourceNotFoundException.class, () -> wrapper.getResource("nope", null, null));
        String rid = wrapper.createResource(docs, spec(file("a.txt"), "v1"), content("x")).getIdentifier().getValue();
        expect(ResourceNotFoundException.class, () -> wrapper.getFile(rid, null, "v9"));
        Folder again = new Folder();
        again.setName("a.txt");
        // A folder named a.txt in docs clashes with the existing file.
        expect(ResourceAlreadyExistsException.class, () -> wrapper.createResource(docs, spec(again, null), null));
        // This wrapper has no subject and empty credentials; its request is refused with an
        // authorization error, while the existence check returns false instead of throwing.
        ContentRepositoryWrapper anonymous = new ContentRepositoryWrapper("http", "localhost", 8080, "", "");
        expect(ResourceAuthorizationException.class, () -> anonymous.getResource(rid, null, null));
        assertFalse(anonymous.isResourceExisted("/docs"));
    }

    interface Call
    {
        void run() throws Exception;
    }

    /**
     * The class is compared exactly, so a subclass of the expected type fails the test. When the
     * call completes, fail throws an AssertionError, which is no Exception and so escapes the
     * catch.
     */
    private static void expect(Class<? extends Exception> type, Call call)
    {
        try
        {
            call.run();
            fail("expected " + type.getSimpleName());
        }
        catch (Exception e)
        {
            assertEquals(type, e.getClass());
        }
    }

    private DataHandler content(String text) throws Exception
    {
        java.io.File f = folder.newFile();
        Files.write(f.toPath(), text.getBytes());
        return new DataHandler(new FileDataSource(f));
    }

    private static File file(String name)
    {
        File f = new File();
        f.setName(name);
        f.setMimeType("text/plain");
        // One empty attachment is added, and getFile later reads the href from this first
        // attachment.
        f.getBinaryContent().getAttachment().add(new Attachment());
        return f;
    }

    private static ResourceSpecifier spec(Resource r, String label)
    {
        ResourceSpecifier s = new ResourceSpecifier();
        s.setResource(r);
        // A Version is always set; only the label is optional.
        s.setVersion(new Version());
        if (label != null)
        {
            s.getVersion().getLabel().add(label);
        }
        return s;
    }
}
