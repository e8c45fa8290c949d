package com.qualara.adv.util;

import com.qualara.adv.Copyright;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Copyright("\r\n\r\n" + "Licensed Materials - Property of Northwind\r\n\r\n" + "Northwind SPSS Products: Collaboration and Deployment Services\r\n\r\n" + "© Copyright Northwind Ltd. 2013, 2016\r\n\r\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + "Schedule Contract with Northwind Ltd.\r\n\r\n")
final class NameMapperImpl implements INameMapper {

    /**
     * List of name-to-attribute mappings. Each element is a three-element
     * String array: {field name, data table name, attribute name}
     */
    private ArrayList<String[]> m_nameList = new ArrayList<String[]>();
    /**
     * Map with key = field name; value = index into m_nameList. Used to tell whether a candidate
     * field name is already taken.
     */
    private Map<String, Integer> m_fieldIndexMap = new HashMap<String, Integer>();
    /**
     * Map with key = (data table name + '\t' + attribute name); value = index into m_nameList
     */
    private Map<String, Integer> m_attributeIndexMap = new HashMap<String, Integer>();

    @Override
    public String getFieldName(String table, String attribute) {
        // TODO:  should escape or un-escape table or attribute name with single quotes or otherwise???
        String key = table + '\t' + attribute;
        Integer idx = m_attributeIndexMap.get(key);
        String fieldName;
        // First request for this pair. The list and both maps grow together, so the index stays
        // valid in each. Later calls return the same name.
        if (idx == null) {
            idx = m_nameList.size();
            fieldName = generateUniqueFieldName(attribute);         // TODO: should use attribute name directly, or 'escape' in case spaces???
            m_nameList.add(new String[] { fieldName, table, attribute });
            m_fieldIndexMap.put(fieldName, idx);
            m_attributeIndexMap.put(key, idx);
        } else {
            fieldName = m_nameList.get(idx)[0];
        }
        return fieldName;
    }

    boolean containsField(String fieldName) {
        return m_fieldIndexMap.containsKey(fieldName);
    }

    /**
     * The name is used unchanged if it is free. Otherwise _1, _2, ... is appended until an unused
     * name is found. For example, with "age" and "age_1" taken, the result is "age_2".
     */
    String generateUniqueFieldName(String fieldName) {
        String uniqueName = fieldName;
        if (containsField(uniqueName)) {
            int suffix = 1;
            do {
                uniqueName = fieldName + '_' + (suffix++);
            } while (containsField(uniqueName));
        }
        return uniqueName;
    }
}
