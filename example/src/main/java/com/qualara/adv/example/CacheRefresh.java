/*
 * Runs a scripted sequence against the analytic data service while a Jetty-hosted web app runs
 * alongside it, and prints after each step whether the same lookup is answered from cache. main
 * loads the properties file and resolves the repository and database paths against that file's
 * folder. It registers the ScoringManager MBean before starting Jetty. It then alternates send
 * calls and a raw notification with lookup calls, all on one IDataServiceConfiguration built by
 * configure. setting is the shared accessor that rejects absent or blank keys. One last change is
 * sent after Jetty stops, and the configuration and the kept-open database connection are released
 * at the very end.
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
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.repository.store.LocalRepository;
import com.qualara.scoring.beans.ScoringManager;
import com.qualara.scoring.internal.engine.ScoringEngineCallback;
import com.qualara.scoring.provider.IRepositoryFile;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;
import com.qualara.scoring.provider.types.RepositoryFileReference;
import com.qualara.util.jmx.MBeanServerManagementFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.Notification;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Plays the scoring service hosting the analytic data view web app: registers its ScoringManager
 * MBean, starts Jetty with the project's web.xml (whose startup servlet makes the cache manager
 * listen to the MBean), runs a cached lookup, sends repository change events and an unknown
 * notification through the ScoringManager, and shows after each whether the lookup still hits the
 * cache; then stops Jetty.
 *
 * <pre>
 * CacheRefresh refresh-file
 * </pre>
 *
 * The refresh file is a properties file (see example/data/refresh/refresh.properties). Settings:
 * <code>adv.webapp.dir</code> (the web app folder, default src/main/webapp), <code>adv.http.port</code>
 * (Jetty's port on localhost, default 0: any free port).
 */
public class CacheRefresh
{
    /**
     * The order of steps matters. The MBean is registered before jetty.start so the web app's
     * startup servlet can find it. Each printed hit or miss reflects the events sent before that
     * lookup. config is assigned inside the try but used after the finally; that code is reached
     * only when the try completed normally.
     */
    public static void main(String[] args) throws Exception
    {
        // Exactly one argument, the refresh properties file, is accepted; anything else exits with
        // status 2.
        if (args.length != 1)
        {
            System.err.println("usage: CacheRefresh <refresh-file>");
            System.exit(2);
        }
        // Only when no log4j configuration is given does a basic console setup at WARN keep
        // library output quiet.
        if (System.getProperty("log4j.configuration") == null)
        {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        // The path is made absolute so getParentFile below is never null for a bare file name;
        // relative settings resolve against that folder.
        File file = new File(args[0]).getAbsoluteFile();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            settings.load(in);
        }
        File base = file.getParentFile();
        // A repository system property set beforehand wins; otherwise the repository setting,
        // resolved against the refresh file's folder, is used.
        if (System.getProperty(LocalRepository.DIR_PROPERTY) == null)
        {
            System.setProperty(LocalRepository.DIR_PROPERTY, base.toPath().resolve(setting(settings, "repository")).toString());
        }

        // Play the database server and the app server's JNDI names, as LookupData does.
        Connection keepOpen = LookupData.playServers(base.toPath().resolve(setting(settings, "database")).toFile(),
            setting(settings, "url"), settings.getProperty("user", ""), settings.getProperty("password", ""),
            settings.getProperty("bind"));

        // The scoring service's ScoringManager MBean.
        MBeanServer mbeanServer = MBeanServerManagementFactory.getMBeanServer();
        // The same instance is registered and later used to send events, so whatever listens on
        // the registered MBean receives them.
        ScoringManager scoringManager = new ScoringManager();
        mbeanServer.registerMBean(scoringManager, ScoringManager.getObjectName());
        System.out.println("Registered the ScoringManager MBean " + ScoringManager.getObjectName());

        // The servlet container with the project's web app; its classes come from this class path.
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("localhost");
        // Port 0 lets the system pick a free port; connector.getLocalPort after start reports the
        // real one.
        connector.setPort(Integer.getInteger("adv.http.port", 0));
        jetty.addConnector(connector);
        WebAppContext webapp = new WebAppContext(System.getProperty("adv.webapp.dir", "src/main/webapp"), "/adv");
        // Parent-first loading makes the web app resolve classes from this class path before its
        // own.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        String table = setting(settings, "table");
        // Declared outside the try because it is still used after Jetty stops.
        IDataServiceConfiguration config;
        jetty.start();
        try
        {
            // A missing holder or unavailable servlet prints false rather than failing; the MBean
            // count comes from a query by the ScoringManager name pattern.
            ServletHolder startup = webapp.getServletHandler().getServlet("AnalyticDataViewStartupServlet");
            System.out.println("Jetty started the web app at http://localhost:" + connector.getLocalPort() + "/adv (startup servlet available: "
                    + (startup != null && startup.isAvailable()) + "); ScoringManager MBeans now: "
                    + mbeanServer.queryNames(ScoringManager.getObjectNameQuery(), null).size());

            // One configuration serves every lookup, so a result cached by the first lookup can
            // answer the second identical one.
            config = configure(settings);
            lookup("Lookup", config, settings, table);
            lookup("Same lookup again", config, settings, table);

            String unrelated = setting(settings, "unrelated");
            send(scoringManager, unrelated);
            lookup("After a change of " + unrelated + " (not a dependency)", config, settings, table);

            System.out.println("Sending a notification of type \"statistics\" (unknown type)");
            // This notification type is not a repository event; its sequence number is 1.
            scoringManager.sendNotification(new Notification("statistics", scoringManager, 1));
            lookup("After the unknown notification", config, settings, table);

            String changed = setting(settings, "changed");
            // The two lookups after this change show whether the cached result was dropped and
            // then refilled.
            send(scoringManager, changed);
            lookup("After a change of " + changed + " (a dependency)", config, settings, table);
            lookup("Same lookup again", config, settings, table);
        }
        finally
        {
            // Stopping Jetty in finally shuts it down even when a lookup throws.
            jetty.stop();
            System.out.println("Jetty stopped (the servlet removed the cache manager's listener)");
        }
        // Sent after Jetty has stopped, so the following lookup shows the cache with the web app
        // gone.
        String changed = setting(settings, "changed");
        send(scoringManager, changed);
        lookup("After another change of " + changed + ", no one listening", config, settings, table);
        // The data service releases its resources before the kept-open database connection is
        // closed last.
        config.releaseResources();
        keepOpen.close();
    }

    /**
     * Sends a FileVersionCreated event (no label: the latest version) for the resource.
     */
    private static void send(ScoringManager scoringManager, String resourceId)
    {
        // Builds the change map that ScoringManager.event receives: resource id, a null label and
        // the action type.
        System.out.println("Sending event: FileVersionCreated of " + resourceId);
        Map<String, String> change = new HashMap<String, String>();
        change.put("RESOURCE_ID", resourceId);
        change.put("RESOURCE_LABEL", null);
        change.put("ACTION_TYPE", "FileVersionCreated");
        scoringManager.event(change);
    }

    /**
     * The data service of the view, plan and table the settings name.
     */
    private static IDataServiceConfiguration configure(Properties settings) throws Exception
    {
        // The same callback loads the view file here and is then handed to the configuration
        // settings.
        ScoringEngineCallback callback = new ScoringEngineCallback();
        // view is required, while label is optional and may be null.
        IRepositoryFile viewFile = callback.loadRepositoryFile(new RepositoryFileReference(null, setting(settings, "view")),
                settings.getProperty("label"), true);
        ScoreDataRowFormat format = new ScoreDataRowFormat();
        // Every listed column, trimmed, is declared as STRING; for example, columns = id, name
        // gives items id and name.
        for (String column : setting(settings, "columns").split(","))
        {
            format.addRowItem(new ScoreDataItemFormat(column.trim(), "", PevDataType.STRING, false));
        }
        // Only the single output table named by the table setting is requested.
        Map<String, ScoreDataRowFormat> tables = new HashMap<String, ScoreDataRowFormat>();
        tables.put(setting(settings, "table"), format);
        IDataServiceConfiguration config = new AnalyticDataServiceConfiguration();
        config.initResources(new DataServiceConfigurationSettings(viewFile, setting(settings, "plan"), tables, callback, false));
        return config;
    }

    /**
     * One request: sets the request rows, queries the table, prints hits, misses and rows.
     */
    private static void lookup(String title, IDataServiceConfiguration config, Properties settings, String table)
            throws Exception
    {
        IDataServiceHandlerFactory factory = config.createHandlerFactory();
        // Each key rows.X sets request table X. For example, rows.customerSource = customerId=1001
        // gives one row typed by that table's request format.
        for (String key : settings.stringPropertyNames())
        {
            if (key.startsWith("rows."))
            {
                String requestTable = key.substring("rows.".length());
                factory.setTableData(requestTable,
                        LookupData.parseRows(settings.getProperty(key), config.getRequestDataFormat().get(requestTable)));
            }
        }
        IDataServiceHandler handler = factory.createHandler(table);
        try
        {
            // queryData runs first, so the hit and miss counters read next include this query.
            IDataRowIterator rows = handler.queryData();
            System.out.println(title + ": " + (handler.getCacheHits() > 0 ? "cache hit" : "cache miss") + " (hits "
                    + handler.getCacheHits() + ", misses " + handler.getCacheMisses() + ")");
            // Rewound because a cached result may be an iterator an earlier lookup already
            // consumed.
            rows.reset();
            for (IDataRow row : rows)
            {
                StringBuilder sb = new StringBuilder();
                for (ScoreDataItemFormat item : config.getOutputDataFormat().get(table).getRowFormat())
                {
                    // A dash marks a column absent from the row, and "null" a nil value.
                    Value value = row.getValue(item.getName());
                    sb.append(sb.length() == 0 ? "" : ", ").append(item.getName()).append('=')
                            .append(value == null ? "-" : value.isNil() ? "null" : value.stringValue());
                }
                System.out.println("    " + sb);
            }
        }
        catch (DataServiceException e)
        {
            // A failed query is printed, and the sequence goes on with the next step.
            System.out.println(title + ": query failed: " + e.getMessage());
        }
    }

    /**
     * Missing or whitespace-only settings fail at once with the key name; values come back
     * trimmed.
     */
    private static String setting(Properties settings, String key)
    {
        String value = settings.getProperty(key, "").trim();
        if (value.isEmpty())
        {
            throw new IllegalArgumentException("The refresh file lacks the setting \"" + key + "\"");
        }
        return value;
    }
}
