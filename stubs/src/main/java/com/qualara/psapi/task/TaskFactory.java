// Stand-in for the stream engine API (host program, not available here): makes the open and save stream tasks, which read and write the plain text form (StreamText).
package com.qualara.psapi.task;

import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.transform.ProcessorStream;
import com.qualara.psapi.transform.StreamText;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Open and save tasks over the text form of a stream (UTF-8).
 */
public class TaskFactory
{
    /**
     * @param input the stream in text form; null gives a task whose result is null
     * @param autoExecute unused by the stand-in
     */
    public Task createOpenStreamTask(final InputStream input, boolean autoExecute)
    {
        return new Task()
        {
            protected Object execute() throws PredictiveServerException
            {
                if (input == null)
                    return null;
                try
                {
                    return StreamText.read(new InputStreamReader(input, StandardCharsets.UTF_8));
                }
                finally
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {
                        // nothing more to read
                    }
                }
            }
        };
    }

    /**
     * The output stream is flushed, not closed.
     */
    public Task createSaveStreamTask(final ProcessorStream stream, final OutputStream output)
    {
        return new Task()
        {
            protected Object execute() throws PredictiveServerException
            {
                StreamText.write(stream, new OutputStreamWriter(output, StandardCharsets.UTF_8));
                return stream;
            }
        };
    }
}
