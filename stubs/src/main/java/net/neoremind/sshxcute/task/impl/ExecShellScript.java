/*
 * Stand-in for sshxcute's shell script task (sshxcute is served by no registry): runs the script at the given path
 * on the remote host with sh, followed by its arguments (null counts as none).
 */
package net.neoremind.sshxcute.task.impl;

import net.neoremind.sshxcute.task.CustomTask;

public class ExecShellScript extends CustomTask
{
    private final String scriptPath;

    private final String arguments;

    public ExecShellScript(String scriptPath, String arguments)
    {
        this.scriptPath = scriptPath;
        this.arguments = arguments;
    }

    @Override
    public String getCommand()
    {
        if (scriptPath == null || scriptPath.isBlank())
        {
            return null;
        }

        String command = "sh '" + scriptPath.replace("'", "'\\''") + "'";

        return arguments == null || arguments.isBlank() ? command : command + " " + arguments;
    }
}
