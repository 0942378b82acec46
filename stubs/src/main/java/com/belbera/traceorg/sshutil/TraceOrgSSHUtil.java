/* SKELETON: to be written (stand-in for the platform's SSH utility, on JSch). */
package com.belbera.traceorg.sshutil;

public class TraceOrgSSHUtil
{
    public TraceOrgSSHUtil(String host, int port, String user, String password, int timeout)
    {
    }

    public TraceOrgSSHUtil(String host, int port, String user, String password, String privateKeyFile, String passPhrase, int timeout)
    {
    }

    public boolean init()
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public String executeCommand(String command)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public void destroy()
    {
    }
}
