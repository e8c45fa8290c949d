/*
 * Wraps a JAX-WS content repository client so callers can create, update, rename, delete, fetch
 * and probe resources without handling binding setup. One constructor points the stub at a URL
 * resolved from a service id and attaches a binary security token for a Subject; the other builds
 * the URL from protocol, host, port and a fixed path and attaches a username token. Create and
 * update first try to bind the content as a SOAP attachment keyed by a random UUID, and fall back
 * to MTOM upload when that binding reports failure.
 */
package com.qualara.adv.ws.wrapper;

import com.qualara.adv.Copyright;
import com.qualara.capabilities.service.ServiceServices;
import com.qualara.repository.schema.jaxb.Attachment;
import com.qualara.repository.schema.jaxb.DeliveryType;
import com.qualara.repository.schema.jaxb.File;
import com.qualara.repository.schema.jaxb.HierarchyType;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;
import com.qualara.repository.schema.jaxb.Identifier;
import com.qualara.repository.schema.jaxb.Resource;
import com.qualara.repository.schema.jaxb.ResourceImplementationId;
import com.qualara.repository.schema.jaxb.ResourcePath;
import com.qualara.repository.schema.jaxb.ResourceSpecifier;
import com.qualara.repository.schema.jaxb.Version;
import com.qualara.repository.ws.jaxws.ContentRepository;
import com.qualara.repository.ws.jaxws.ContentRepositoryService;
import com.qualara.repository.ws.jaxws.RepositoryDatabaseException;
import com.qualara.repository.ws.jaxws.RepositoryException;
import com.qualara.repository.ws.jaxws.ResourceAlreadyExistsException;
import com.qualara.repository.ws.jaxws.ResourceAuthorizationException;
import com.qualara.repository.ws.jaxws.ResourceConcurrencyException;
import com.qualara.repository.ws.jaxws.ResourceNotFoundException;
import com.qualara.security.core.Subject;
import com.qualara.security.ws.jaxws.WSSecurityUtil;
import com.qualara.util.jaxws.JaxwsClientHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

@Copyright("\r\n" + "\r\n" + "Licensed Materials - Property of Northwind\r\n"
		+ "\r\n" + "Northwind Products: C&DS Analytic Object\r\n" + "\r\n"
		+ "© Copyright Northwind Ltd. 2012, 2016\r\n" + "\r\n"
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n"
		+ "Schedule Contract with Northwind Ltd.\r\n" + "\r\n")
public class ContentRepositoryWrapper {

	/**
	 * Single client stub shared by every call; endpoint, security token, outbound attachments and
	 * MTOM settings all accumulate on its binding.
	 */
	private ContentRepository stub = null;
	/**
	 * Assigned only by the Subject constructor, so getSubject returns null for wrappers built with
	 * username and password.
	 */
	private Subject subject;
	private static final String CR_END_POINT = "/cr-ws/services/ContentRepository";
	private static final String CR_END_POINT_ID = "repository/ContentRepository";

	/**
	 * Resolves the endpoint through ServiceServices using the registered id, then adds a binary
	 * security token derived from the subject.
	 */
	public ContentRepositoryWrapper(Subject subject) {
		URL fullPath = ServiceServices.getURL(CR_END_POINT_ID);
		ContentRepositoryService contentRepositoryService = new ContentRepositoryService();
		stub = contentRepositoryService.getContentRepository();
		JaxwsClientHelper.setEndpointAddress((BindingProvider) stub,
				fullPath.toString());
		WSSecurityUtil.addBinarySecurityToken(stub, subject);
		this.subject = subject;
	}

	/**
	 * A MalformedURLException from the URL constructor is rethrown as an unchecked
	 * IllegalArgumentException.
	 */
	public ContentRepositoryWrapper(String protocol, String host, int port,
			String username, String password) {

		try {
			URL url = new URL(protocol, host, port, CR_END_POINT);
			ContentRepositoryService contentRepositoryService = new ContentRepositoryService();
			stub = contentRepositoryService.getContentRepository();
			JaxwsClientHelper.setEndpointAddress((BindingProvider) stub,
					url.toString());

		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		WSSecurityUtil.addUsernameToken(stub, username, password);
	}

	/**
	 * Exposes the live stub, so binding changes made through it also affect this wrapper's later
	 * calls.
	 */
	public ContentRepository getStub() {
		return stub;
	}

	public IdentificationSpecifier createResource(
			IdentificationSpecifier parentId,
			ResourceSpecifier resourceSpecifier, DataHandler dh)
			throws ResourceNotFoundException,
			ResourceAuthorizationException,
			ResourceAlreadyExistsException,
			ResourceConcurrencyException,
			RepositoryDatabaseException,
			RepositoryException, RemoteException {

		// Returns false only when a File with at least one attachment could not be bound; non-File
		// resources and files without attachments go the plain route.
		boolean bAttached = appendAttachment(resourceSpecifier, dh);

		IdentificationSpecifier returnedId;
		if (bAttached) {
			returnedId = stub.createResource(parentId, resourceSpecifier);
		} else {
			BindingProvider webServiceBinding = (BindingProvider) stub;
			SOAPBinding binding = (SOAPBinding) webServiceBinding.getBinding();
			// MTOM stays enabled on the shared stub for all subsequent calls, not just this
			// upload.
			binding.setMTOMEnabled(true);
			returnedId = stub.createResourceByMTOM(parentId, resourceSpecifier,
					dh);
		}

		return returnedId;
	}

	public void deleteResource(IdentificationSpecifier id)
			throws ResourceNotFoundException,
			ResourceAuthorizationException,
			RepositoryDatabaseException,
			RepositoryException, RemoteException {
		stub.deleteResource(id);
	}

	/**
	 * Sends the specifier through updateResource against the target id and returns the id the
	 * service reports.
	 */
	@SuppressWarnings("unused")
	public IdentificationSpecifier renameResource(
			IdentificationSpecifier targetId,
			ResourceSpecifier resourceSpecifier)
			throws ResourceNotFoundException, ResourceAuthorizationException,
			ResourceAlreadyExistsException, ResourceConcurrencyException,
			RepositoryDatabaseException, RepositoryException, RemoteException {

		IdentificationSpecifier returnedId = stub.updateResource(targetId,
				resourceSpecifier);

		return returnedId;
	}

	/**
	 * Builds an id-plus-version specifier; the marker is set even when null, while the label list
	 * gets an entry only for a non-null label.
	 */
	@SuppressWarnings("unused")
	public ResourceSpecifier getResource(String id, String marker, String label)
			throws ResourceNotFoundException,
			ResourceAuthorizationException,
			RepositoryDatabaseException,
			RepositoryException, RemoteException {

		IdentificationSpecifier idSpec = new IdentificationSpecifier();
		// id
		Identifier identifier = new Identifier();
		identifier.setValue(id);
		idSpec.setIdentifier(identifier);

		// version
		Version version = new Version();
		version.setMarker(marker);
		if (label != null) {
			version.getLabel().add(label);
		}
		idSpec.setVersion(version);

		ResourceSpecifier resource = stub.getResource(idSpec);
		return resource;
	}

	/**
	 * Uses the same attachment-or-MTOM decision as createResource, calling the stub's
	 * createResource or createResourceByMTOM under the given folder id.
	 */
	public IdentificationSpecifier updateResource(
			IdentificationSpecifier parentFolderResourceId,
			ResourceSpecifier resourceSpecifier, DataHandler dh)
			throws ResourceNotFoundException,
			ResourceAuthorizationException,
			ResourceAlreadyExistsException,
			ResourceConcurrencyException,
			RepositoryDatabaseException,
			RepositoryException, RemoteException {

		boolean bAttached = appendAttachment(resourceSpecifier, dh);

		IdentificationSpecifier returnedId = null;
		if (bAttached) {
			returnedId = stub.createResource(parentFolderResourceId,
					resourceSpecifier);
		} else {
			BindingProvider webServiceBinding = (BindingProvider) stub;
			SOAPBinding binding = (SOAPBinding) webServiceBinding.getBinding();
			binding.setMTOMEnabled(true);
			returnedId = stub.createResourceByMTOM(parentFolderResourceId,
					resourceSpecifier, dh);
		}

		return returnedId;
	}

	/**
	 * Returns true when no binding was attempted or the binding succeeded; only the first
	 * attachment in the list is linked to the data handler.
	 */
	private boolean appendAttachment(ResourceSpecifier resourceSpecifier,
			DataHandler dh) {
		boolean ret = true;

		Resource res = resourceSpecifier.getResource();
		if (res instanceof File) {
			File file = (File) res;
			List<Attachment> atts = file.getBinaryContent().getAttachment();

			if (atts != null) {
				if (atts.size() > 0) {

					Attachment att = atts.get(0);
					// A fresh UUID per call ties the attachment's href to the outbound attachment
					// map entry with the same key.
					String attachmentId = UUID.randomUUID().toString();
					att.setHref(attachmentId);
					// The result from the helper decides whether the caller sends inline or falls
					// back to MTOM.
					ret = JaxwsClientHelper.setOutboundAttachmentsEx(
							(BindingProvider) stub,
							Collections.singletonMap(attachmentId, dh));

				}
			}
		}

		return ret;
	}

	/**
	 * Unlike getResource, the marker is set only when non-null, so a null marker leaves the
	 * version without one.
	 */
	@SuppressWarnings("unused")
	public ResourceSpecifier getFile(String id, String marker, String label)
			throws ResourceNotFoundException,
			ResourceAuthorizationException,
			RepositoryDatabaseException,
			RepositoryException, RemoteException {

		IdentificationSpecifier idSpec = new IdentificationSpecifier();
		// id
		Identifier identifier = new Identifier();
		identifier.setValue(id);
		idSpec.setIdentifier(identifier);

		// version
		Version version = new Version();
		if (marker != null)
			version.setMarker(marker);
		if (label != null)
			version.getLabel().add(label);
		idSpec.setVersion(version);

		// Requests the file content with DIME delivery and passes null for the third argument.
		return stub.getFile(idSpec, DeliveryType.DIME, null);
	}

	public Subject getSubject() {
		return this.subject;
	}

	/**
	 * Looks the path up as a folder hierarchy path; a null implementation id or a
	 * RepositoryException both yield false.
	 */
	@SuppressWarnings("unused")
	public boolean isResourceExisted(String path) {
		IdentificationSpecifier idSpec = new IdentificationSpecifier();
		ResourcePath id = new ResourcePath();
		id.setHierarchyType(HierarchyType.FOLDER);
		id.setValue(path);
		idSpec.setIdentifier(id);
		try {
			ResourceImplementationId resImpl = stub
					.getResourceImplementationId(idSpec);
			if (resImpl == null) {
				return false;
			}

			return true;
		} catch (RepositoryException e) {
			return false;
		}
	}

}
