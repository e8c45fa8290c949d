// Stand-in for the scoring service's method description (host program, not available here): a
// getter's name and return type.
package com.qualara.data.service.schema.jaxb;

/**
 * One method: name and return type.
 */
public class Method
{
    protected String name;

    protected String returnType;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getReturnType()
    {
        return returnType;
    }

    public void setReturnType(String value)
    {
        returnType = value;
    }
}
