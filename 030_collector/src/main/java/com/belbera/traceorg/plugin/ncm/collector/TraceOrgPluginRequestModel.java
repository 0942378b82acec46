/*
 * Holds the settings for one device operation in mutable fields with plain accessors: where to
 * connect (host, port, protocol, timeout), the login and privileged-mode credentials and prompts,
 * the command map, the config type and the file names for backup and restore. Nothing is validated
 * or derived. Every field stays null, or 0 for port and timeOut, until its setter runs.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import java.util.HashMap;

public class TraceOrgPluginRequestModel
{

    /**
     * Keys map to command text. setCommands keeps the caller's map itself, so later edits the
     * caller makes to that map show through getCommands.
     */
    private HashMap<String, String> commands;
    /**
     * Typed Enum<?> so a constant of any enum fits, for example a ConfigType value; a reader that
     * needs a specific enum type must cast it back.
     */
    private Enum<?> configType;
    private String configPassword;
    private String outputFile;
    private String host;
    /**
     * Reads 0 until setPort runs, and no range check is made here, so any int, including a
     * negative one, is stored as given.
     */
    private int port;
    private String userName;
    private String password;
    private String loginPrompt;
    private String prompt;
    private String enableUserName;
    private String enablePassword;
    private String target;
    private String config;
    private String inputFile;
    private String enablePrompt;
    /**
     * Primitive like port, so a model whose setTimeOut was never called reads 0.
     */
    private int timeOut;
    private String backupFileName;
    private String restoreFileName;
    private String protocol;
    /**
     * A second user name and password pair, kept apart from userName/password and from the enable
     * pair.
     */
    private String belberaUserName;
    private String belberaPassword;
    private String vrfName;
    private String pseudoTerminal;
    private String exitCommand;

    /**
     * The vrf, config, backup and restore file name, protocol and second credential pair accessors
     * are public. All the others are package-private and can be used only from this package.
     */
    public String getVrfName()
    {

        return vrfName;
    }

    public void setVrfName(String vrfName)
    {

        this.vrfName = vrfName;
    }

    String getLoginPrompt()
    {

        return loginPrompt;
    }

    void setLoginPrompt(String loginPrompt)
    {

        this.loginPrompt = loginPrompt;
    }

    String getTarget()
    {

        return target;
    }

    void setTarget(String target)
    {

        this.target = target;
    }

    public String getConfig()
    {

        return config;
    }

    public void setConfig(String config)
    {

        this.config = config;
    }

    String getInputFile()
    {

        return inputFile;
    }

    void setInputFile(String inputFile)
    {

        this.inputFile = inputFile;
    }

    HashMap<String, String> getCommands()
    {

        return commands;
    }

    void setCommands(HashMap<String, String> commands)
    {

        this.commands = commands;
    }

    /**
     * Returns the stored constant as Enum<?>, so callers get no compile-time check of which enum
     * it belongs to.
     */
    Enum<?> getConfigType()
    {

        return configType;
    }

    void setConfigType(Enum<?> configType)
    {

        this.configType = configType;
    }

    String getConfigPassword()
    {

        return configPassword;
    }

    void setConfigPassword(String configPassword)
    {

        this.configPassword = configPassword;
    }

    String getOutputFile()
    {

        return outputFile;
    }

    void setOutputFile(String outputFile)
    {

        this.outputFile = outputFile;
    }

    String getHost()
    {

        return host;
    }

    void setHost(String host)
    {

        this.host = host;
    }

    int getPort()
    {

        return port;
    }

    void setPort(int port)
    {

        this.port = port;
    }

    String getUserName()
    {

        return userName;
    }

    void setUserName(String userName)
    {

        this.userName = userName;
    }

    String getPassword()
    {

        return password;
    }

    void setPassword(String password)
    {

        this.password = password;
    }

    String getPrompt()
    {

        return prompt;
    }

    void setPrompt(String prompt)
    {

        this.prompt = prompt;
    }

    String getEnableUserName()
    {

        return enableUserName;
    }

    void setEnableUserName(String enableUserName)
    {

        this.enableUserName = enableUserName;
    }

    String getEnablePassword()
    {

        return enablePassword;
    }

    void setEnablePassword(String enablePassword)
    {

        this.enablePassword = enablePassword;
    }

    String getEnablePrompt()
    {

        return enablePrompt;
    }

    void setEnablePrompt(String enablePrompt)
    {

        this.enablePrompt = enablePrompt;
    }

    int getTimeOut()
    {

        return timeOut;
    }

    void setTimeOut(int timeOut)
    {

        this.timeOut = timeOut;
    }

    public String getBackupFileName()
    {

        return backupFileName;
    }

    public void setBackupFileName(String backupFileName)
    {

        this.backupFileName = backupFileName;
    }

    public String getRestoreFileName()
    {

        return restoreFileName;
    }

    public void setRestoreFileName(String restoreFileName)
    {

        this.restoreFileName = restoreFileName;
    }

    public String getProtocol()
    {

        return protocol;
    }

    public void setProtocol(String protocol)
    {

        this.protocol = protocol;
    }

    public String getBelberaUserName()
    {

        return belberaUserName;
    }

    public void setBelberaUserName(String belberaUserName)
    {

        this.belberaUserName = belberaUserName;
    }

    public String getBelberaPassword()
    {

        return belberaPassword;
    }

    public void setBelberaPassword(String belberaPassword)
    {

        this.belberaPassword = belberaPassword;
    }

    String getPseudoTerminal()
    {

        return pseudoTerminal;
    }

    void setPseudoTerminal(String pseudoTerminal)
    {

        this.pseudoTerminal = pseudoTerminal;
    }

    String getExitCommand()
    {

        return exitCommand;
    }

    void setExitCommand(String exitCommand)
    {

        this.exitCommand = exitCommand;
    }
}
