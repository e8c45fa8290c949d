package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An attribute of a BOM class computed from its definition, written in the rules language.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DerivedMemberAttribute")
public class DerivedMemberAttribute extends BomClassMemberType
{
    @XmlElement(name = "definition")
    protected String definition;

    /**
     * @return the definition
     */
    public String getDefinition()
    {
        return definition;
    }
}
