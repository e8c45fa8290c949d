package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The vocalization (terms) of the classes of a BOM entry for one locale.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vocalization")
public class Vocalization
{
    @XmlAttribute(name = "locale")
    protected String locale;

    @XmlElement(name = "parsedVocalization")
    protected String parsedVocalization;

    @XmlElement(name = "unparsedVocalization")
    protected String unparsedVocalization;

    /**
     * @return the locale
     */
    public String getLocale()
    {
        return locale;
    }

    /**
     * @return the parsedVocalization
     */
    public String getParsedVocalization()
    {
        return parsedVocalization;
    }

    /**
     * @param value the parsedVocalization
     */
    public void setParsedVocalization(String value)
    {
        this.parsedVocalization = value;
    }

    /**
     * @return the unparsedVocalization
     */
    public String getUnparsedVocalization()
    {
        return unparsedVocalization;
    }
}
