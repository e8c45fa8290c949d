// Stand-in for the scoring service's engine callback (host program, not available here): reads
// repository files from the repository folder (LocalRepository, setting adv.repository.dir) and
// loads streams into the plain stream engine (StreamEngine).
package com.qualara.scoring.internal.engine;

import com.qualara.repository.store.LocalRepository;
import com.qualara.scoring.provider.IRepositoryFile;
import com.qualara.scoring.provider.IScoreProviderConfigurationMultipleInput;
import com.qualara.scoring.provider.IScoringEngineCallback;
import com.qualara.scoring.provider.ScoreProviderException;
import com.qualara.scoring.provider.types.RepositoryFileReference;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * What the scoring service offers a data service it hosts.
 */
public class ScoringEngineCallback implements IScoringEngineCallback
{
    private static final Logger LOGGER = Logger.getLogger(ScoringEngineCallback.class);

    /**
     * Reads the file by id or, without an id, by its repository path. A file that is absent or
     * lacks the label comes back not valid.
     */
    public IRepositoryFile loadRepositoryFile(RepositoryFileReference reference, String label, boolean loadContent)
    {
        LocalRepository repository = LocalRepository.get();
        String id = reference.getFileId();
        if (id == null && reference.getFilePath() != null)
        {
            for (String candidate : repository.ids())
            {
                Properties info = repository.getInfo(candidate);
                if (info != null && reference.getFilePath().equals(info.getProperty("path")))
                {
                    id = candidate;
                    break;
                }
            }
        }
        Properties info = id == null ? null : repository.getInfo(id);
        if (info == null)
        {
            LOGGER.warn("No repository file " + reference);
            return new RepositoryFile(id, label, reference.toString(), null, null, false);
        }
        try
        {
            byte[] content = loadContent ? repository.getContent(id, label) : null;
            return new RepositoryFile(id, label, info.getProperty("name", id), info.getProperty("mimeType"), content, true);
        }
        catch (FileNotFoundException e)
        {
            LOGGER.warn("No repository file " + reference + " labelled " + label);
            return new RepositoryFile(id, label, info.getProperty("name", id), info.getProperty("mimeType"), null, false);
        }
    }

    public IScoreProviderConfigurationMultipleInput loadSubModelMultipleInput(String mimeType, InputStream model) throws ScoreProviderException
    {
        return new StreamScoreProviderConfiguration(StreamEngine.open(mimeType, model));
    }
}
