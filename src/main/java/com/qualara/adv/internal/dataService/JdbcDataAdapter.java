package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataAdapter;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.adv.util.NodeHelper;
import com.qualara.configsys.Configuration;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * This class is the IDataAdapter for RDBMs sources of predictor data
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp\r\n\r\nExample Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")

public abstract class JdbcDataAdapter implements IDataAdapter
{
    /** Default limit on the number of rows fetched from the lookup table */
    private static final int DEFAULT_ADV_REALTIME_ROW_LIMIT = 1024;
    /** Configuration property holding an optional default row limit */
    private static final String CONFIG_ITEM_ADV_REALTIME_ROW_LIMIT = "adv.realtime.rowLimit.default";

    /** The name of the lookup table */
    protected final String m_tableName;
    /** Map of column names to data types for the lookup table */
    protected final Map<String, PevDataType> m_typeMap;
    /** Limit on the number of rows that can be fetched from the lookup table */
    private final int m_rowLimit;

    /** IDataServiceRowIterator for the result set from a SELECT of the lookup table */
    private final class ResultSetRowIterator implements IDataServiceRowIterator
    {
        /** Rows already read from the result set, cached so the iterator can be reset */
        private final List<IDataRow> resultData = new ArrayList<IDataRow>();
        /** The current DataService API position in the resultData collection */
        private int position;
        /** The lookup table row values */
        private final ResultSet resultSet;
        /** The lookup table columns */
        private final Collection<String> fields;

        /**
         * The only constructor
         * @param columns The requested columns, or null or empty for all columns of the result set.
         * @param rs The result set from executing the query.
         */
        ResultSetRowIterator(Collection<String> columns, ResultSet rs) throws SQLException {
            // The iterator owns the statement and connection behind this result set; release()
            // closes all three.
            resultSet = rs;

            // Requested names are read by position, so their iteration order must match the SELECT
            // list that generateSQL built from the same collection.
            if ((null != columns) && (0 != columns.size())) {
                fields = columns;
            }
            else {
                // No columns were requested, so the query was SELECT * and the names come from the
                // result set; JDBC columns are numbered from 1.
                ResultSetMetaData rsmd = rs.getMetaData();
                final int colCount = rsmd.getColumnCount();

                fields = new ArrayList<String>(colCount);
                for (int col = 1; col <= colCount; ++col) {
                    fields.add(rsmd.getColumnName(col));
                }
            }
        }

        @Override
        public void release() {
            try {
                // The statement and connection are fetched before anything is closed, since a
                // closed result set no longer hands them out. They are closed in the order result
                // set, statement, connection.
                Statement stmt = resultSet.getStatement();
                Connection con = stmt.getConnection();

                resultSet.close();
                stmt.close();
                con.close();
            }
            catch(SQLException e) {
                // A close failure is only logged; any later close in the sequence is not
                // attempted.
                Logger.getLogger(JdbcDataAdapter.class).warn(new ScoringMessage(DataServiceText.SQL_ERROR), e);
            }
        }

        @Override
        public void reset() {
            // Rows already read stay cached, so a replay does not touch the result set again.
            position = 0;
        }

        @Override
        public boolean hasNext() {
            // Reads ahead one row only when every cached row has been handed out. The row limit is
            // not checked here; next() enforces it.
            while (position >= resultData.size()) {
                IDataRow row = getDataRow();
                if (null == row) {
                    break;
                }
                resultData.add(row);
            }

            if (position < resultData.size()) {
                return true;
            }

            return false;
        }

        @Override
        public IDataRow next() {
            // Checked before advancing. With a limit of 1024, rows 0 to 1023 are returned and the
            // 1025th call throws, even if hasNext() returned true. It is wrapped because next()
            // cannot throw a checked exception.
            if (position == m_rowLimit) {
                AnalyticDataServiceException ex = new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ROW_LIMIT_EXCEEDED,
                        m_tableName, m_rowLimit));
                throw new RuntimeException(ex);
            }

            // If the position equalled the cache size, next() was called without hasNext(), so one
            // row is read now. At the end of data the increment is undone, leaving the state
            // unchanged.
            if (position++ == resultData.size()) {
                IDataRow row = getDataRow();
                if (null == row) {
                    --position;
                    throw new NoSuchElementException();
                }
                resultData.add(row);
            }

            return resultData.get(position - 1);
        }

        /**
         * Returns null at the end of the result set. SQL errors are rethrown unchecked because the
         * iterator methods cannot declare them.
         */
        private IDataRow getDataRow() {
            try {
                if (!resultSet.next()) {
                    return null;
                }
            }
            catch (SQLException e) {
                throw new IllegalStateException(e);
            }

            final HashMap<String, Value> data = new HashMap<String, Value>();
            try {
                // The column index advances with each name, so the fields order must equal the
                // SELECT column order.
                int fieldIndex = 1;
                for (String field : fields) {
                    // Columns missing from the type map are read as strings.
                    PevDataType pevDataType = m_typeMap.get(field);
                    if (pevDataType == null) {
                        pevDataType = PevDataType.STRING;
                    }

                    String value = null;
                    // Temporal columns are read with typed getters and formatted as ISO text for
                    // ValueHelper. SQL NULL leaves value null.
                    if (pevDataType == PevDataType.DATE) {
                        Date date = resultSet.getDate(fieldIndex);
                        if (date != null) {
                            value = NodeHelper.getIsoDateFormat().format(date);
                        }
                    }
                    else if (pevDataType == PevDataType.DAYTIME) {
                        Time time = resultSet.getTime(fieldIndex);
                        if (time != null) {
                            value = NodeHelper.getIsoTimeFormat().format(time);
                        }
                    }
                    else if (pevDataType == PevDataType.TIMESTAMP) {
                        Timestamp timestamp = resultSet.getTimestamp(fieldIndex);
                        if (timestamp != null) {
                            value = NodeHelper.getIsoTimestampFormat().format( timestamp);
                        }
                    }
                    else {
                        value = resultSet.getString(fieldIndex);
                    }

                    data.put(field, ValueHelper.getValue(pevDataType, value));
                    ++fieldIndex;
                }
            }
            catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            catch (ValueException e){
                // A value that cannot be converted to its type surfaces as a NumberFormatException
                // with no message or cause.
                throw new NumberFormatException();
            }


            // getValue returns null for a name that was not one of the fields.
            return new IDataRow() {
                @Override
                public Value getValue(String field) {
                    return data.get(field);
                }
            };
        }


        @Override
        public void remove() {
            throw new UnsupportedOperationException();
       }

        @Override
        public Iterator<IDataRow> iterator() {
            return this;
        }
    }

    /**
     * The constructor
     * @param tableName The name of the lookup table.
     * @param typeMap Map of column names to data types for the lookup table.
     * @param rowLimit Limit on the number of rows that can be fetched from the lookup table.
     */
    protected JdbcDataAdapter(String tableName, Map<String, PevDataType> typeMap, String rowLimit)
    {
        m_tableName = tableName;
        m_typeMap = typeMap;
        // An explicit rowLimit wins; a non-numeric one makes parseInt throw. Otherwise the
        // configuration property is read, with 1024 as the default.
        m_rowLimit = (null != rowLimit) ? Integer.parseInt(rowLimit) : Configuration.getPropertyValue(CONFIG_ITEM_ADV_REALTIME_ROW_LIMIT, DEFAULT_ADV_REALTIME_ROW_LIMIT);
    }

    /**
     * Create a JDBC Connection to the data source.
     * @return  A Connection to the data.
     */
    protected abstract Connection getConnection()
        throws AnalyticDataServiceException, SQLException;

    @Override
    public IDataServiceRowIterator execute(Collection<String> desiredData, List<String> keyFields, IDataRowIterator keyFieldValues, Map<String, IDataRowIterator> contextData)
        throws AnalyticDataServiceException
    {
        // Both the SQL and the bind list walk the key rows in the same order and skip nil values
        // the same way. This keeps the '?' placeholders and keyValues aligned one to one.
        String sql = generateSQL(desiredData, keyFields, keyFieldValues);
        List<String> keyValues = getKeyValues(keyFields, keyFieldValues);

        Connection conn = null;
        try {
            // On success the connection is not closed here; it passes to the returned iterator,
            // whose release() closes it. On an SQL error it is closed below, with its statement.
            conn = getConnection();

            PreparedStatement stmt = conn.prepareStatement(sql);
            int paramIndex = 1;
            for (String keyValue : keyValues) {
                stmt.setString(paramIndex++, keyValue);
            }

            // false means the first result is an update count, not rows; callers then get null
            // instead of an iterator.
            if (!stmt.execute()) {
                return null;
            }

            return new ResultSetRowIterator(desiredData, stmt.getResultSet());
        }
        catch (SQLException e) {
            // Only the statement text with placeholders is logged, not the bound key values.
            Logger.getLogger(getClass()).error("Error processing SQL: " + sql);
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException closeError) {
                    Logger.getLogger(getClass()).debug(closeError.getMessage());
                }
            }
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.SQL_ERROR), e);
        }
    }

    /**
     * Nothing is held per adapter; each query's resources are freed by its iterator.
     */
    @Override
    public void release()
    {
    }

    /**
     * Collect the non-null key values in the order of the placeholders in the SELECT statement
     * @param keyFields The keys used for joining with the predictor data.
     * @param keyFieldValues The values mapped to each of the keys used for joining with the predictor data.
     * @return The key values to bind.
     */
    private List<String> getKeyValues(List<String> keyFields, IDataRowIterator keyFieldValues)
    {
        List<String> values = new ArrayList<String>();
        // Values are bound only in the case where generateSQL emits placeholders. Nil values are
        // skipped because they become IS NULL with no placeholder.
        if ((null != keyFields) && !keyFields.isEmpty() && (null != keyFieldValues)) {
            // Rewound because generateSQL has already iterated the key rows.
            keyFieldValues.reset();
            for (IDataRow row : keyFieldValues) {
                for (String field : keyFields) {
                    // Every key row must return a Value for each key field; a null here throws
                    // NullPointerException.
                    Value value = row.getValue(field);
                    if (!value.isNil()) {
                        values.add(value.stringValue());
                    }
                }
            }
        }
        return values;
    }

    /**
     * Generate the SQL select statement
     * @param desiredData The column fields from the lookup table.
     * @param keyFields The keys used for joining with the predictor data.
     * @param keyFieldValues The values mapped to each of the keys used for joining with the predictor data.
     * @return The SELECT statement.
     */
    private String generateSQL(Collection<String> desiredData, List<String> keyFields, IDataRowIterator keyFieldValues)
    {
        StringBuilder sb = new StringBuilder(256);

        sb.append("SELECT ");
        // Names are double-quoted and embedded quotes doubled, so a"b becomes "a""b".
        if ((null != desiredData) && (0 < desiredData.size())) {
            sb.append('\"');

            for (String field : desiredData) {
                sb.append(field.replace("\"", "\"\""));
                sb.append("\", \"");
            }
            // Drops the trailing `, "`. For A and B: `"A", "B", "` becomes `"A", "B"`.
            sb.setLength(sb.length() - 3);
        }
        else {
            sb.append('*');
        }

        sb.append(" FROM ");
        // The table name is inserted as given, unquoted.
        sb.append(m_tableName);
        sb.append(" T0");

        // Each key row becomes one AND group and the groups are joined with OR. Keys K1 and K2
        // with rows (1, nil) and (2, 3) give (T0."K1" = ? AND T0."K2" IS NULL) OR (T0."K1" = ? AND
        // T0."K2" = ?).
        if ((null != keyFields) && !keyFields.isEmpty()) {
            sb.append(" WHERE (");
            if (null != keyFieldValues) {
                keyFieldValues.reset();
            }
            if ((null != keyFieldValues) && keyFieldValues.hasNext()) {
                for (IDataRow row : keyFieldValues) {
                    for (String field : keyFields) {
                            sb.append("T0.\"");
                            sb.append(field.replace("\"", "\"\""));

                            Value value = row.getValue(field);
                            if (value.isNil()) {
                                sb.append("\" IS NULL");
                            }
                            else {
                                sb.append("\" = ?");
                            }

                            sb.append(" AND ");
                    }

                    // Drops the trailing " AND ".
                    sb.setLength(sb.length() - 5);
                    sb.append(") OR (");
                }

                // Drops the trailing " OR (" so the last group ends with its own ")".
                sb.setLength(sb.length() - 5);
            }
            else {
                // If there are no key values then nothing in the table can be selected.
                sb.append("1 = 0)");
            }
        }

        String select = sb.toString();
        Logger.getLogger(getClass()).debug(select);

        return select;
    }
}
