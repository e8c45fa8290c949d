package com.qualara.adv;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

/**
 * Creates {@link AnalyticDataViewBuilder}s, which list what a data view names and depends on.
 */
@Copyright
public final class AnalyticDataViewBuilderFactory
{
    private AnalyticDataViewBuilderFactory()
    {
    }

    /**
     * @param dataviewXml the content of <code>dataview.xml</code>
     * @return a builder over the data view it holds
     * @throws JAXBException when the document does not bind to the data view schema
     * @throws UnserializeException when the document is not a data view
     */
    public static AnalyticDataViewBuilder newInstance(InputStream dataviewXml) throws JAXBException, UnserializeException
    {
        return new AnalyticDataViewBuilder(AnalyticDataViewParserFactory.newInstance().parse(dataviewXml));
    }
}
