/*
 * Holds one connection's JSch session, shell channel, output stream and current prompt, each
 * filled in through a setter. isValid checks that all three connection parts are present and that
 * the session and channel are connected. dispose releases the channel, the session and the stream,
 * in that order.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.Session;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;

import java.io.DataOutputStream;

class TraceOrgSSHSession
{
    private final TraceOrgLogger _logger = new TraceOrgLogger(
            TraceOrgSSHSession.class, "SSH NCM Collector Plugin/SSH Session");
    private Channel m_channel;
    private Session m_session;

    private DataOutputStream m_outputStream;

    public Channel getChannel()
    {
        return m_channel;
    }

    public void setChannel(final Channel channel)
    {
        this.m_channel = channel;
    }

    public Session getSession()
    {
        return m_session;
    }

    public void setSession(final Session session)
    {
        this.m_session = session;
    }

    public DataOutputStream getOutputStream()
    {
        return m_outputStream;
    }

    public void setOutputStream(final DataOutputStream outputStream)
    {
        this.m_outputStream = outputStream;
    }

    public boolean isValid()
    {
        // Each check short-circuits, so a null session or channel is never dereferenced.
        return m_session != null && m_session.isConnected() && m_channel != null && m_channel.isConnected() && m_outputStream != null;
    }

    /**
     * Each resource has its own try block, so a failure on one still lets the later ones be
     * released; the fields are not cleared afterwards.
     */
    public void dispose()
    {
        if (m_channel != null)
        {
            try
            {
                if (m_channel.isConnected())
                {
                    m_channel.disconnect();
                }
            }
            catch (final Exception exception)
            {
                _logger.warn("unable to disconnect channel");
            }
        }
        if (m_session != null)
        {
            try
            {
                m_session.disconnect();
            }
            catch (final Exception exception)
            {
                _logger.error(exception);
            }
        }
        if (m_outputStream != null)
        {
            try
            {
                m_outputStream.close();
            }
            catch (final Exception ignored)
            {
            }
        }
    }

    /**
     * The connection sets this to its login prompt, then to enablePrompt when it verifies enable
     * mode.
     */
    private String m_prompt;

    public String getPrompt()
    {
        return m_prompt;
    }

    public void setPrompt(String m_prompt) {
        this.m_prompt = m_prompt;
    }
}
