// Stand-in for the scoring service's repository file interface (host program, not available here):
// a file the service read from the content repository for a data service or score provider.
package com.qualara.scoring.provider;

/**
 * A file loaded from the content repository.
 */
public interface IRepositoryFile
{
    /** The file's bytes (empty when the file could not be read). */
    byte[] getFileContent();

    /** The file's name. */
    String getFileName();

    /** The file's MIME type. */
    String getMimeType();

    /** The file's repository resource id. */
    String getObjectId();

    /** The version label the file was read for (null for the latest). */
    String getObjectLabel();

    /** False when the file could not be read. */
    boolean isValid();
}
