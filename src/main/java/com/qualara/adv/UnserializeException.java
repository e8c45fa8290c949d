package com.qualara.adv;

/**
 * Thrown by {@link AnalyticDataViewParserFactory#parse(java.io.InputStream)} when a document is
 * not an analytic data view (no document, not well-formed XML, another root element or no data
 * model).
 */
@Copyright
public class UnserializeException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the document
     */
    public UnserializeException(String message)
    {
        super(message);
    }

    /**
     * @param message what is wrong with the document
     * @param cause the error reading the document
     */
    public UnserializeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
