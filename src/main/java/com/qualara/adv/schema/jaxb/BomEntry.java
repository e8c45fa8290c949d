package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named group of BOM classes with the vocalizations of their terms.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BomEntry")
public class BomEntry
{
    @XmlAttribute(name = "name")
    protected String name;

    @XmlElement(name = "bomClass")
    protected List<BomClassType> bomClass;

    @XmlElement(name = "vocalization")
    protected List<Vocalization> vocalization;

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * The live list of bomClass values: changes to it change this object.
     *
     * @return the bomClass list, never null
     */
    public List<BomClassType> getBomClass()
    {
        if (bomClass == null)
        {
            bomClass = new ArrayList<BomClassType>();
        }
        return bomClass;
    }

    /**
     * The live list of vocalization values: changes to it change this object.
     *
     * @return the vocalization list, never null
     */
    public List<Vocalization> getVocalization()
    {
        if (vocalization == null)
        {
            vocalization = new ArrayList<Vocalization>();
        }
        return vocalization;
    }
}
