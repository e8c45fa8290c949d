// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// the result of scoring: column names and rows.
package com.qualara.scoring.schema.v2.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scoreResult")
public class ScoreResult
{
    protected ColumnNames columnNames;
    protected List<RowValues> rowValues;

    public ColumnNames getColumnNames()
    {
        if (columnNames == null)
        {
            columnNames = new ColumnNames();
        }
        return columnNames;
    }

    public List<RowValues> getRowValues()
    {
        if (rowValues == null)
        {
            rowValues = new ArrayList<RowValues>();
        }
        return rowValues;
    }
}
