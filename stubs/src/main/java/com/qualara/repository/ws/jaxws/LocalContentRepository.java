// Stand-in for the content repository web service's client (server program, not available here):
// answers each operation from the repository folder (adv.repository.dir, see LocalRepository)
// instead of sending SOAP messages. The endpoint address must be on this machine and the request
// must carry a security token (WSSecurityUtil). File content travels as attachments in the
// request and response contexts, named by href, as JaxwsClientHelper sets and reads them.
package com.qualara.repository.ws.jaxws;

import com.qualara.repository.schema.jaxb.DeliveryType;
import com.qualara.repository.schema.jaxb.File;
import com.qualara.repository.schema.jaxb.Folder;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;
import com.qualara.repository.schema.jaxb.Identifier;
import com.qualara.repository.schema.jaxb.Resource;
import com.qualara.repository.schema.jaxb.ResourceImplementationId;
import com.qualara.repository.schema.jaxb.ResourcePath;
import com.qualara.repository.schema.jaxb.ResourceSpecifier;
import com.qualara.repository.schema.jaxb.Version;
import com.qualara.repository.store.LocalRepository;
import com.qualara.security.ws.jaxws.WSSecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.Binding;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.log4j.Logger;

/**
 * A repository client answered from the repository folder.
 */
public class LocalContentRepository implements ContentRepository
{
    /** MIME type of folder resources in the repository folder. */
    public static final String FOLDER_MIME = "inode/directory";

    private final Map<String, Object> requestContext = new HashMap<String, Object>();
    private final Map<String, Object> responseContext = new HashMap<String, Object>();
    private final LocalBinding binding = new LocalBinding();

    // ---------------------------------------------------------------- operations

    @Override
    public IdentificationSpecifier createResource(IdentificationSpecifier parentId, ResourceSpecifier resourceSpecifier)
        throws RepositoryException
    {
        byte[] content = null;
        Resource res = resourceSpecifier.getResource();
        if (res instanceof File)
        {
            List<com.qualara.repository.schema.jaxb.Attachment> atts = ((File) res).getBinaryContent().getAttachment();
            content = new byte[0];
            if (!atts.isEmpty())
            {
                String href = atts.get(0).getHref();
                @SuppressWarnings("unchecked")
                Map<String, DataHandler> outbound = (Map<String, DataHandler>) requestContext
                    .get(MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS);
                DataHandler dh = outbound == null ? null : outbound.get(href);
                if (dh == null)
                {
                    throw new RepositoryException("No attachment sent for href " + href);
                }
                content = read(dh);
            }
        }
        return create(parentId, resourceSpecifier, content);
    }

    @Override
    public IdentificationSpecifier createResourceByMTOM(IdentificationSpecifier parentId,
        ResourceSpecifier resourceSpecifier, DataHandler content) throws RepositoryException
    {
        if (!binding.isMTOMEnabled())
        {
            throw new RepositoryException("MTOM is not enabled on this client");
        }
        return create(parentId, resourceSpecifier, content == null ? new byte[0] : read(content));
    }

    @Override
    public IdentificationSpecifier updateResource(IdentificationSpecifier targetId, ResourceSpecifier resourceSpecifier)
        throws RepositoryException
    {
        LocalRepository repo = open();
        String id = resolve(repo, targetId);
        Properties info = repo.getInfo(id);
        String oldPath = pathOf(info, id);
        String name = resourceSpecifier.getResource() == null ? null : resourceSpecifier.getResource().getName();
        String newPath = oldPath;
        if (name != null && !name.isEmpty() && !name.equals(info.getProperty("name")))
        {
            checkName(name);
            newPath = join(parentOf(oldPath), name);
            if (findByPath(repo, newPath) != null)
            {
                throw new ResourceAlreadyExistsException("A resource " + newPath + " already exists");
            }
            info.setProperty("name", name);
            // the resources under a renamed folder move with it
            for (String other : repo.ids())
            {
                Properties o = repo.getInfo(other);
                String p = pathOf(o, other);
                if (p.startsWith(oldPath + "/"))
                {
                    store(repo, other, o, newPath + p.substring(oldPath.length()), null, null);
                }
            }
        }
        store(repo, id, info, newPath, labels(resourceSpecifier.getVersion()), null);
        return specifier(repo, id);
    }

    @Override
    public void deleteResource(IdentificationSpecifier id) throws RepositoryException
    {
        LocalRepository repo = open();
        String rid = resolve(repo, id);
        String path = pathOf(repo.getInfo(rid), rid);
        for (String other : repo.ids())
        {
            if (pathOf(repo.getInfo(other), other).startsWith(path + "/"))
            {
                repo.delete(other);
            }
        }
        repo.delete(rid);
    }

    @Override
    public ResourceSpecifier getResource(IdentificationSpecifier id) throws RepositoryException
    {
        LocalRepository repo = open();
        String rid = resolve(repo, id);
        ResourceSpecifier spec = new ResourceSpecifier();
        spec.setResource(describe(repo, rid));
        spec.setVersion(specifier(repo, rid).getVersion());
        return spec;
    }

    @Override
    public ResourceSpecifier getFile(IdentificationSpecifier id, DeliveryType deliveryType, String contentId)
        throws RepositoryException
    {
        LocalRepository repo = open();
        String rid = resolve(repo, id);
        Resource res = describe(repo, rid);
        if (!(res instanceof File))
        {
            throw new ResourceNotFoundException("Resource " + rid + " is a folder, not a file");
        }
        byte[] content;
        try
        {
            content = repo.getContent(rid, label(id));
        }
        catch (FileNotFoundException e)
        {
            throw new ResourceNotFoundException(e.getMessage());
        }
        String href = contentId == null ? UUID.randomUUID().toString() : contentId;
        com.qualara.repository.schema.jaxb.Attachment att = new com.qualara.repository.schema.jaxb.Attachment();
        att.setHref(href);
        ((File) res).getBinaryContent().getAttachment().add(att);
        responseContext.put(MessageContext.INBOUND_MESSAGE_ATTACHMENTS,
            Collections.singletonMap(href, new DataHandler(new BytesDataSource(content, ((File) res).getMimeType(),
                res.getName()))));
        ResourceSpecifier spec = new ResourceSpecifier();
        spec.setResource(res);
        spec.setVersion(specifier(repo, rid).getVersion());
        return spec;
    }

    @Override
    public ResourceImplementationId getResourceImplementationId(IdentificationSpecifier id) throws RepositoryException
    {
        LocalRepository repo = open();
        ResourceImplementationId impl = new ResourceImplementationId();
        if (id.getIdentifier() instanceof ResourcePath)
        {
            String path = normalize(id.getIdentifier().getValue());
            String found = findByPath(repo, path);
            if (found != null)
            {
                if (!FOLDER_MIME.equals(repo.getInfo(found).getProperty("mimeType")))
                {
                    throw new ResourceNotFoundException("Resource " + path + " is not a folder");
                }
                impl.setValue(found);
                return impl;
            }
            if (!isImpliedFolder(repo, path))
            {
                throw new ResourceNotFoundException("No folder " + path);
            }
            impl.setValue("");
            return impl;
        }
        impl.setValue(resolve(repo, id));
        return impl;
    }

    // ---------------------------------------------------------------- BindingProvider

    @Override
    public Map<String, Object> getRequestContext()
    {
        return requestContext;
    }

    @Override
    public Map<String, Object> getResponseContext()
    {
        return responseContext;
    }

    @Override
    public Binding getBinding()
    {
        return binding;
    }

    @Override
    public EndpointReference getEndpointReference()
    {
        // This stub throws UnsupportedOperationException, whereas a JAX-WS proxy on a SOAP binding
        // returns an EndpointReference to the endpoint it calls.
        throw new UnsupportedOperationException("The stand-in client has no endpoint reference");
    }

    @Override
    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz)
    {
        // This stub throws UnsupportedOperationException for every class, whereas a JAX-WS proxy
        // returns a reference of the requested type and throws WebServiceException only for an
        // unsupported type.
        throw new UnsupportedOperationException("The stand-in client has no endpoint reference");
    }

    // ---------------------------------------------------------------- internals

    /**
     * Checks the endpoint (set, on this machine) and the security token, clears the last answer's
     * attachments and opens the repository folder.
     */
    private LocalRepository open() throws RepositoryException
    {
        Object address = requestContext.get(ENDPOINT_ADDRESS_PROPERTY);
        if (address == null)
        {
            throw new WebServiceException("No endpoint address set on the repository client");
        }
        try
        {
            // on this machine: a loopback address or one of this machine's interfaces
            String host = new URL(address.toString()).getHost();
            InetAddress addr = host.isEmpty() ? null : InetAddress.getByName(host);
            if (addr != null && !addr.isLoopbackAddress() && NetworkInterface.getByInetAddress(addr) == null)
            {
                throw new WebServiceException("Endpoint " + address + " is not on this machine");
            }
        }
        catch (IOException e)
        {
            throw new WebServiceException("Bad endpoint address " + address, e);
        }
        if (requestContext.containsKey(WSSecurityUtil.SUBJECT_TOKEN))
        {
            if (requestContext.get(WSSecurityUtil.SUBJECT_TOKEN) == null)
            {
                throw new ResourceAuthorizationException("The security token names no subject");
            }
        }
        else if (requestContext.containsKey(WSSecurityUtil.USERNAME_TOKEN))
        {
            Object user = requestContext.get(WSSecurityUtil.USERNAME_TOKEN);
            if (user == null || user.toString().isEmpty())
            {
                throw new ResourceAuthorizationException("The username token names no user");
            }
        }
        else
        {
            throw new ResourceAuthorizationException("The request carries no security token");
        }
        responseContext.remove(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
        Logger.getLogger(getClass()).debug("Repository request to " + address);
        return LocalRepository.get();
    }

    private IdentificationSpecifier create(IdentificationSpecifier parentId, ResourceSpecifier spec, byte[] content)
        throws RepositoryException
    {
        LocalRepository repo = open();
        Resource res = spec.getResource();
        if (res == null || res.getName() == null)
        {
            throw new RepositoryException("The resource to create has no name");
        }
        checkName(res.getName());
        String parentPath = folderPath(repo, parentId);
        String path = join(parentPath, res.getName());
        String labels = labels(spec.getVersion());
        String existing = findByPath(repo, path);
        if (existing == null && isImpliedFolder(repo, path))
        {
            throw new ResourceAlreadyExistsException("A resource " + path + " already exists");
        }
        if (existing != null)
        {
            boolean existingFolder = FOLDER_MIME.equals(repo.getInfo(existing).getProperty("mimeType"));
            if (existingFolder || content == null)
            {
                throw new ResourceAlreadyExistsException("A resource " + path + " already exists");
            }
            // a file of the same name gets the content as its new version
            Properties info = repo.getInfo(existing);
            if (res instanceof File && ((File) res).getMimeType() != null)
            {
                info.setProperty("mimeType", ((File) res).getMimeType());
            }
            store(repo, existing, info, path, labels, content);
            return specifier(repo, existing);
        }
        String id = UUID.randomUUID().toString();
        String mime = content == null ? FOLDER_MIME : ((File) res).getMimeType();
        try
        {
            repo.put(id, res.getName(), mime, path, labels, content);
        }
        catch (UncheckedIOException e)
        {
            throw new RepositoryDatabaseException(e.getMessage());
        }
        return specifier(repo, id);
    }

    /** Writes a resource back, adding labels and replacing path or content when given. */
    private static void store(LocalRepository repo, String id, Properties info, String path, String addLabels,
        byte[] content) throws RepositoryDatabaseException
    {
        Set<String> all = new LinkedHashSet<String>();
        for (String l : (info.getProperty("labels", "") + "," + (addLabels == null ? "" : addLabels)).split(","))
        {
            if (!l.trim().isEmpty())
            {
                all.add(l.trim());
            }
        }
        try
        {
            repo.put(id, info.getProperty("name"), info.getProperty("mimeType"), path, String.join(",", all), content);
        }
        catch (UncheckedIOException e)
        {
            throw new RepositoryDatabaseException(e.getMessage());
        }
    }

    /** The id a specifier names, checking that the version label it asks for exists. */
    private static String resolve(LocalRepository repo, IdentificationSpecifier spec) throws ResourceNotFoundException
    {
        if (spec == null || spec.getIdentifier() == null || spec.getIdentifier().getValue() == null)
        {
            throw new ResourceNotFoundException("No resource named");
        }
        String value = spec.getIdentifier().getValue();
        String id = spec.getIdentifier() instanceof ResourcePath ? findByPath(repo, normalize(value)) : value;
        if (id == null || !repo.exists(id))
        {
            throw new ResourceNotFoundException("Resource " + value + " not found");
        }
        String label = label(spec);
        if (label != null && !label.isEmpty() && !LocalRepository.LATEST.equals(label)
            && !(("," + repo.getInfo(id).getProperty("labels", "") + ",").replace(" ", "").contains("," + label + ",")))
        {
            throw new ResourceNotFoundException("Resource " + value + " has no version labelled " + label);
        }
        return id;
    }

    /** The path of the folder a parent specifier names (root "/" needs no resource). */
    private static String folderPath(LocalRepository repo, IdentificationSpecifier parentId) throws ResourceNotFoundException
    {
        if (parentId != null && parentId.getIdentifier() instanceof ResourcePath)
        {
            String path = normalize(parentId.getIdentifier().getValue());
            if ("/".equals(path) || findByPath(repo, path) != null || isImpliedFolder(repo, path))
            {
                String found = findByPath(repo, path);
                if (found != null && !FOLDER_MIME.equals(repo.getInfo(found).getProperty("mimeType")))
                {
                    throw new ResourceNotFoundException("Resource " + path + " is not a folder");
                }
                return path;
            }
            throw new ResourceNotFoundException("No folder " + path);
        }
        String id = resolve(repo, parentId);
        Properties info = repo.getInfo(id);
        if (!FOLDER_MIME.equals(info.getProperty("mimeType")))
        {
            throw new ResourceNotFoundException("Resource " + id + " is not a folder");
        }
        return pathOf(info, id);
    }

    private static String findByPath(LocalRepository repo, String path)
    {
        for (String id : repo.ids())
        {
            if (pathOf(repo.getInfo(id), id).equals(path))
            {
                return id;
            }
        }
        return null;
    }

    /** A folder named only by the paths of the resources under it. */
    private static boolean isImpliedFolder(LocalRepository repo, String path)
    {
        if ("/".equals(path))
        {
            return true;
        }
        for (String id : repo.ids())
        {
            if (pathOf(repo.getInfo(id), id).startsWith(path + "/"))
            {
                return true;
            }
        }
        return false;
    }

    private static Resource describe(LocalRepository repo, String id)
    {
        Properties info = repo.getInfo(id);
        Resource res;
        if (FOLDER_MIME.equals(info.getProperty("mimeType")))
        {
            res = new Folder();
        }
        else
        {
            File file = new File();
            file.setMimeType(info.getProperty("mimeType"));
            res = file;
        }
        res.setId(id);
        res.setName(info.getProperty("name", id));
        res.setPath(pathOf(info, id));
        return res;
    }

    private static IdentificationSpecifier specifier(LocalRepository repo, String id)
    {
        IdentificationSpecifier spec = new IdentificationSpecifier();
        Identifier identifier = new Identifier();
        identifier.setValue(id);
        spec.setIdentifier(identifier);
        Version version = new Version();
        for (String l : repo.getInfo(id).getProperty("labels", "").split(","))
        {
            if (!l.trim().isEmpty())
            {
                version.getLabel().add(l.trim());
            }
        }
        spec.setVersion(version);
        return spec;
    }

    /** The label a specifier asks for; null for none or the latest version. */
    private static String label(IdentificationSpecifier spec)
    {
        Version v = spec.getVersion();
        return v == null || v.isLatest() || v.getLabel().isEmpty() ? null : v.getLabel().get(0);
    }

    private static String labels(Version version)
    {
        return version == null ? null : String.join(",", version.getLabel());
    }

    private static String pathOf(Properties info, String id)
    {
        String path = info.getProperty("path");
        return normalize(path == null || path.isEmpty() ? info.getProperty("name", id) : path);
    }

    private static String normalize(String path)
    {
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/"))
        {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String parentOf(String path)
    {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private static String join(String folder, String name)
    {
        return "/".equals(folder) ? "/" + name : folder + "/" + name;
    }

    private static void checkName(String name) throws RepositoryException
    {
        if (name.isEmpty() || name.contains("/"))
        {
            throw new RepositoryException("Not a resource name: " + name);
        }
    }

    private static byte[] read(DataHandler dh) throws RepositoryException
    {
        try (InputStream in = dh.getInputStream())
        {
            return in.readAllBytes();
        }
        catch (IOException e)
        {
            throw new RepositoryException("Cannot read the content: " + e.getMessage());
        }
    }

    /** File content handed out as an attachment. */
    private static final class BytesDataSource implements DataSource
    {
        private final byte[] bytes;
        private final String type;
        private final String name;

        BytesDataSource(byte[] bytes, String type, String name)
        {
            this.bytes = bytes;
            this.type = type == null ? "application/octet-stream" : type;
            this.name = name;
        }

        @Override
        public InputStream getInputStream()
        {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public OutputStream getOutputStream() throws IOException
        {
            throw new IOException("Read only");
        }

        @Override
        public String getContentType()
        {
            return type;
        }

        @Override
        public String getName()
        {
            return name;
        }
    }

    /** The client's SOAP binding: only the MTOM switch matters here. */
    private static final class LocalBinding implements SOAPBinding
    {
        private boolean mtom;
        @SuppressWarnings("rawtypes")
        private List<Handler> handlers = new java.util.ArrayList<Handler>();
        private Set<String> roles = new java.util.HashSet<String>();

        @Override
        public boolean isMTOMEnabled()
        {
            return mtom;
        }

        @Override
        public void setMTOMEnabled(boolean flag)
        {
            mtom = flag;
        }

        @Override
        public Set<String> getRoles()
        {
            return roles;
        }

        @Override
        public void setRoles(Set<String> roles)
        {
            this.roles = roles;
        }

        @Override
        public SOAPFactory getSOAPFactory()
        {
            // This stub throws UnsupportedOperationException, whereas a JAX-WS SOAP binding
            // returns the SOAPFactory it uses to build messages.
            throw new UnsupportedOperationException("The stand-in client sends no SOAP messages");
        }

        @Override
        public MessageFactory getMessageFactory()
        {
            // This stub throws UnsupportedOperationException, whereas a JAX-WS SOAP binding
            // returns the MessageFactory it uses to build messages.
            throw new UnsupportedOperationException("The stand-in client sends no SOAP messages");
        }

        @SuppressWarnings("rawtypes")
        @Override
        public List<Handler> getHandlerChain()
        {
            return handlers;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void setHandlerChain(List<Handler> chain)
        {
            // The chain is only stored: this client sends no messages, so no handler ever runs. A
            // JAX-WS binding runs its handler chain on each outbound request and inbound response.
            handlers = chain;
        }

        @Override
        public String getBindingID()
        {
            return SOAP11HTTP_BINDING;
        }
    }
}
