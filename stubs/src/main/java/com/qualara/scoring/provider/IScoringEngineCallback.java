// Stand-in for the scoring service's engine callback (host program, not available here): what a
// data service asks of its host, reading repository files and loading a stream as a sub-model.
package com.qualara.scoring.provider;

import com.qualara.scoring.provider.types.RepositoryFileReference;

import java.io.InputStream;

/**
 * The host side of a data service.
 */
public interface IScoringEngineCallback
{
    /**
     * Reads a repository file by its id (or, without an id, its path) and version label.
     *
     * @param reference the file's path and id
     * @param label the version label; null, empty or LATEST take the resource
     * @param loadContent true to read the file's bytes
     * @return the file; not valid when it could not be read
     */
    IRepositoryFile loadRepositoryFile(RepositoryFileReference reference, String label, boolean loadContent);

    /**
     * Loads a model that takes several input tables.
     *
     * @param mimeType the model's MIME type
     * @param model the model's bytes
     * @return the loaded model's configuration
     * @throws ScoreProviderException when the model cannot be loaded
     */
    IScoreProviderConfigurationMultipleInput loadSubModelMultipleInput(String mimeType, InputStream model) throws ScoreProviderException;
}
