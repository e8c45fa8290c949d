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
 * A BOM class: its id, name and package, with its base and derived attributes.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BomClassType")
public class BomClassType
{
    @XmlAttribute(name = "classId")
    protected String classId;

    @XmlAttribute(name = "className")
    protected String className;

    @XmlAttribute(name = "package")
    protected String _package;

    @XmlElement(name = "baseMemberAttribute")
    protected List<BaseMemberAttribute> baseMemberAttribute;

    @XmlElement(name = "derivedMemberAttribute")
    protected List<DerivedMemberAttribute> derivedMemberAttribute;

    /**
     * @return the classId
     */
    public String getClassId()
    {
        return classId;
    }

    /**
     * @return the className
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * @return the package; an absent package attribute reads as the empty string
     */
    public String getPackage()
    {
        if (_package == null)
        {
            return "";
        }
        return _package;
    }

    /**
     * The live list of base attributes: changes to it change this object.
     *
     * @return the baseMemberAttribute list, never null
     */
    public List<BaseMemberAttribute> getBaseMemberAttribute()
    {
        if (baseMemberAttribute == null)
        {
            baseMemberAttribute = new ArrayList<BaseMemberAttribute>();
        }
        return baseMemberAttribute;
    }

    /**
     * The live list of derived attributes: changes to it change this object.
     *
     * @return the derivedMemberAttribute list, never null
     */
    public List<DerivedMemberAttribute> getDerivedMemberAttribute()
    {
        if (derivedMemberAttribute == null)
        {
            derivedMemberAttribute = new ArrayList<DerivedMemberAttribute>();
        }
        return derivedMemberAttribute;
    }
}
