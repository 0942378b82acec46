/*
 * Stand-in for sshxcute's task result (sshxcute is served by no registry): isSuccess is true when the remote exit
 * status is 0, sysout holds the standard output and error_msg the standard error or the failure text.
 */
package net.neoremind.sshxcute.core;

public class Result
{
    public boolean isSuccess;

    public String sysout = "";

    public String error_msg = "";
}
