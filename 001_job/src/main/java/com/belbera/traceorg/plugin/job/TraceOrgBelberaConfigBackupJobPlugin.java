/*
 * Turns a scheduled job run into a config backup work message and publishes it through an NSQ
 * producer client. init builds and starts the shared static producer. execute wraps the job's
 * plugin context with a scheduler id and a work type and passes it to queueMessage. queueMessage
 * sends it and, on failure, makes one reinitialise-and-resend attempt. init must run before
 * execute, since the producer field starts null.
 */
package com.belbera.traceorg.plugin.job;

import com.belbera.traceorg.messaging.client.TraceOrgNSQClient;
import com.belbera.traceorg.sdk.plugin.job.TraceOrgJobPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.HashMap;

public class TraceOrgBelberaConfigBackupJobPlugin implements TraceOrgJobPlugin
{
    //------------------------------------------------------------------------------------------------------------------
    // Variables
    //------------------------------------------------------------------------------------------------------------------

    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgBelberaConfigBackupJobPlugin.class, "Belbera Config Backup Job");

    /**
     * Static, so every instance shares one producer, and each init call replaces it with a new
     * client.
     */
    private static TraceOrgNSQClient m_nsqProducer = null;

    //------------------------------------------------------------------------------------------------------------------
    // TraceOrgJobPlugin Implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void init(HashMap<String, Object> context)
            throws Exception
    {
        _logger.debug("initializing nsq producer client...");
        m_nsqProducer = new TraceOrgNSQClient("ui_requests", "ui_requests_execution", null, true, false, null);

        // A failed init is only logged, not thrown, so the client stays assigned and later sends
        // fall into the retry path in queueMessage.
        if (m_nsqProducer.init())
        {
            _logger.debug("nsq producer client initialized...");
            m_nsqProducer.start();
        }
        else
        {
            _logger.fatal("failed to initialize nsq producer client...");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String execute(HashMap<String, Object> context)
            throws Exception
    {
        // Never changes; failures reach the caller as thrown exceptions rather than as a different
        // return value.
        var result = "success";

        try
        {
            HashMap<String, Object> messageContext = new HashMap<>();

            if (context.get("plugin-context") != null)
            {
                short schedulerId = TraceOrgSDKUtil.getShortValue(context.get("plugin-context-id"));
                // This is the same map object held in the caller's context, so the schedulerId put
                // below also appears there.
                HashMap<String, Object> pluginContext = (HashMap<String, Object>) context.get("plugin-context");

                pluginContext.put("schedulerId", schedulerId);
                messageContext.put("work-context", pluginContext);

                _logger.debug("messageContext :: " + messageContext);
            }
            else
            {
                // Without a plugin context the message still goes out, with an empty work-context
                // and no schedulerId.
                messageContext.put("work-context", new HashMap<String, Object>());
            }
            // work type of the config backup request
            messageContext.put("work-type", (short) 33);

            queueMessage(messageContext);
        }
        catch (Exception exception)
        {
            // Send failures are caught inside queueMessage, so this catches errors from reading
            // the context, such as a failed cast. destroy is empty, and init builds a new producer
            // before the exception is rethrown.
            destroy(context);
            init(context);
            throw exception;
        }

        return result;
    }

    @Override
    public void destroy(HashMap<String, Object> context)
            throws Exception
    {}

    private static void queueMessage(HashMap<String, Object> message)
    {
        try
        {
            // A null message is logged and dropped, never sent.
            if (message != null)
            {
                m_nsqProducer.sendMessage(message);
            }
            else
            {
                _logger.fatal("failed to send message...");
            }
        }
        catch (Exception exception)
        {
            _logger.fatal("failed to send message...");
            _logger.error(exception);

            // Retries exactly once by reinitialising, restarting and resending; any failure here
            // is only logged, so the caller is not told if the message is lost.
            try
            {
                if (m_nsqProducer.reInit())
                {
                    if (m_nsqProducer.start())
                    {
                        m_nsqProducer.sendMessage(message);
                    }
                    else
                    {
                        _logger.fatal("failed to start producer...");
                    }
                }
                else
                {
                    _logger.fatal("failed to reInit producer...");
                }
            }
            catch (Exception innerException)
            {
                _logger.error(innerException);
            }
        }
    }
}
