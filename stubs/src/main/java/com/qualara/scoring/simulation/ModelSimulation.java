// Stand-in for the scoring service's simulation model (host program, not available here):
// the bytes of a model to simulate and their MIME type.
package com.qualara.scoring.simulation;

import java.io.InputStream;

/**
 * A model handed to the simulation service.
 */
public class ModelSimulation
{
    private InputStream m_modelStream;
    private String m_mimeType;

    public InputStream getModelStream()
    {
        return m_modelStream;
    }

    public void setModelStream(InputStream modelStream)
    {
        m_modelStream = modelStream;
    }

    public String getMimeType()
    {
        return m_mimeType;
    }

    public void setMimeType(String mimeType)
    {
        m_mimeType = mimeType;
    }
}
