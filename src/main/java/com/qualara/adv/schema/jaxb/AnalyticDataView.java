package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of an analytic data view document (<code>dataview.xml</code>): its data model and access plans.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalyticDataView")
@XmlRootElement(name = "analyticDataView")
public class AnalyticDataView
{
    @XmlElement(name = "dataModel")
    protected DataModel dataModel;

    @XmlElement(name = "accessPlan")
    protected List<AccessPlan> accessPlan;

    /**
     * @return the dataModel
     */
    public DataModel getDataModel()
    {
        return dataModel;
    }

    /**
     * The live list of accessPlan values: changes to it change this object.
     *
     * @return the accessPlan list, never null
     */
    public List<AccessPlan> getAccessPlan()
    {
        if (accessPlan == null)
        {
            accessPlan = new ArrayList<AccessPlan>();
        }
        return accessPlan;
    }
}
