/*
 * Prints a data view found in a zip. main copies the zip's dataview.xml entry into a byte array
 * and parses it into an AnalyticDataView for printView. It also builds an AnalyticDataViewBuilder
 * from a second stream over the same bytes for printBuilder. printView walks BOM entries and their
 * classes, then relationships, then access plans with their data sources, stream nodes, overrides,
 * filters and field mappings. Small helpers format class names, nodes, descriptions and multi-line
 * text. An unreadable view ends the program with status 1.
 */
package com.qualara.adv.example;

import com.qualara.adv.AnalyticDataViewBuilder;
import com.qualara.adv.AnalyticDataViewBuilderFactory;
import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.AnalyticObjectHelper;
import com.qualara.adv.UnserializeException;
import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.DataBranch;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.schema.jaxb.FieldToAttributeMapping;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.adv.schema.jaxb.PropertyType;
import com.qualara.adv.schema.jaxb.Relationship;
import com.qualara.adv.schema.jaxb.SourceNodeOverride;
import com.qualara.adv.schema.jaxb.StreamNodeField;
import com.qualara.adv.schema.jaxb.StreamNodeType;
import com.qualara.adv.schema.jaxb.StreamSourceNode;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;

/**
 * Plays a reader of data views: reads <code>dataview.xml</code> from a zip a user made, prints the
 * view's classes, relationships and access plans, then the builder's lists.
 * <p>
 * Usage: <code>ReadView &lt;view.zip&gt;</code>
 */
public final class ReadView
{
    /**
     * The private constructor prevents instances; only the static entry point is used.
     */
    private ReadView()
    {
    }

    public static void main(String[] args) throws IOException
    {
        // Anything other than exactly one argument prints usage and exits with status 2.
        if (args.length != 1)
        {
            System.err.println("usage: ReadView <view.zip>");
            System.exit(2);
        }
        byte[] dataview;
        try (InputStream zip = new FileInputStream(args[0]))
        {
            // The entry is copied into memory inside the block, before the zip file stream is
            // closed by try-with-resources.
            InputStream entry = new AnalyticObjectHelper(zip).getDataview();
            dataview = (entry == null) ? null : IOUtils.toByteArray(entry);
        }
        catch (JAXBException e)
        {
            // A JAXBException from the helper is rethrown unchecked, since main declares only
            // IOException.
            throw new IllegalStateException(e);
        }
        try
        {
            // When the zip has no dataview entry, null is handed to the parser.
            AnalyticDataView view = AnalyticDataViewParserFactory.newInstance()
                .parse(dataview == null ? null : new ByteArrayInputStream(dataview));
            printView(view);
            // A fresh stream over the same bytes is needed because parsing consumed the first one.
            AnalyticDataViewBuilder builder = AnalyticDataViewBuilderFactory.newInstance(new ByteArrayInputStream(dataview));
            printBuilder(builder);
        }
        catch (UnserializeException e)
        {
            System.err.println("Not a data view: " + e.getMessage());
            System.exit(1);
        }
        catch (JAXBException e)
        {
            // When a linked exception is present, it is reported in place of the JAXB wrapper.
            Throwable cause = (e.getLinkedException() != null) ? e.getLinkedException() : e;
            System.err.println("dataview.xml does not fit the data view format: " + cause);
            System.exit(1);
        }
    }

    private static void printView(AnalyticDataView view)
    {
        for (BomEntry entry : view.getDataModel().getBomEntry())
        {
            System.out.println("BOM entry " + entry.getName());
            for (BomClassType c : entry.getBomClass())
            {
                System.out.println("  class " + className(c) + " (id " + c.getClassId() + ")");
                for (BaseMemberAttribute a : c.getBaseMemberAttribute())
                {
                    // The "attribute  " label is padded to the width of "collection ", so names
                    // line up. Only collections also show their relationship id.
                    System.out.println("    " + (a.isCollection() ? "collection " : "attribute  ") + a.getName() + " : " + a.getType()
                        + " (id " + a.getId() + (a.isCollection() ? ", relationship " + a.getRelationshipId() : "") + ")"
                        + desc(a.getDesc()));
                }
                for (DerivedMemberAttribute a : c.getDerivedMemberAttribute())
                {
                    System.out.println("    derived    " + a.getName() + " : " + a.getType() + " (id " + a.getId() + ")" + desc(a.getDesc()));
                    // The definition is flattened by oneLine so a multi-line expression prints on
                    // one line.
                    System.out.println("               = " + oneLine(a.getDefinition()));
                }
            }
        }
        System.out.println("Relationships");
        for (Relationship r : view.getDataModel().getRelationship())
        {
            // Class and attribute ids are printed back to back with no separator, followed by the
            // cardinality in brackets on each side.
            System.out.println("  " + r.getId() + " " + r.getName() + ": " + r.getSrcClassId() + r.getSrcAttributeId() + " ["
                + r.getSrcCardinality() + "] -> " + r.getTargetClassId() + r.getTargetAttributeId() + " [" + r.getTargetCardinality() + "]");
        }
        System.out.println("Access plans");
        for (AccessPlan plan : view.getAccessPlan())
        {
            System.out.println("  " + plan.getId() + " " + plan.getName() + " (" + plan.getType() + ")");
            for (DataSource ds : plan.getDataSource())
            {
                System.out.println("    data source of class " + ds.getClassId() + ", cache timeout " + ds.getCacheTimeout());
                DataBranch b = ds.getDataBranch();
                // A data source with no branch prints only its header line.
                if (b == null)
                {
                    continue;
                }
                System.out.println("      stream " + b.getFilePath() + " (id " + b.getFileID() + ", label " + b.getFileLabel() + ")");
                for (StreamSourceNode n : b.getStreamSourceNode())
                {
                    System.out.println("      source node   " + node(n));
                }
                if (b.getStreamTerminalNode() != null)
                {
                    System.out.println("      terminal node " + node(b.getStreamTerminalNode()));
                }
                for (SourceNodeOverride o : b.getSourceNodeOverride())
                {
                    List<String> pairs = new ArrayList<String>();
                    for (PropertyType p : o.getOverrideKeyValuePairs())
                    {
                        // The element text is preferred; the attribute form is used when the text
                        // is null or empty.
                        String value = (p.getValue() == null || p.getValue().isEmpty()) ? p.getValueAttribute() : p.getValue();
                        pairs.add(p.getKey() + "=" + oneLine(value));
                    }
                    // " to <type>" is added only when a target node type is set.
                    System.out.println("      override of " + o.getFromNodeID() + (o.getToNodeType() == null ? "" : " to " + o.getToNodeType())
                        + ": " + pairs);
                    for (Filter f : o.getFilter())
                    {
                        // Class and node ids are appended only when set.
                        System.out.println("        filter " + f.getType() + " " + f.getName() + " = " + f.getValue()
                            + (f.getClassId() == null ? "" : " class " + f.getClassId())
                            + (f.getNodeId() == null ? "" : " node " + f.getNodeId()));
                    }
                }
                for (FieldToAttributeMapping m : b.getFieldToAttributeMapping())
                {
                    System.out.println("      field " + m.getField() + " -> attribute " + m.getAttributeId());
                }
            }
        }
    }

    private static void printBuilder(AnalyticDataViewBuilder builder)
    {
        System.out.println("Builder");
        System.out.println("  stream names:      " + builder.getStreamNames());
        System.out.println("  BOM class names:   " + builder.getBomClassNames());
        System.out.println("  BOM entry names:   " + builder.getBomEntryNames());
        System.out.println("  access plan names: " + builder.getAccessPlanNames());
        List<String> ids = new ArrayList<String>();
        for (IdentificationSpecifier id : builder.getDependencyIds())
        {
            // No version, or a version with no labels, prints "latest"; otherwise the labels are
            // joined with commas, for example "label a,b".
            String label = (id.getVersion() == null || id.getVersion().getLabel().isEmpty()) ? "latest" : "label " + String.join(",", id.getVersion().getLabel());
            ids.add(id.getIdentifier().getValue() + " (" + label + ")");
        }
        System.out.println("  dependency ids:    " + ids);
    }

    private static String className(BomClassType c)
    {
        // An empty package gives the bare class name; otherwise the result is "package.Class".
        return c.getPackage().isEmpty() ? c.getClassName() : c.getPackage() + "." + c.getClassName();
    }

    private static String node(StreamNodeType n)
    {
        List<String> fields = new ArrayList<String>();
        for (StreamNodeField f : n.getStreamNodeField())
        {
            fields.add(f.getName() + ":" + f.getStorage());
        }
        // The result looks like: id "name" [field:storage, ...].
        return n.getNodeId() + " \"" + n.getName() + "\" " + fields;
    }

    private static String desc(String desc)
    {
        // This returns " - text", or an empty string when the description is null or empty, so
        // callers can always append it.
        return (desc == null || desc.isEmpty()) ? "" : " - " + desc;
    }

    private static String oneLine(String text)
    {
        // The text is trimmed and each run of whitespace, including newlines, becomes one space,
        // so "  a\n   b " gives "a b". Null stays null and prints as "null" when concatenated.
        return (text == null) ? null : text.trim().replaceAll("\\s+", " ");
    }
}
