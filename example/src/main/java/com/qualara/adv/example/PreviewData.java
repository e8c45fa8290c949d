/*
 * Runs data previews from the command line. main binds the session factory once, then hands each
 * request file in turn to preview. preview resolves the request's paths against the file's folder,
 * may point the local repository there, fills the named database and builds the subject and input
 * tables. It then asks a DataPreviewer for either a source-node preview or an output preview, and
 * printFormats and printRows print what comes back. DATABASES is shared by all requests, so each
 * URL is scripted once and its connection is closed only when main ends.
 */
package com.qualara.adv.example;

import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.AnalyticObjectHelper;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.internal.dataService.DataPreviewer;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.Input;
import com.qualara.adv.schema.jaxb.RequestInputRow;
import com.qualara.adv.schema.jaxb.RequestInputTable;
import com.qualara.adv.schema.jaxb.SourceNodeOverride;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.value.Value;
import com.qualara.psapi.ra.SessionFactory;
import com.qualara.repository.store.LocalRepository;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;
import com.qualara.security.core.Subject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.xml.bind.JAXB;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Plays a client of the data preview: for each request file it previews a plan's output for a
 * class (DataPreviewer.previewOutput) or one source node (DataPreviewer.previewSource) and prints
 * the request formats, the table descriptions and the rows.
 *
 * <pre>
 * PreviewData request.properties [request.properties ...]
 * </pre>
 *
 * Request keys (relative paths taken from the request file's folder, absolute ones as they are):
 * repository (the repository folder, unless -Dadv.repository.dir is set), database.url and
 * database.script (an SQL script run once into that database, playing the database server), subject
 * and subject.restricted, inputs (input tables);
 * for an output preview view (a dataview.xml or a zip holding one), plan, class and attributes;
 * for a source preview override (a source node override in XML), source and fields.
 */
public class PreviewData
{
    /** Databases already filled in this run, each held open by one connection. */
    private static final Map<String, Connection> DATABASES = new HashMap<String, Connection>();

    public static void main(String[] args) throws Exception
    {
        // With no arguments, main prints usage and exits with status 2 before anything is bound or
        // read.
        if (args.length == 0)
        {
            System.err.println("usage: PreviewData request.properties [request.properties ...]");
            System.exit(2);
        }
        // A console log4j setup at WARN level is used only when no log4j configuration was given
        // as a system property.
        if (System.getProperty("log4j.configuration") == null)
        {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        bindSessionFactory();
        for (String arg : args)
        {
            File requestFile = new File(arg);
            System.out.println("=== " + requestFile);
            // Only AnalyticDataServiceException is caught, so that failure is printed and the next
            // request still runs; any other exception ends main.
            try
            {
                preview(requestFile);
            }
            catch (AnalyticDataServiceException e)
            {
                System.out.println("Preview failed: " + e.getMessage());
            }
        }
        // The held connections are closed only after all requests are done, which ends any
        // in-memory database.
        for (Connection connection : DATABASES.values())
        {
            connection.close();
        }
    }

    /**
     * Plays the app server: the stream engine's session factory under its JNDI name, in
     * simple-jndi's shared memory context.
     */
    private static void bindSessionFactory() throws Exception
    {
        // Simple-jndi's memory context is chosen only when no initial context factory is set; the
        // shared flag lets the InitialContext created here and ones created later see the same
        // binding.
        if (System.getProperty("java.naming.factory.initial") == null)
        {
            System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
            System.setProperty("org.osjava.sj.jndi.shared", "true");
            System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
        }
        try
        {
            // An existing binding under this name is left in place.
            new InitialContext().bind("PSAPI_SessionFactory", new SessionFactory());
        }
        catch (NameAlreadyBoundException e)
        {
            // bound by the host already
        }
    }

    private static void preview(File requestFile) throws Exception
    {
        Properties request = new Properties();
        // The file is read as UTF-8 through a Reader, because Properties.load on a raw stream
        // would decode it as ISO-8859-1.
        try (Reader reader = new InputStreamReader(new FileInputStream(requestFile), StandardCharsets.UTF_8))
        {
            request.load(reader);
        }
        // The path is made absolute first, because the parent of a bare name such as
        // "req.properties" would be null.
        File dir = requestFile.getAbsoluteFile().getParentFile();
        // A -D setting wins. Once the first request with a repository key has set the property,
        // the repository keys of later requests in the same run are ignored.
        if (System.getProperty(LocalRepository.DIR_PROPERTY) == null && request.getProperty("repository") != null)
        {
            // Path.resolve keeps an absolute repository path as given and joins a relative one to
            // the request's folder.
            System.setProperty(LocalRepository.DIR_PROPERTY, dir.toPath().resolve(request.getProperty("repository")).toString());
        }
        // This does nothing unless both database keys are present.
        fillDatabase(request.getProperty("database.url"), request.getProperty("database.script"), dir);

        // Defaults: subject "user", unrestricted.
        Subject subject = new Subject(request.getProperty("subject", "user"), Boolean.parseBoolean(request.getProperty("subject.restricted", "false")));
        List<RequestInputTable> inputs = request.getProperty("inputs") == null ? new ArrayList<RequestInputTable>() : readInputs(dir.toPath().resolve(request.getProperty("inputs")).toFile());
        System.out.println("Subject: " + subject);

        DataPreviewer previewer;
        IDataRowIterator rows;
        List<String> columns;
        // The presence of the override key chooses a source preview; without it the request is
        // treated as an output preview and needs a view.
        if (request.getProperty("override") != null)
        {
            SourceNodeOverride override = JAXB.unmarshal(dir.toPath().resolve(request.getProperty("override")).toFile(), SourceNodeOverride.class);
            // The source key is optional and defaults to the node the override replaces.
            String source = request.getProperty("source", override.getFromNodeID());
            columns = list(request.getProperty("fields"));
            System.out.println("Source preview of node " + source);
            previewer = new DataPreviewer(override);
            printFormats(previewer, inputs);
            // An empty field list is passed as null rather than as an empty list.
            rows = previewer.previewSource(subject, source, columns.isEmpty() ? null : columns, inputs);
        }
        else
        {
            AnalyticDataView view = readView(dir.toPath().resolve(request.getProperty("view")).toFile());
            columns = list(request.getProperty("attributes"));
            System.out.println("Output preview of class " + request.getProperty("class") + " in plan " + request.getProperty("plan") + ", attributes " + columns);
            previewer = new DataPreviewer(view, request.getProperty("plan"), request.getProperty("class"), columns);
            printFormats(previewer, inputs);
            rows = previewer.previewOutput(subject, inputs);
        }
        // The same column list picks which values printRows shows, so a source preview without
        // fields prints one empty line per row.
        printRows(rows, columns);
    }

    /**
     * Each request-format key gets one line such as "  key: a T1, b T2", made from item names and
     * data types.
     */
    private static void printFormats(DataPreviewer previewer, List<RequestInputTable> inputs)
    {
        System.out.println("Request data format:");
        for (Map.Entry<String, ScoreDataRowFormat> entry : previewer.getRequestDataFormat().entrySet())
        {
            StringBuilder items = new StringBuilder();
            for (ScoreDataItemFormat item : entry.getValue().getRowFormat())
            {
                // The separator is chosen by the builder's length, so it goes only between items.
                items.append(items.length() == 0 ? "" : ", ").append(item.getName()).append(' ').append(item.getDataType());
            }
            System.out.println("  " + entry.getKey() + ": " + items);
        }
        System.out.println("Table descriptions:");
        for (Map.Entry<String, String> entry : previewer.getTableDescriptions().entrySet())
        {
            System.out.println("  " + entry.getKey() + ": " + entry.getValue());
        }
        System.out.println("Input tables:");
        for (RequestInputTable table : inputs)
        {
            System.out.println("  " + table.getName() + ": " + table.getRequestInputRow().size() + " rows");
        }
    }

    private static void printRows(IDataRowIterator rows, List<String> columns)
    {
        // Lines are collected first so the header can give the row count before any row is
        // printed.
        List<String> lines = new ArrayList<String>();
        rows.reset();
        for (IDataRow row : rows)
        {
            StringBuilder line = new StringBuilder();
            for (String column : columns)
            {
                Value value = row.getValue(column);
                // Each cell is "(absent)" when the row has no value for the column, "(nil)" when
                // the value is nil, or else its string form. The first cell is indented by two
                // spaces and the rest are joined by " | ".
                line.append(line.length() == 0 ? "  " : " | ").append(value == null ? "(absent)" : value.isNil() ? "(nil)" : value.stringValue());
            }
            lines.add(line.toString());
        }
        System.out.println("Rows (" + lines.size() + "): " + String.join(" | ", columns));
        for (String line : lines)
        {
            System.out.println(line);
        }
    }

    /**
     * Runs the script once into the database (the connection stays open, so an in-memory
     * database lives for the whole run).
     */
    private static void fillDatabase(String url, String script, File dir) throws Exception
    {
        // This returns early when the URL or the script is missing, or when this URL was already
        // filled in this run.
        if (url == null || script == null || DATABASES.containsKey(url))
        {
            return;
        }
        // The connection is not closed here; it is kept in DATABASES until main ends.
        Connection connection = DriverManager.getConnection(url, "sa", "");
        try (PreparedStatement statement = connection.prepareStatement("RUNSCRIPT FROM ?"))
        {
            // The script path is bound as a parameter after being resolved against the request's
            // folder.
            statement.setString(1, dir.toPath().resolve(script).toString());
            statement.execute();
        }
        // The URL is recorded only after the script has run, so a script that throws is tried
        // again by a later request with the same URL.
        DATABASES.put(url, connection);
    }

    /**
     * A view from a dataview.xml file or a zip holding one.
     */
    private static AnalyticDataView readView(File file) throws Exception
    {
        // The first two bytes decide the format: "PK" is the signature that starts a zip file, and
        // anything else is parsed as dataview XML directly.
        byte[] bytes = Files.readAllBytes(file.toPath());
        InputStream dataview = new ByteArrayInputStream(bytes);
        if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K')
        {
            // For a zip, the helper opens the file by path and supplies its dataview entry,
            // replacing the in-memory stream.
            dataview = new AnalyticObjectHelper(file.getPath()).getDataview();
        }
        return AnalyticDataViewParserFactory.newInstance().parse(dataview);
    }

    /**
     * Input tables: "[name]", a line of column names, then one comma-separated line per row; an
     * empty cell is a missing value; blank lines and lines starting with # are skipped.
     */
    static List<RequestInputTable> readInputs(File file) throws Exception
    {
        // For example, the lines "[orders]", "id, amount" and "7," give a table named orders with
        // one row whose id is "7" and whose amount is null.
        List<RequestInputTable> tables = new ArrayList<RequestInputTable>();
        RequestInputTable table = null;
        List<String> columns = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
            {
                continue;
            }
            // A bracket line starts a new table named by the trimmed text between its first and
            // last characters. It also clears columns, so the next line is read as the header.
            if (line.trim().startsWith("["))
            {
                table = new RequestInputTable();
                table.setName(line.trim().substring(1, line.trim().length() - 1).trim());
                tables.add(table);
                columns = null;
            }
            else if (table == null)
            {
                // Data before any "[name]" line is rejected.
                throw new IllegalArgumentException(file + ": a table starts with [name]");
            }
            else if (columns == null)
            {
                columns = list(line);
            }
            else
            {
                // The limit -1 keeps trailing empty cells, so "7," yields two cells. Cells past
                // the header's width are ignored, and missing cells read as empty, which becomes a
                // null value.
                String[] cells = line.split(",", -1);
                RequestInputRow row = new RequestInputRow();
                for (int i = 0; i < columns.size(); i++)
                {
                    Input input = new Input();
                    input.setName(columns.get(i));
                    String cell = i < cells.length ? cells[i].trim() : "";
                    input.setValue(cell.isEmpty() ? null : cell);
                    row.getInput().add(input);
                }
                table.getRequestInputRow().add(row);
            }
        }
        return tables;
    }

    /**
     * This returns an empty list for null or blank text, or else the comma-separated items
     * trimmed. For example, " a, b " gives [a, b] and "a,,b" gives [a, "", b], while String.split
     * drops trailing empties, so "a,b," gives [a, b].
     */
    private static List<String> list(String text)
    {
        if (text == null || text.trim().isEmpty())
        {
            return Collections.emptyList();
        }
        List<String> items = new ArrayList<String>();
        for (String item : Arrays.asList(text.split(",")))
        {
            items.add(item.trim());
        }
        return items;
    }
}
