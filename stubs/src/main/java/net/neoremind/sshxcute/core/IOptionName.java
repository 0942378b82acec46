/*
 * Stand-in for sshxcute's option names (sshxcute is served by no registry): the keys that SSHExec.setOption takes.
 */
package net.neoremind.sshxcute.core;

public interface IOptionName
{
    /* The SSH port of the connections made after it is set (default 22). */
    String SSH_PORT_NUMBER = "ssh_port_number";

    /* The connect and exec timeout in milliseconds of the connections made after it is set. */
    String TIMEOUT = "timeout";
}
