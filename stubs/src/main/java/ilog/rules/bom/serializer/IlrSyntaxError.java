// Stand-in for the business-rules vocabulary library (outside code, not available here): a syntax error in a .bom text.
package ilog.rules.bom.serializer;

/**
 * A line of a .bom text that cannot be read.
 */
public class IlrSyntaxError extends Exception
{
    private static final long serialVersionUID = 1L;

    public IlrSyntaxError(String message)
    {
        super(message);
    }
}
