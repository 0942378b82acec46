/*
 * Stand-in for the monitoring platform's message-queue client (the message broker can't be had here): a producer
 * appends each message as one JSON line to <nsq-folder>/<topic>.log (setting nsq-folder, default nsq; a relative
 * folder is under the working directory).
 */
package com.belbera.traceorg.messaging.client;

import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.github.brainlag.nsq.callbacks.NSQMessageCallback;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class TraceOrgNSQClient
{
    private final String topic;

    private File folder;

    public TraceOrgNSQClient(String topic, String channel, String clientId, boolean initProducer, boolean initConsumer, NSQMessageCallback callback)
    {
        this.topic = topic;
    }

    public boolean init()
    {
        Object name = TraceOrgConfigUtil.getSetting("nsq-folder");

        File configured = new File(name == null ? "nsq" : name.toString());

        folder = configured.isAbsolute() ? configured : new File(TraceOrgSDKConstants.CURRENT_DIR, configured.getPath());

        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    public boolean start()
    {
        return folder != null && folder.isDirectory() && folder.canWrite();
    }

    public boolean reInit()
    {
        return init();
    }

    public void destroy()
    {
        folder = null;
    }

    public synchronized void sendMessage(HashMap<String, Object> message) throws IOException
    {
        if (folder == null)
        {
            throw new IOException("message queue client is not initialized");
        }

        try (FileWriter writer = new FileWriter(new File(folder, topic + ".log"), true))
        {
            writer.write(TraceOrgSDKUtil.getJSON(message) + System.lineSeparator());
        }
    }
}
