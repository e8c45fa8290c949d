// Stand-in for the scoring service's localizable text interface (host program, not available here):
// a message key of the form $$bundle/Key that turns into text in the current locale.
package com.qualara.scoring;

/**
 * A text known by a localization key.
 */
public interface ILocalizableText
{
    /**
     * @return the localization key, e.g. <code>$$analyticdataview/MissingTables</code>
     */
    String getKey();

    /**
     * @param inParams the values for the <code>{0}</code>, <code>{1}</code>.. placeholders
     * @return the text in the current locale
     */
    String toLocalizedText(Object... inParams);
}
