/*
 * Stand-in for sshxcute's connection details (sshxcute is served by no registry): host, user and password.
 */
package net.neoremind.sshxcute.core;

public class ConnBean
{
    private final String host;

    private final String user;

    private final String password;

    public ConnBean(String host, String user, String password)
    {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public String getHost()
    {
        return host;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }
}
