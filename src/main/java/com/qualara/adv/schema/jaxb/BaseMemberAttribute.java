package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An attribute of a BOM class whose value comes from a data source field; a collection attribute holds the target objects of a relationship.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseMemberAttribute")
public class BaseMemberAttribute extends BomClassMemberType
{
    @XmlAttribute(name = "collection")
    protected boolean collection;

    @XmlAttribute(name = "relationshipId")
    protected String relationshipId;

    /**
     * @return the collection
     */
    public boolean isCollection()
    {
        return collection;
    }

    /**
     * @return the relationshipId
     */
    public String getRelationshipId()
    {
        return relationshipId;
    }
}
