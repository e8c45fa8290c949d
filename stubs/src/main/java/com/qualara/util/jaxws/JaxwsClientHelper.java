// Stand-in for the platform's JAX-WS client helper (platform library, not available here): sets
// a client's endpoint address and its message attachments through the standard request and
// response context keys.
package com.qualara.util.jaxws;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client settings.
 */
public final class JaxwsClientHelper
{
    private JaxwsClientHelper()
    {
    }

    /** Sends the client's requests to the address. */
    public static void setEndpointAddress(BindingProvider client, String address)
    {
        client.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
    }

    /**
     * Attaches content to the client's next requests, keyed by href. Attachments and MTOM do not
     * mix: when MTOM is on for the client (or a handler is null) nothing is attached and the
     * answer is false, so the caller sends the content by MTOM.
     */
    public static boolean setOutboundAttachmentsEx(BindingProvider client, Map<String, DataHandler> attachments)
    {
        Binding binding = client.getBinding();
        if (binding instanceof SOAPBinding && ((SOAPBinding) binding).isMTOMEnabled()
            || attachments.containsValue(null))
        {
            return false;
        }
        client.getRequestContext().put(MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS,
            new HashMap<String, DataHandler>(attachments));
        return true;
    }

    /** The attachments of the client's last answer, keyed by href (empty when none). */
    @SuppressWarnings("unchecked")
    public static Map<String, DataHandler> getInboundAttachments(BindingProvider client)
    {
        Map<String, DataHandler> inbound = (Map<String, DataHandler>) client.getResponseContext()
            .get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
        return inbound == null ? Collections.<String, DataHandler>emptyMap() : inbound;
    }
}
