/*
 * Stand-in for sshxcute's command task (sshxcute is served by no registry): runs the given shell commands in order,
 * each only after the previous one succeeded.
 */
package net.neoremind.sshxcute.task.impl;

import net.neoremind.sshxcute.task.CustomTask;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class ExecCommand extends CustomTask
{
    private final String[] commands;

    public ExecCommand(String... commands)
    {
        this.commands = commands;
    }

    @Override
    public String getCommand()
    {
        if (commands == null)
        {
            return null;
        }

        String command = Arrays.stream(commands).filter(Objects::nonNull).filter(value -> !value.isBlank()).collect(Collectors.joining(" && "));

        return command.isEmpty() ? null : command;
    }
}
