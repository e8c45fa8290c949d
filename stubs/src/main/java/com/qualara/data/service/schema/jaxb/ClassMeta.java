// Stand-in for the scoring service's class description (host program, not available here): a
// class name, its package and its getters.
package com.qualara.data.service.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * One class: name, package and getter methods.
 */
public class ClassMeta
{
    protected String name;

    protected String packageName;

    protected List<Method> method;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String value)
    {
        packageName = value;
    }

    public List<Method> getMethod()
    {
        if (method == null)
        {
            method = new ArrayList<Method>();
        }
        return method;
    }
}
