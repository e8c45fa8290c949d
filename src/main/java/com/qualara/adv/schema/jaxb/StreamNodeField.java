/*
 * Holds one field of a stream node as JAXB binds it from the name, role and storage attributes;
 * with field access JAXB fills the fields directly, and the class offers getters only.
 */
package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A field of a stream node.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamNodeField")
public class StreamNodeField
{
    /**
     * An attribute absent from the XML leaves its field null.
     */
    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "role")
    protected String role;

    @XmlAttribute(name = "storage")
    protected String storage;

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the role
     */
    public String getRole()
    {
        return role;
    }

    /**
     * @return the storage
     */
    public String getStorage()
    {
        return storage;
    }
}
