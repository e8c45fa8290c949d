// Stand-in for the business-rules vocabulary library (outside code, not available here): an error reading a vocabulary (.voc) text.
package ilog.rules.vocabulary.model.io;

/**
 * A vocabulary text that cannot be read.
 */
public class IlrSerializerError extends Exception
{
    private static final long serialVersionUID = 1L;

    public IlrSerializerError(String message)
    {
        super(message);
    }

    public IlrSerializerError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
