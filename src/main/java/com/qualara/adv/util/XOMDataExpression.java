/*
 * Builds an expression string that renders one class instance as XML text: a quoted opening tag
 * for the class, then one null-guarded fragment per attribute, then the closing tag, with the
 * pieces joined by the >< token. String attributes are escaped for XML. Collection attributes are
 * inserted as they are, without tags of their own.
 */
package com.qualara.adv.util;

import com.qualara.adv.Copyright;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;

import java.util.List;

import org.apache.log4j.Logger;

@Copyright("\r\n\r\nLicensed Materials - Property of Example Vendor\r\n\r\nExample Products: Example Suite\r\n\r\n\u00a9 Copyright Example Vendor Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Vendor Corp.\r\n\r\n")
class XOMDataExpression {

    private static Logger c_log = Logger.getLogger(XOMDataExpression.class);

    public static String getXOMExpression(BomClassType bomClass) {
        StringBuilder sb = new StringBuilder();
        String typeName = null;
        String attributeName = null;
        boolean isCollectionOrArray = false;
        boolean isString = false;


        String className = bomClass.getClassName();
        sb.append(buildXMLFragmentForClassNameStart(className));

        List<BaseMemberAttribute> classBaseAttributes = bomClass.getBaseMemberAttribute();
        for (BaseMemberAttribute baseAttr : classBaseAttributes) {
            // Clear flags and values
            isCollectionOrArray = false;
            isString = false;

            attributeName = baseAttr.getName();
            c_log.debug("attrName = " + attributeName);
            typeName = baseAttr.getType();
            c_log.debug("typeName = " + typeName);
            isCollectionOrArray = baseAttr.isCollection();
            c_log.debug("isCollectionOrArray = " + isCollectionOrArray);
            // Any type name containing "String" counts, whether qualified or not.
            if (typeName.contains("String")) {
                isString = true;
            }

            sb.append(">" + "<");
            sb.append(buildXMLFragmentForAttribute(attributeName, isString, isCollectionOrArray));
        }

        sb.append(">" + "<");
        sb.append(buildXMLFragmentForClassNameEnd(className));
        c_log.debug("generateXOM = ");
        c_log.debug(sb.toString());
        return sb.toString();
    }

    public static String buildXMLFragmentForClassNameStart(String className) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"<").append(className).append(">\"");
        return sb.toString();
    }

    public static String buildXMLFragmentForClassNameEnd(String className) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"</").append(className).append(">\"");
        return sb.toString();
    }

    public static String buildXMLFragmentForAttribute(String attributeName, boolean isString,
            boolean isCollectionOrArray) {
        StringBuilder sb = new StringBuilder();
        String attributeData = attributeName;

        if (isString) {
            attributeData = generateAttributeConversion(attributeName);
        } else if (isCollectionOrArray) {
            attributeData = "'" + attributeName + "'";
        }

        sb.append("if @NULL(").append("'" + attributeName + "'").append(") then \"\" else ");
        if (!isCollectionOrArray) {
            sb.append("\"<").append(attributeName).append(">\"").append(" >< ");
        }
        sb.append(attributeData);
        if (!isCollectionOrArray) {
            sb.append(" >< ").append("\"</").append(attributeName).append(">\"");
        }
        sb.append(" endif ");
        return sb.toString();
    }

    /**
     * The replacements nest so that & is replaced innermost, i.e. first; otherwise the & inside
     * the later &lt;, &gt; and &quot; would be escaped a second time.
     */
    public static String generateAttributeConversion(String attributeName) {
        StringBuilder sb = new StringBuilder();
        sb.append("replace(\"\\\"\",\"&quot;\"");
        sb.append(",replace(\"<\",\"&lt;\" ");
        sb.append(",replace(\">\",\"&gt;\" ");
        sb.append(",replace(\"&\",\"&amp;\" ");
        sb.append(",'");
        sb.append(attributeName);
        sb.append("'))))");

        return sb.toString();
    }
}
