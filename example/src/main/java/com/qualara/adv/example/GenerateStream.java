/*
 * Parses the command line into four positional arguments and a list of attribute names, then loads
 * an analytic data view from a zip or plain XML file. It finds the data source for one class of an
 * access plan and asks StreamBuilder to generate a stream for the attributes. The stream is
 * printed along with the node mappings the builder fills in. The repository folder is set as a
 * system property before anything reads it, and an in-memory JNDI context supplies the session
 * factory behind the builder's session. RepositoryRetriever answers the builder's content requests
 * from that repository, and the session is closed in finally.
 */
package com.qualara.adv.example;

import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.AnalyticObjectHelper;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.util.IContentRetriever;
import com.qualara.adv.util.StreamBuilder;
import com.qualara.psapi.core.ASCredentialDescriptor;
import com.qualara.psapi.ra.SessionFactory;
import com.qualara.psapi.session.Session;
import com.qualara.repository.schema.jaxb.Resource;
import com.qualara.repository.store.LocalRepository;
import com.qualara.scoring.ScoringMessage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Plays a host of the stream builder: reads a data view, takes the data source of a class in an
 * access plan and prints the stream generated for the requested attributes, in the stream engine
 * stand-in's text form.
 * <p>
 * Usage: <code>GenerateStream &lt;view.zip|dataview.xml&gt; &lt;repositoryDir&gt; &lt;plan&gt;
 * &lt;class&gt; [--xom=FIELD] [--user-input] &lt;attribute&gt;...</code>
 * <br>plan: name or id; class: class id or class name; --xom asks for a xomData field of that name;
 * --user-input builds user input nodes instead of copying the branch streams.
 */
public final class GenerateStream
{
    /**
     * Not instantiable; only the static main is used.
     */
    private GenerateStream()
    {
    }

    public static void main(String[] args) throws Exception
    {
        List<String> attributes = new ArrayList<String>();
        String xomField = null;
        boolean userInput = false;
        List<String> positional = new ArrayList<String>();
        // Options may appear anywhere. The first four other arguments are positional and the rest
        // are attributes; for example, v.zip repo P1 C1 --user-input a b gives attributes [a, b].
        for (String a : args)
        {
            if (a.startsWith("--xom="))
                xomField = a.substring(6);
            else if (a.equals("--user-input"))
                userInput = true;
            else if (positional.size() < 4)
                positional.add(a);
            else
                attributes.add(a);
        }
        // Four positional arguments and at least one attribute are required, otherwise the program
        // exits with status 2.
        if (positional.size() < 4 || attributes.isEmpty())
        {
            System.err.println("usage: GenerateStream <view.zip|dataview.xml> <repositoryDir> <plan> <class> [--xom=FIELD] [--user-input] <attribute>...");
            System.exit(2);
        }
        if (System.getProperty("log4j.configuration") == null)
        {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        // Set unconditionally, before any repository access by readView or the builder.
        System.setProperty(LocalRepository.DIR_PROPERTY, positional.get(1));

        AnalyticDataView view = readView(positional.get(0));
        DataSource dataSource = findDataSource(view, positional.get(2), positional.get(3));
        // A null result means no plan matched, or the plan has no data source for that class; the
        // program exits with status 1.
        if (dataSource == null)
        {
            System.err.println("Access plan " + positional.get(2) + " has no data source for class " + positional.get(3));
            System.exit(1);
        }

        // Play the app server: bind the stream engine's session factory where the code looks it up.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        // Shared mode makes every new InitialContext see the same bindings, so the lookup on a
        // second context finds the factory bound through the first.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        InitialContext context = new InitialContext();
        context.rebind("PSAPI_SessionFactory", new SessionFactory());
        // The factory is fetched through JNDI rather than used directly, and the session takes the
        // default locale.
        Session session = ((SessionFactory) new InitialContext().lookup("PSAPI_SessionFactory")).create(Locale.getDefault());

        System.out.println("Stream for class " + dataSource.getClassId() + " of plan " + positional.get(2) + ", attributes " + attributes
            + (xomField != null ? ", xomData field " + xomField : "") + (userInput ? ", user input nodes" : ""));
        try
        {
            StreamBuilder builder = new StreamBuilder(new RepositoryRetriever(), session, view);
            // The xomData field is set before generate is called so that it can take part in
            // generation.
            if (xomField != null)
                builder.setXOMDataField(xomField);
            // Both maps start empty and are filled by generate; they are printed afterwards.
            Map<String, Map<String, String>> nodeMapping = new HashMap<String, Map<String, String>>();
            Map<String, String> classIdMap = new HashMap<String, String>();
            InputStream stream = builder.generate(dataSource, attributes, nodeMapping, userInput, classIdMap);
            System.out.println(IOUtils.toString(stream, StandardCharsets.UTF_8));
            System.out.println("# branch source nodes (class: old id -> new id): " + nodeMapping);
            System.out.println("# last node of each class: " + classIdMap);
            // The credential line is printed only when the session holds one.
            ASCredentialDescriptor credential = session.getASCredentialDescriptor();
            if (credential != null)
                System.out.println("# analytic server credential on the session: user " + credential.getUserName());
        }
        catch (DerivedAttrException e)
        {
            // ScoringMessage combines the exception's message with its arguments into the printed
            // text.
            System.out.println("Error: " + new ScoringMessage(e.getMessage(), (Object[]) e.getArgs()));
            System.exit(1);
        }
        finally
        {
            session.close();
        }
    }

    /**
     * The whole dataview is copied into memory. For a zip, the entry is read inside the try while
     * the zip stream is still open.
     */
    private static AnalyticDataView readView(String file) throws Exception
    {
        byte[] dataview;
        // The extension check ignores case, so .ZIP is treated as a zip too.
        if (file.toLowerCase(Locale.ROOT).endsWith(".zip"))
        {
            try (InputStream zip = new FileInputStream(file))
            {
                InputStream entry = new AnalyticObjectHelper(zip).getDataview();
                if (entry == null)
                    throw new FileNotFoundException("No dataview.xml in " + file);
                dataview = IOUtils.toByteArray(entry);
            }
        }
        else
        {
            try (InputStream in = new FileInputStream(file))
            {
                dataview = IOUtils.toByteArray(in);
            }
        }
        return AnalyticDataViewParserFactory.newInstance().parse(new ByteArrayInputStream(dataview));
    }

    /**
     * The data source of the plan (name or id) whose class id, or class name, is the one given.
     */
    private static DataSource findDataSource(AnalyticDataView view, String plan, String clazz)
    {
        // Starts as the given text so that a class id matches directly. A class name found in the
        // data model replaces it, and the last match wins if names repeat.
        String classId = clazz;
        for (BomEntry entry : view.getDataModel().getBomEntry())
            for (BomClassType c : entry.getBomClass())
                if (clazz.equals(c.getClassName()))
                    classId = c.getClassId();
        // Plans are matched by name or id. The first data source with that class id, in plan
        // order, is returned.
        for (AccessPlan p : view.getAccessPlan())
            if (plan.equals(p.getName()) || plan.equals(p.getId()))
                for (DataSource ds : p.getDataSource())
                    if (classId.equals(ds.getClassId()))
                        return ds;
        return null;
    }

    /**
     * Reads branch streams, data source and credential documents from the repository folder.
     */
    private static final class RepositoryRetriever implements IContentRetriever
    {
        /**
         * marker is ignored. A missing resource prints its message and yields null instead of
         * throwing.
         */
        public InputStream getResourceStream(String id, String marker, String label)
        {
            try
            {
                return new ByteArrayInputStream(LocalRepository.get().getContent(id, label));
            }
            catch (FileNotFoundException e)
            {
                System.out.println("# " + e.getMessage());
                return null;
            }
        }

        /**
         * Not supported; any call throws.
         */
        public Resource getResource(String id, String marker, String label)
        {
            throw new UnsupportedOperationException();
        }
    }
}
