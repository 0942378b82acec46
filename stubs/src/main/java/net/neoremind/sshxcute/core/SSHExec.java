/*
 * Stand-in for sshxcute's SSH executor (sshxcute is served by no registry), on JSch. Options are static and apply to
 * every connection made after they are set: IOptionName.SSH_PORT_NUMBER (default 22) and IOptionName.TIMEOUT in
 * milliseconds (default 60000), used as the connect timeout and as the limit of each task. Host keys are not checked.
 */
package net.neoremind.sshxcute.core;

import com.belbera.traceorg.sshutil.TraceOrgSSHUtil;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import net.neoremind.sshxcute.task.CustomTask;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SSHExec
{
    private static final Map<String, Object> OPTIONS = new ConcurrentHashMap<>();

    private static final int DEFAULT_PORT = 22;

    private static final int DEFAULT_TIMEOUT = 60000;

    private final ConnBean connBean;

    private Session session;

    private int timeout = DEFAULT_TIMEOUT;

    public SSHExec(ConnBean connBean)
    {
        this.connBean = connBean;
    }

    public static void setOption(String name, Object value)
    {
        OPTIONS.put(name, value);
    }

    private static int getOption(String name, int defaultValue)
    {
        Object value = OPTIONS.get(name);

        try
        {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        }
        catch (NumberFormatException exception)
        {
            return defaultValue;
        }
    }

    /* Logs in with the bean's user and password; true when the login succeeded. */
    public boolean connect() throws Exception
    {
        timeout = getOption(IOptionName.TIMEOUT, DEFAULT_TIMEOUT);

        session = new JSch().getSession(connBean.getUser(), connBean.getHost(), getOption(IOptionName.SSH_PORT_NUMBER, DEFAULT_PORT));

        if (connBean.getPassword() != null)
        {
            session.setPassword(connBean.getPassword());
        }

        session.setConfig("StrictHostKeyChecking", "no");

        session.connect(timeout);

        return session.isConnected();
    }

    /* Runs the task's command over an exec channel; the result succeeds when the exit status is 0. */
    public Result exec(CustomTask task)
    {
        Result result = new Result();

        String command = task == null ? null : task.getCommand();

        if (command == null)
        {
            result.error_msg = "Nothing to run: no command or script path given";

            return result;
        }

        if (session == null || !session.isConnected())
        {
            result.error_msg = "Not connected";

            return result;
        }

        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            ByteArrayOutputStream error = new ByteArrayOutputStream();

            Integer exitStatus = TraceOrgSSHUtil.execute(session, command, timeout, output, error);

            result.sysout = output.toString(StandardCharsets.UTF_8);

            result.isSuccess = exitStatus != null && exitStatus == 0;

            String errorText = error.toString(StandardCharsets.UTF_8).trim();

            if (!result.isSuccess)
            {
                result.error_msg = exitStatus == null ? "Timed out after " + timeout + " ms" : errorText.isEmpty() ? "Exit status " + exitStatus : errorText;
            }
        }
        catch (Exception exception)
        {
            result.isSuccess = false;

            result.error_msg = String.valueOf(exception.getMessage());
        }

        return result;
    }

    public void disconnect()
    {
        if (session != null)
        {
            session.disconnect();

            session = null;
        }
    }
}
