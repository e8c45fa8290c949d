/*
 * Drives AnalyticDataServiceConfiguration from a request file. readRequestFile splits the file
 * into global settings and a list of Run sections. main then sets the repository location and
 * fills an H2 database and JNDI bindings through playServers, and run handles each section with
 * its own configuration, released in finally once initialized. Inside a run, parseRows turns row
 * text into typed Value maps for the request tables, and query prints each output table. The POJO
 * path compiles classes from the configuration's method descriptions in makePojoClasses and
 * instantiates them through makeObjects and convert. parseFields and split are the shared parsers
 * for the "f=v, f=v | ..." syntax; one callback serves all runs and the database connection stays
 * open until they finish.
 */
package com.qualara.adv.example;

import com.qualara.adv.dataService.AnalyticDataServiceConfiguration;
import com.qualara.data.service.exception.DataServiceException;
import com.qualara.data.service.multipleinput.DataServiceConfigurationSettings;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.multipleinput.IDataServiceConfiguration;
import com.qualara.data.service.multipleinput.IDataServiceHandler;
import com.qualara.data.service.multipleinput.IDataServiceHandlerFactory;
import com.qualara.data.service.multipleinput.IPojoHandlerFactory;
import com.qualara.data.service.schema.jaxb.ClassMeta;
import com.qualara.data.service.schema.jaxb.Method;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.psapi.ra.SessionFactory;
import com.qualara.repository.store.LocalRepository;
import com.qualara.scoring.internal.engine.ScoringEngineCallback;
import com.qualara.scoring.provider.IRepositoryFile;
import com.qualara.scoring.provider.IScoringEngineCallback;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;
import com.qualara.scoring.provider.types.RepositoryFileReference;

import java.io.File;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * Plays the scoring service (and its app server) hosting the analytic data view as its real-time
 * data service: for each run of a request file it hands AnalyticDataServiceConfiguration the view,
 * an access plan and the requested tables and columns, prints the request and output formats and
 * the POJO classes, sets the request rows, queries every output table (repeatedly, to show cache
 * hits), hands in POJO objects for the POJO path, and prints rows, hits, misses and error messages.
 *
 * <pre>
 * LookupData request-file
 * </pre>
 *
 * The request file (relative paths taken from its folder, absolute ones as they are; <code>#</code>
 * starts a comment):
 * <pre>
 * repository = repository     the repository folder (setting adv.repository.dir)
 * view = bankview             repository id of the data view zip, and its version label
 * label = production
 * database = bank.sql         SQL script run into the H2 database at url as user/password
 * url = jdbc:h2:mem:bank;DB_CLOSE_DELAY=-1
 * user = sa
 * password =
 * bind = bankpool             app-server data sources on that database, bound as jdbc/&lt;name&gt;
 *
 * [title of a run]
 * plan = P1                   the access plan id
 * table C1 = customerId, name the requested output table (class id) and columns
 * rows customerSource = customerId=1001 | customerId=1002
 *                             rows of a request table: field=value pairs split by ",", rows by "|";
 *                             an empty value is nil
 * pojo C1 = customerId=7, name=Pat | ...   objects of an output table for the POJO path
 * repeat = 2                  how many requests are made with the rows (default 1)
 * </pre>
 */
public class LookupData
{
    public static void main(String[] args) throws Exception
    {
        // Exactly one argument, the request file; otherwise the program exits with status 2.
        if (args.length != 1)
        {
            System.err.println("usage: LookupData <request-file>");
            System.exit(2);
        }
        // Basic WARN-level console logging is set only when no log4j configuration is given.
        if (System.getProperty("log4j.configuration") == null)
        {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        // The path is made absolute so getParentFile is never null; relative paths in the file
        // resolve against its folder.
        File requestFile = new File(args[0]).getAbsoluteFile();
        Map<String, String> settings = new LinkedHashMap<String, String>();
        List<Run> runs = readRequestFile(requestFile, settings);
        File base = requestFile.getParentFile();

        // A repository system property already set overrides the file's repository setting.
        if (System.getProperty(LocalRepository.DIR_PROPERTY) == null)
        {
            System.setProperty(LocalRepository.DIR_PROPERTY, base.toPath().resolve(setting(settings, "repository")).toString());
        }

        String url = setting(settings, "url");
        // user and password default to empty strings. A missing bind key gives null, which
        // playServers treats as no data sources to bind.
        Connection keepOpen = playServers(base.toPath().resolve(setting(settings, "database")).toFile(), url,
            settings.containsKey("user") ? settings.get("user") : "",
            settings.containsKey("password") ? settings.get("password") : "", settings.get("bind"));

        // One callback loads the view for every run.
        IScoringEngineCallback callback = new ScoringEngineCallback();
        for (Run run : runs)
        {
            run(run, setting(settings, "view"), settings.get("label"), callback);
        }
        // Closed only after every run has released its configuration.
        keepOpen.close();
    }

    /**
     * Plays the database server (an H2 database filled from the script, kept open while running:
     * the caller closes the connection) and the app server: the stream engine's session factory
     * and the data sources named in bind (comma-separated, may be null) in JNDI as jdbc/name.
     */
    static Connection playServers(File script, String url, String user, String password, String bind) throws Exception
    {
        // Opened first and returned to the caller. For an in-memory H2 database this open
        // connection keeps the data alive while the configurations reach it through the bound data
        // sources.
        Connection keepOpen = DriverManager.getConnection(url, user, password);
        try (Reader reader = Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8))
        {
            // The script runs on this same connection, so its tables exist before any bound data
            // source connects.
            RunScript.execute(keepOpen, reader);
        }
        // In-memory JNDI: shared lets every InitialContext see one set of bindings, and
        // ignoreClose keeps them when a context is closed.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
        InitialContext context = new InitialContext();
        // rebind replaces any earlier binding under this name instead of failing.
        context.rebind("PSAPI_SessionFactory", new SessionFactory());
        // A null or blank bind binds no data sources and skips the jdbc subcontext.
        if (bind != null && bind.trim().length() > 0)
        {
            context.createSubcontext("jdbc");
            // For example, bind = a, b binds jdbc/a and jdbc/b, two separate data sources with the
            // same URL and credentials.
            for (String name : split(bind, ","))
            {
                JdbcDataSource dataSource = new JdbcDataSource();
                dataSource.setURL(url);
                dataSource.setUser(user);
                dataSource.setPassword(password);
                context.rebind("jdbc/" + name, dataSource);
                System.out.println("Bound data source jdbc/" + name + " -> " + url);
            }
        }
        return keepOpen;
    }

    /**
     * One run: one configuration, its requests and its POJO queries.
     */
    private static void run(Run run, String viewId, String label, IScoringEngineCallback callback) throws Exception
    {
        System.out.println();
        System.out.println("=== " + run.title + " (plan " + run.plan + ", tables " + run.tables.keySet() + ")");
        // The view is loaded for each run with the file's view id and optional label; an invalid
        // file ends the run before any configuration exists.
        IRepositoryFile viewFile = callback.loadRepositoryFile(new RepositoryFileReference(null, viewId), label, true);
        if (!viewFile.isValid())
        {
            System.out.println("Data view " + viewId + " (label " + label + ") is not in the repository");
            return;
        }
        // Tables keep the order of the run's table lines, and every column is declared STRING.
        Map<String, ScoreDataRowFormat> tables = new LinkedHashMap<String, ScoreDataRowFormat>();
        for (Map.Entry<String, List<String>> table : run.tables.entrySet())
        {
            ScoreDataRowFormat format = new ScoreDataRowFormat();
            for (String column : table.getValue())
            {
                format.addRowItem(new ScoreDataItemFormat(column, "", PevDataType.STRING, false));
            }
            tables.put(table.getKey(), format);
        }
        // The last argument is true only when the run has pojo lines.
        DataServiceConfigurationSettings dss = new DataServiceConfigurationSettings(viewFile, run.plan, tables, callback,
                !run.pojo.isEmpty());
        IDataServiceConfiguration config = new AnalyticDataServiceConfiguration();
        try
        {
            // A failed init still releases resources before the run is abandoned.
            config.initResources(dss);
        }
        catch (DataServiceException e)
        {
            System.out.println("initResources failed: " + e.getMessage());
            config.releaseResources();
            return;
        }
        // From here on releaseResources runs in finally whatever happens.
        try
        {
            printFormats("Request tables", config.getRequestDataFormat(), config.getRequestDataTableNames());
            printFormats("Output tables", config.getOutputDataFormat(), config.getOutputDataTableNames());
            System.out.println("Request methods (POJO classes):");
            // Each ClassMeta describes one class; its methods print as return type and name.
            for (ClassMeta classMeta : config.getRequestMethods().getClassMeta())
            {
                StringBuilder sb = new StringBuilder();
                for (Method m : classMeta.getMethod())
                {
                    sb.append(sb.length() == 0 ? "" : ", ").append(m.getReturnType()).append(' ').append(m.getName()).append("()");
                }
                System.out.println("  " + classMeta.getPackageName() + "." + classMeta.getName() + ": " + sb);
            }

            // No requests are made when the run has no rows lines. Otherwise repeat requests are
            // made, each with a fresh factory and the same rows, so later ones can show hits; for
            // example, repeat = 2 makes requests 1 and 2.
            for (int request = 1; !run.rows.isEmpty() && request <= run.repeat; request++)
            {
                System.out.println("Request " + request + ":");
                IDataServiceHandlerFactory factory = config.createHandlerFactory();
                for (Map.Entry<String, String> rows : run.rows.entrySet())
                {
                    // The format is null for a table the configuration does not list; parseRows
                    // then types every value as STRING.
                    ScoreDataRowFormat format = config.getRequestDataFormat().get(rows.getKey());
                    factory.setTableData(rows.getKey(), parseRows(rows.getValue(), format));
                }
                // Every requested output table is queried in file order, each through its own
                // handler.
                for (String table : run.tables.keySet())
                {
                    query(table, factory.createHandler(table), config.getOutputDataFormat().get(table));
                }
            }

            if (!run.pojo.isEmpty())
            {
                System.out.println("POJO path:");
                // Classes are compiled once per run and keyed by output table id; makeObjects
                // rejects a table that has none.
                Map<String, Class<?>> classes = makePojoClasses(config);
                IPojoHandlerFactory factory = config.createPojoHandlerFactory();
                for (Map.Entry<String, String> objects : run.pojo.entrySet())
                {
                    factory.setData(objects.getKey(), makeObjects(classes.get(objects.getKey()), objects.getValue()));
                }
                // Only tables with pojo lines are queried on this path.
                for (String table : run.pojo.keySet())
                {
                    query(table, factory.createHandler(table), config.getOutputDataFormat().get(table));
                }
            }
        }
        finally
        {
            config.releaseResources();
        }
    }

    /**
     * Queries one table and prints its rows, or the error message.
     */
    private static void query(String table, IDataServiceHandler handler, ScoreDataRowFormat format)
    {
        try
        {
            // queryData runs first, so the counters read next include this query.
            IDataRowIterator rows = handler.queryData();
            System.out.println("  " + table + ": cache hits " + handler.getCacheHits() + ", misses " + handler.getCacheMisses());
            // A cached result is the same iterator as before, so it is rewound first.
            rows.reset();
            for (IDataRow row : rows)
            {
                StringBuilder sb = new StringBuilder();
                // Columns print in the output format's order. A dash is a column missing from the
                // row, and "null" a nil value.
                for (ScoreDataItemFormat item : format.getRowFormat())
                {
                    Value value = row.getValue(item.getName());
                    sb.append(sb.length() == 0 ? "" : ", ").append(item.getName()).append('=')
                            .append(value == null ? "-" : value.isNil() ? "null" : value.stringValue());
                }
                System.out.println("    " + sb);
            }
        }
        catch (DataServiceException e)
        {
            // A failure is printed per table, and the remaining tables are still queried.
            System.out.println("  " + table + ": query failed: " + e.getMessage());
        }
    }

    private static void printFormats(String title, Map<String, ScoreDataRowFormat> formats, Map<String, String> names)
    {
        System.out.println(title + ":");
        // A TreeMap copy prints the tables sorted by id. names maps the same id to a display name
        // and prints null for an id it lacks.
        for (Map.Entry<String, ScoreDataRowFormat> entry : new TreeMap<String, ScoreDataRowFormat>(formats).entrySet())
        {
            StringBuilder sb = new StringBuilder();
            for (ScoreDataItemFormat item : entry.getValue().getRowFormat())
            {
                sb.append(sb.length() == 0 ? "" : ", ").append(item.getName()).append(' ').append(item.getDataType());
            }
            System.out.println("  " + entry.getKey() + " (" + names.get(entry.getKey()) + "): " + sb);
        }
    }

    /**
     * Request rows: "f=v, f=v | f=v ..."; each value is typed by the request table's format (STRING
     * when the field is not in it); a field of the format that a row lacks, or an empty value, is nil.
     */
    static List<Map<String, Value>> parseRows(String text, ScoreDataRowFormat format) throws ValueException
    {
        // For example, "a=1, b= | a=2" with format fields a, b and c gives two rows. In the first
        // row b is nil from the empty text and c is nil from the prefill.
        List<Map<String, Value>> rows = new ArrayList<Map<String, Value>>();
        for (Map<String, String> fields : parseFields(text))
        {
            Map<String, Value> row = new HashMap<String, Value>();
            // Every format field is prefilled with a typed nil first, so fields a row omits are
            // still present.
            if (format != null)
            {
                for (ScoreDataItemFormat item : format.getRowFormat())
                {
                    row.put(item.getName(), ValueHelper.getValue(item.getDataType(), null));
                }
            }
            for (Map.Entry<String, String> field : fields.entrySet())
            {
                ScoreDataItemFormat item = (format == null) ? null : format.getItemFormat(field.getKey());
                // A field not in the format is kept and typed STRING.
                PevDataType type = (item == null) ? PevDataType.STRING : item.getDataType();
                // Empty text is passed as null and yields a nil of the field's type.
                row.put(field.getKey(), ValueHelper.getValue(type, field.getValue().isEmpty() ? null : field.getValue()));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Rows split on "|" and pairs on ",". Blank pieces are dropped, so a trailing separator is
     * harmless. Names and values are trimmed, and a repeated name keeps its last value; a value
     * therefore cannot contain a comma or a bar.
     */
    private static List<Map<String, String>> parseFields(String text)
    {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String rowText : split(text, "\\|"))
        {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (String pair : split(rowText, ","))
            {
                int eq = pair.indexOf('=');
                // eq <= 0 rejects both a missing "=" and an empty field name, while an empty value
                // is allowed.
                if (eq <= 0)
                {
                    throw new IllegalArgumentException("Not field=value: " + pair);
                }
                fields.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            rows.add(fields);
        }
        return rows;
    }

    /**
     * Plays the scoring service's code generation: compiles one class per POJO class description
     * (getRequestMethods), each holding its getters' values in a map handed to its constructor.
     *
     * @return the classes by output table id
     */
    private static Map<String, Class<?>> makePojoClasses(IDataServiceConfiguration config) throws Exception
    {
        // getSystemJavaCompiler returns null on a runtime without a compiler, hence the check.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null)
        {
            throw new IllegalStateException("The POJO path needs a JDK (no Java compiler found)");
        }
        // Sources and compiled classes go into one fresh temporary folder.
        File dir = Files.createTempDirectory("lookup-pojo").toFile();
        List<String> compileArgs = new ArrayList<String>();
        compileArgs.add("-d");
        compileArgs.add(dir.getPath());
        Map<String, String> classNames = new HashMap<String, String>();
        for (ClassMeta classMeta : config.getRequestMethods().getClassMeta())
        {
            // The package is optional; without one the class sits in the folder's root.
            boolean hasPackage = classMeta.getPackageName() != null && !classMeta.getPackageName().isEmpty();
            StringBuilder src = new StringBuilder();
            if (hasPackage)
            {
                src.append("package ").append(classMeta.getPackageName()).append(";\n");
            }
            src.append("public class ").append(classMeta.getName()).append(" {\n");
            src.append("  private final java.util.Map<String, Object> v;\n");
            src.append("  public ").append(classMeta.getName()).append("(java.util.Map<String, Object> v) { this.v = v; }\n");
            for (Method m : classMeta.getMethod())
            {
                // A missing return type becomes Object. Dotted types and Object cast the map
                // value; any other name is taken as a primitive and unboxed through Number. For
                // example, long gives ((Number) o).longValue(), and a null value gives 0.
                String type = (m.getReturnType() == null) ? "Object" : m.getReturnType();
                // Values are looked up by getter name, the same key makeObjects stores them under.
                String get = "v.get(\"" + m.getName() + "\")";
                String body = type.contains(".") || type.equals("Object") ? "return (" + type + ") " + get + ";"
                        : "Object o = " + get + "; return o == null ? 0 : ((Number) o)." + type + "Value();";
                src.append("  public ").append(type).append(' ').append(m.getName()).append("() { ").append(body).append(" }\n");
            }
            src.append("}\n");
            String className = (hasPackage ? classMeta.getPackageName() + "." : "") + classMeta.getName();
            // The source path mirrors the package, so a.b.C is written to a/b/C.java under the
            // folder.
            File source = new File(dir, className.replace('.', '/') + ".java");
            source.getParentFile().mkdirs();
            Files.write(source.toPath(), src.toString().getBytes(StandardCharsets.UTF_8));
            compileArgs.add(source.getPath());
            // Keyed by simple name, because the values of getOutputDataTableNames are matched
            // against it below.
            classNames.put(classMeta.getName(), className);
        }
        // All sources compile in one call. A nonzero status means failure, and the compiler's
        // messages go to the standard streams.
        if (compiler.run(null, null, null, compileArgs.toArray(new String[0])) != 0)
        {
            throw new IllegalStateException("Could not compile the POJO classes in " + dir);
        }
        // The parent is this class's loader, so generated classes resolve the same library types.
        URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, LookupData.class.getClassLoader());
        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        // Only output tables whose name matches a generated class get an entry.
        for (Map.Entry<String, String> table : config.getOutputDataTableNames().entrySet())
        {
            String className = classNames.get(table.getValue());
            if (className != null)
            {
                classes.put(table.getKey(), loader.loadClass(className));
            }
        }
        return classes;
    }

    /**
     * Objects of a generated POJO class, one per row of "column=value, ... | ...". A value is
     * converted to its getter's return type (dates as yyyy-MM-dd, times as HH:mm:ss, timestamps as
     * yyyy-MM-dd HH:mm:ss); an empty value is null.
     */
    private static Collection<Object> makeObjects(Class<?> pojoClass, String text) throws Exception
    {
        // A null class means the table had no generated class.
        if (pojoClass == null)
        {
            throw new IllegalArgumentException("No POJO class for the table of: " + text);
        }
        List<Object> objects = new ArrayList<Object>();
        for (Map<String, String> fields : parseFields(text))
        {
            Map<String, Object> values = new HashMap<String, Object>();
            for (Map.Entry<String, String> field : fields.entrySet())
            {
                String column = field.getKey();
                // Column customerId becomes getCustomerId. The getter's return type picks the
                // conversion, and the getter name is the key the generated class reads.
                String getter = "get" + Character.toUpperCase(column.charAt(0)) + column.substring(1);
                Class<?> type = pojoClass.getMethod(getter).getReturnType();
                values.put(getter, field.getValue().isEmpty() ? null : convert(type, field.getValue()));
            }
            // Every generated class has a single constructor taking the value map.
            objects.add(pojoClass.getConstructor(Map.class).newInstance(values));
        }
        return objects;
    }

    /**
     * Types not listed, including String, get the text unchanged. Bad numeric text throws
     * NumberFormatException.
     */
    private static Object convert(Class<?> type, String text)
    {
        if (type == long.class || type == Long.class)
        {
            return Long.valueOf(text);
        }
        if (type == int.class || type == Integer.class)
        {
            return Integer.valueOf(text);
        }
        if (type == double.class || type == Double.class)
        {
            return Double.valueOf(text);
        }
        if (type == float.class || type == Float.class)
        {
            return Float.valueOf(text);
        }
        if (type == java.sql.Date.class)
        {
            return java.sql.Date.valueOf(text);
        }
        if (type == java.sql.Time.class)
        {
            return java.sql.Time.valueOf(text);
        }
        if (type == java.sql.Timestamp.class)
        {
            // A "T" between date and time is turned into a space so both forms parse.
            return java.sql.Timestamp.valueOf(text.replace('T', ' '));
        }
        return text;
    }

    /**
     * One run of the request file.
     */
    private static final class Run
    {
        /**
         * The text between the brackets of the section header.
         */
        String title;

        /**
         * The access plan id; it stays null when the section has no plan line.
         */
        String plan;

        /**
         * Number of requests made with the same rows; 1 when the section omits it.
         */
        int repeat = 1;

        /**
         * Output table id to its column names, in file order.
         */
        final Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();

        /**
         * Request table id to its raw row text, parsed anew for each request.
         */
        final Map<String, String> rows = new LinkedHashMap<String, String>();

        /**
         * Output table id to the raw object text for the POJO path.
         */
        final Map<String, String> pojo = new LinkedHashMap<String, String>();
    }

    /**
     * Lines before the first [title] go into settings; after that, keys belong to the latest
     * section. A "#" cuts the rest of any line, so no value can contain one.
     */
    private static List<Run> readRequestFile(File file, Map<String, String> settings) throws Exception
    {
        List<Run> runs = new ArrayList<Run>();
        Run run = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
            lineNo++;
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.isEmpty())
            {
                continue;
            }
            // A bracketed line starts a new run, which collects the lines that follow.
            if (line.startsWith("[") && line.endsWith("]"))
            {
                run = new Run();
                run.title = line.substring(1, line.length() - 1).trim();
                runs.add(run);
                continue;
            }
            int eq = line.indexOf('=');
            // Lines without "=" or with an empty key are rejected with the file and line number.
            if (eq <= 0)
            {
                throw new IllegalArgumentException(file + ":" + lineNo + ": not key = value: " + line);
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // Keys naming a target, such as "table C1", are split on whitespace into exactly two
            // words.
            String[] words = key.split("\\s+");
            // Before any section every key is a setting, even one spelled like table or rows.
            if (run == null)
            {
                settings.put(key, value);
            }
            else if (key.equals("plan"))
            {
                run.plan = value;
            }
            else if (key.equals("repeat"))
            {
                // Non-numeric text throws NumberFormatException.
                run.repeat = Integer.parseInt(value);
            }
            else if (words.length == 2 && words[0].equals("table"))
            {
                // Repeating a table, rows or pojo key within a run replaces its earlier value.
                run.tables.put(words[1], split(value, ","));
            }
            else if (words.length == 2 && words[0].equals("rows"))
            {
                run.rows.put(words[1], value);
            }
            else if (words.length == 2 && words[0].equals("pojo"))
            {
                run.pojo.put(words[1], value);
            }
            else
            {
                // Any other key inside a section is rejected.
                throw new IllegalArgumentException(file + ":" + lineNo + ": unknown key: " + key);
            }
        }
        return runs;
    }

    private static String setting(Map<String, String> settings, String key)
    {
        String value = settings.get(key);
        // Missing or empty values fail with the key name; readRequestFile has already trimmed
        // them.
        if (value == null || value.isEmpty())
        {
            throw new IllegalArgumentException("The request file lacks the setting \"" + key + "\"");
        }
        return value;
    }

    /**
     * separator is a regular expression, hence "\\|" for a bar. Pieces are trimmed and blank ones
     * dropped; for example, "a, ,b," gives [a, b].
     */
    private static List<String> split(String text, String separator)
    {
        List<String> parts = new ArrayList<String>();
        for (String part : text.split(separator))
        {
            if (!part.trim().isEmpty())
            {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
