package com.qualara.adv;

import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.schema.jaxb.Relationship;
import com.qualara.adv.schema.jaxb.Vocalization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads analytic data views (<code>dataview.xml</code>) and exports the BOM archive that the
 * rules vocabulary is read from.
 */
@Copyright
public final class AnalyticDataViewParserFactory
{
    /**
     * Name of the root element of a data view document.
     */
    static final String ROOT_ELEMENT = "analyticDataView"; //$NON-NLS-1$

    private static final Logger LOG = Logger.getLogger(AnalyticDataViewParserFactory.class);

    private static JAXBContext s_context;

    private AnalyticDataViewParserFactory()
    {
    }

    /**
     * @return a parser factory
     */
    public static AnalyticDataViewParserFactory newInstance()
    {
        return new AnalyticDataViewParserFactory();
    }

    private static synchronized JAXBContext getContext() throws JAXBException
    {
        if (s_context == null)
        {
            s_context = JAXBContext.newInstance(AnalyticDataView.class);
        }
        return s_context;
    }

    /**
     * Reads a data view document. Any binding error (unknown element, value that does not fit its
     * type) stops the reading; unknown attributes are ignored, and an enumeration value that is not
     * one of its constants reads as null.
     *
     * @param dataview the content of <code>dataview.xml</code>
     * @return the data view
     * @throws UnserializeException when there is no document, it is not XML, its root element is
     *         not <code>analyticDataView</code> or it has no <code>dataModel</code>
     * @throws JAXBException when the document does not bind to the data view schema
     */
    public AnalyticDataView parse(InputStream dataview) throws JAXBException, UnserializeException
    {
        if (dataview == null)
        {
            throw new UnserializeException("No data view document (is there a dataview.xml in the zip?)");
        }
        XMLStreamReader reader;
        try
        {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            reader = factory.createXMLStreamReader(dataview);
            reader.nextTag();
        }
        catch (XMLStreamException e)
        {
            throw new UnserializeException("Not an XML document: " + e.getMessage(), e);
        }
        if (!ROOT_ELEMENT.equals(reader.getLocalName()))
        {
            throw new UnserializeException("Not an analytic data view: the root element is <" + reader.getLocalName()
                + ">, expected <" + ROOT_ELEMENT + ">");
        }
        Unmarshaller unmarshaller = getContext().createUnmarshaller();
        // Warnings are logged; errors (unknown elements, bad values) end the reading.
        unmarshaller.setEventHandler(event -> {
            if (event.getSeverity() == ValidationEvent.WARNING)
            {
                LOG.warn(event.getMessage());
                return true;
            }
            return false;
        });
        AnalyticDataView view;
        try
        {
            view = unmarshaller.unmarshal(reader, AnalyticDataView.class).getValue();
        }
        catch (IllegalArgumentException e)
        {
            // a value that does not fit its type, for example a cacheTimeout that is no number
            throw new UnmarshalException(e.toString(), e);
        }
        catch (UnmarshalException e)
        {
            // the runtime leaves the message empty and links the cause: give the cause's text
            if (e.getMessage() != null || e.getLinkedException() == null)
            {
                throw e;
            }
            throw new UnmarshalException(e.getLinkedException().getMessage(), e.getLinkedException());
        }
        if (view.getDataModel() == null)
        {
            throw new UnserializeException("Not an analytic data view: <" + ROOT_ELEMENT + "> has no <dataModel>");
        }
        return view;
    }

    /**
     * Writes the BOM archive of a data view: for each BOM entry <code>&lt;entry&gt;.bom</code> (its
     * classes and members) and <code>&lt;entry&gt;_&lt;locale&gt;.voc</code> (its vocalization
     * text), one for each locale of its vocalizations and one for the default locale. The stream is
     * finished but not closed.
     *
     * @param view the data view
     * @param out where the zip goes
     * @throws UncheckedIOException when writing fails
     */
    public void exportILogBomArchive(AnalyticDataView view, OutputStream out)
    {
        try
        {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (BomEntry entry : view.getDataModel().getBomEntry())
            {
                putEntry(zip, entry.getName() + ".bom", getBomText(view, entry)); //$NON-NLS-1$
                for (Map.Entry<String, StringBuilder> voc : getVocTexts(entry).entrySet())
                {
                    putEntry(zip, entry.getName() + '_' + voc.getKey() + ".voc", voc.getValue().toString()); //$NON-NLS-1$
                }
            }
            zip.finish();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, String text) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * @return the concept name of a class: package and class name joined by a dot, or the class
     *         name alone when the package is empty
     */
    static String getConceptName(BomClassType bomClass)
    {
        String pkg = bomClass.getPackage();
        return pkg.isEmpty() ? bomClass.getClassName() : pkg + '.' + bomClass.getClassName();
    }

    private static String getBomText(AnalyticDataView view, BomEntry entry)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("# BOM entry ").append(entry.getName()).append('\n'); //$NON-NLS-1$
        for (BomClassType bomClass : entry.getBomClass())
        {
            sb.append("class ").append(getConceptName(bomClass)).append('\n'); //$NON-NLS-1$
            for (BaseMemberAttribute attr : bomClass.getBaseMemberAttribute())
            {
                if (attr.isCollection())
                {
                    sb.append("collection ").append(getElementConcept(view, bomClass, attr)); //$NON-NLS-1$
                }
                else
                {
                    sb.append("attribute ").append(attr.getType()); //$NON-NLS-1$
                }
                sb.append(' ').append(attr.getName()).append('\n');
            }
            for (DerivedMemberAttribute attr : bomClass.getDerivedMemberAttribute())
            {
                sb.append("derived ").append(attr.getType()).append(' ').append(attr.getName()).append('\n'); //$NON-NLS-1$
            }
            sb.append("end\n"); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * The element concept of a collection attribute is the class at the other end of its
     * relationship; without one it is the attribute's type.
     */
    private static String getElementConcept(AnalyticDataView view, BomClassType owner, BaseMemberAttribute attr)
    {
        for (Relationship r : view.getDataModel().getRelationship())
        {
            if (r.getId() != null && r.getId().equals(attr.getRelationshipId()))
            {
                String otherId = owner.getClassId().equals(r.getSrcClassId()) ? r.getTargetClassId() : r.getSrcClassId();
                BomClassType other = findClass(view, otherId);
                if (other != null)
                {
                    return getConceptName(other);
                }
            }
        }
        return attr.getType();
    }

    private static BomClassType findClass(AnalyticDataView view, String classId)
    {
        for (BomEntry entry : view.getDataModel().getBomEntry())
        {
            for (BomClassType bomClass : entry.getBomClass())
            {
                if (bomClass.getClassId().equals(classId))
                {
                    return bomClass;
                }
            }
        }
        return null;
    }

    /**
     * @return the vocalization text of the entry per locale; the default locale is always there
     */
    private static Map<String, StringBuilder> getVocTexts(BomEntry entry)
    {
        String defaultLocale = Locale.getDefault().toString();
        Map<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
        List<Vocalization> vocalizations = entry.getVocalization();
        for (Vocalization voc : vocalizations)
        {
            String locale = (voc.getLocale() == null || voc.getLocale().isEmpty()) ? defaultLocale : voc.getLocale();
            String text = (voc.getParsedVocalization() != null) ? voc.getParsedVocalization() : voc.getUnparsedVocalization();
            StringBuilder sb = texts.get(locale);
            if (sb == null)
            {
                sb = new StringBuilder();
                texts.put(locale, sb);
            }
            else
            {
                sb.append('\n');
            }
            if (text != null)
            {
                sb.append(text);
            }
        }
        if (!texts.containsKey(defaultLocale))
        {
            texts.put(defaultLocale, new StringBuilder("# no vocalization for this locale: terms are the names\n")); //$NON-NLS-1$
        }
        return texts;
    }
}
