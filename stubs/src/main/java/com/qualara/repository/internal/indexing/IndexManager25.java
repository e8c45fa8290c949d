// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// the search index; IndexVersionData collects the fields of one file version.
package com.qualara.repository.internal.indexing;

import com.qualara.repository.VersionScopedField;

import java.util.ArrayList;
import java.util.List;

/**
 * The search index of the repository.
 */
public class IndexManager25
{
    /**
     * The index fields of one file version, in the order added.
     */
    public static class IndexVersionData
    {
        private final List<VersionScopedField> fields = new ArrayList<VersionScopedField>();
        private final List<String> values = new ArrayList<String>();

        public void addField(VersionScopedField field, String value)
        {
            fields.add(field);
            values.add(value);
        }

        /** The values added for a field, in order. */
        public List<String> getValues(VersionScopedField field)
        {
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < fields.size(); i++)
            {
                if (fields.get(i) == field)
                {
                    result.add(values.get(i));
                }
            }
            return result;
        }
    }
}
