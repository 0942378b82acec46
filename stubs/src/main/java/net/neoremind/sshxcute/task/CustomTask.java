/*
 * Stand-in for sshxcute's task type (sshxcute is served by no registry): a task is one shell command line that
 * SSHExec.exec runs on the remote host.
 */
package net.neoremind.sshxcute.task;

public abstract class CustomTask
{
    /* The shell command line to run, or null when the task has nothing to run. */
    public abstract String getCommand();
}
