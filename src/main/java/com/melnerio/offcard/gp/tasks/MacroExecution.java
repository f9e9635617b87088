/*
 * Command-line runner that sends macros to a card. It merges a properties file with command-line
 * options and loads each named file as a macro file or, failing that, as a task file. It then
 * opens a reader or simulator channel and runs every task of every macro in order through a
 * GpEnvironment. A TaskLog records the run; its listener prints APDUs, tasks and results according
 * to the verbose mode, and the log can be written to a file at the end. execute returns 0 on
 * success, -1 after printing usage and -2 after a failure.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.keysets.GpKeyFile;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.gp.open.SemiAutomaticAuthenticationStrategy;
import com.melnerio.offcard.gp.util.CapFilePathBuilder;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannel;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MacroExecution
{
    /**
     * Printed after "Usage: " and the program name. parseCommandLineArgs also accepts -k for a key
     * file.
     */
    private static final String USAGE_OPTIONS = " [options] macroFile1 [macroFile2 ...]\r\n"
        + "  options:\r\n"
        + "    -rReaderName   ... card reader name (mandatory, no default)\r\n"
        + "                       for simulation specify: simulation[|hostname[|port]])\r\n"
        + "    -cCapSource    ... CAP file content deserialization:\r\n"
        + "                       Uri, UriCache or Cache (default: Cache)\r\n"
        + "    -pCapRootPath  ... Path to CAP file e.g. D:\\anywhere\\myCap - which is\r\n"
        + "                       combined with the CAP file name (has then to be relative !!)\r\n"
        + "    -lLogFile      ... log file (default: no log file)\r\n"
        + "    -vVerboseMode  ... verbose mode: (default: no command line output)\r\n"
        + "                       Apdu, Task, TaskApdu, MacroTaskApdu\r\n";

    /**
     * Non-static so it can read the outer _parameters. It only runs once execute has built
     * _parameters, and the verbose mode it reads was already checked there.
     */
    private class ExecutionTaskLogListener implements ITaskLogListener
    {
        public void apduAdded(ApduLogElement apdu)
        {
            if (_parameters.getVerboseMode().logApdus())
            {
                // Each listener method checks the verbose mode on every event, so APDU and task
                // output can be turned on independently.
                System.out.print(apdu.toString(32,
                    true));
            }
        }

        public void modelChanged()
        {
        }

        public void taskAdded(TaskLogElement task)
        {
            if (_parameters.getVerboseMode().logTasks())
            {
                System.out
                    .print(task.toString(32, false));
            }
        }

        public void taskRemoved(TaskLogElement task)
        {
        }

        public void taskUpdated(TaskLogElement task)
        {
            if (_parameters.getVerboseMode().logTasks())
            {
                // An error is printed in place of a result. A null or empty result prints nothing.
                if (task.getError() != null)
                {
                    System.out.println("\r\nError: " + task.getError());
                }
                else if (task.getResult() != null && task.getResult().length () > 0)
                {
                    System.out.println("\r\nResult: " + task.getResult());
                }
            }
        }
    }

    /**
     * Stores options in a Properties object, so the properties file supplies defaults and
     * command-line options override them. Any check failure is kept as a message and turns on the
     * usage printout instead of propagating.
     */
    private static class Parameters
    {
        //
        // Static constants
        //

        private static final String CapSource = "CapSource";
        private static final String KeyFile = "KeyFile";
        private static final String LogFile = "LogFile";
        private static final String ReaderName = "ReaderName";
        private static final String VerboseMode = "VerboseMode";
        private static final String CapFileRootPath = "CapFileRootPath";

        //
        // Fields
        //

        private boolean _showUsage;

        private Properties _properties = new Properties();

        private List _macroFileNames = new ArrayList();

        private String _errorMessage;

        //
        // Constructors
        //

        private Parameters(String[] args, String propertiesFileName)
        {
            try
            {
                // The file is read before the command line is parsed, so an option such as
                // -rReader replaces a ReaderName from the file.
                readProperties(propertiesFileName);

                parseCommandLineArgs(args);

                /* Make sure all required parameters are set. */
                assertProperty(ReaderName);

                /* Test parameters. */
                getCapDeserializationStrategy();

                // These two getters are called only for their checks. Once they pass here, the
                // later calls in execute and in the log listener cannot throw, because the
                // properties do not change afterwards.
                getVerboseMode();
            }
            catch (Exception e)
            {
                _errorMessage = e.getMessage();
                // Any failure ends up as a usage printout with the exception's message. This
                // includes the StringIndexOutOfBoundsException that an empty argument causes in
                // isSeparator.
                _showUsage = true;
            }
        }

        //
        // Methods
        //

        /**
         * Asserts that a property was specified which is not null and not empty
         * and throws an IllegalArgumentException if not.
         * 
         * @throws IllegalArgumentException If the property was not specified or is empty.
         */
        public void assertProperty(String name)
        {
            String value = _properties.getProperty(name);
            if (value == null)
            {
                throw new IllegalArgumentException("Property " + name
                    + " not specified");
            }

            if (value.length() == 0)
            {
                throw new IllegalArgumentException("Property " + name
                    + " not specified");
            }
        }

        /**
         * @throws IllegalArgumentException If mode is invalid.
         */
        public ITaskEngine.CapContentDeserialization getCapDeserializationStrategy()
        {
            String mode = _properties.getProperty(CapSource);
            // A missing or empty value gives Cache. Any other value must be accepted by fromName,
            // and whatever that throws is replaced by one fixed message.
            if (mode == null || mode.length() == 0)
            {
                return ITaskEngine.CapContentDeserialization.Cache;
            }
            try
            {
                return ITaskEngine.CapContentDeserialization.fromName(mode);
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                    "Illegal command line option: Invalid CAP source");
            }
        }

        public String getErrorMessage()
        {
            return _errorMessage;
        }

        public String getKeyFile()
        {
            return _properties.getProperty(KeyFile);
        }

        public String getLogFile()
        {
            return _properties.getProperty(LogFile);
        }

        public List getMacroFileNames()
        {
            return _macroFileNames;
        }

        public String getReaderName()
        {
            return _properties.getProperty(ReaderName);
        }

        public String getCapFileRootPath()
        {
            return _properties.getProperty(CapFileRootPath);
        }

        /**
         * @throws IllegalArgumentException If mode is invalid.
         */
        public Verbose getVerboseMode()
        {
            String mode = _properties.getProperty(VerboseMode);
            if (mode == null || mode.length() == 0)
            {
                return Verbose.None;
            }
            return Verbose.fromName(mode);
        }

        private boolean isSeparator(String arg)
        {
            // Only the first character is checked. An empty argument throws here because it has no
            // character 0.
            if (arg.charAt(0) == '-')
            {
                return true;
            }
            return false;
        }

        /**
         * @throws IllegalArgumentException
         */
        private void parseCommandLineArgs(String[] args)
        {
            for (int i = 0; i < args.length; i++)
            {
                if (isSeparator(args[i]))
                {
                    // A lone "-" has no option letter.
                    if (args[i].length() < 2)
                    {
                        throw new IllegalArgumentException("illegal option");
                    }
                    switch (args[i].charAt(1))
                    {
                        case 'h' :
                        case '?' :
                            // Parsing stops at once and the remaining arguments are ignored. The
                            // constructor still runs its checks, so a missing reader name also
                            // sets an error message.
                            _showUsage = true;
                            return;
                        case 'k' :
                            // Option values follow the letter with no space: "-kkeys.txt" sets
                            // KeyFile to "keys.txt". "-r" alone sets an empty ReaderName, which
                            // assertProperty rejects.
                            _properties.setProperty(KeyFile, args[i]
                                .substring(2));
                            break;
                        case 'l' :
                            _properties.setProperty(LogFile, args[i]
                                .substring(2));
                            break;
                        case 'p' :
                            _properties.setProperty(CapFileRootPath, args[i]
                                .substring(2));
                            break;
                        case 'r' :
                            _properties.setProperty(ReaderName, args[i]
                                .substring(2));
                            break;
                        case 'v' :
                            _properties.setProperty(VerboseMode, args[i]
                                .substring(2));
                            break;
                        case 'c' :
                            _properties.setProperty(CapSource, args[i]
                                .substring(2));
                            break;
                        default :
                            throw new IllegalArgumentException(
                                "illegal option");
                    }
                }
                else
                {
                    // Any argument not starting with '-' is taken as a macro file name, kept in
                    // command-line order.
                    _macroFileNames.add(args[i]);
                }
            }
        }

        /**
         * Errors such as a missing file are ignored, leaving only the command-line options.
         */
        private void readProperties(String propertyFileName)
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(propertyFileName);
                _properties.load(fis);
            }
            catch (Exception e)
            {
            }
            finally
            {
                Util.close(fis);
            }
        }

        public boolean showUsage()
        {
            return _showUsage;
        }
    }

    /**
     * Verbose modes are fixed instances with three flags, and each instance registers itself in
     * Modes under its name for fromName. Modes must stay declared above the constants: static
     * fields are initialized in textual order, and each constructor call puts into Modes.
     */
    private static class Verbose
    {
        //
        // Static Fields
        //

        /**
         * Grouping map containing all modes; Name -> Mode
         */
        public static final Map Modes = new HashMap();

        //
        // Constants
        //

        public static final Verbose Apdu = new Verbose("Apdu", true, false,
            false);

        public static final Verbose None = new Verbose("None", false, false,
            false);

        public static final Verbose Task = new Verbose("Task", false, true,
            false);

        public static final Verbose TaskApdu = new Verbose("TaskApdu", true,
            true, false);

        public static final Verbose MacroTaskApdu = new Verbose(
            "MacroTaskApdu", true, true, true);

        //
        // Fields
        //

        /**
         * Verbose mode name.
         */
        private String _name;

        private boolean _logApdus;

        private boolean _logTasks;

        private boolean _logMacros;

        //
        // Constructors
        //

        /**
         * @throws IllegalArgumentException
         */
        private static Verbose fromName(String name)
        {
            // Exact, case-sensitive lookup. "TaskApdu" is found but "taskapdu" is rejected. "None"
            // is also a valid name.
            Verbose mode = (Verbose)Modes.get(name);
            if (mode == null)
            {
                throw new IllegalArgumentException(
                    "Illegal command line option: Invalid verbose mode");
            }
            return mode;
        }

        private Verbose(String name, boolean logApdus, boolean logTasks,
            boolean logMacros)
        {
            _name = name;
            _logApdus = logApdus;
            _logTasks = logTasks;
            _logMacros = logMacros;

            // Registering here means the map holds exactly the five constant instances.
            Modes.put(name, this);
        }

        //
        // Methods
        //

        public String getName()
        {
            return _name;
        }

        /**
         * Determines whether APDUs should be logged.
         */
        public boolean logApdus()
        {
            return _logApdus;
        }

        public boolean logMacros()
        {
            return _logMacros;
        }

        /**
         * Determines whether tasks should be logged.
         */
        public boolean logTasks()
        {
            return _logTasks;
        }
    }

    //
    // Main
    //

    public static void main(String[] args)
    {
        // Set before execute so the CAP root path message is printed only for runs started through
        // main, not when other code calls execute.
        calledViaMain = true;

        MacroExecution macroExec = new MacroExecution();
        int retCode = macroExec.execute(args);
        // Passes the result of execute (0, -1 or -2) to the process as its exit code.
        System.exit(retCode);
    }

    //
    // Fields
    //

    /**
     * Whether the main method has been called.
     */
    private static boolean calledViaMain = false;

    private String _execName;

    private String _propertiesFileName;

    private Parameters _parameters;

    /**
     * Created with the instance, but it only receives events once execute has set _parameters and
     * attached it to a TaskLog.
     */
    private ITaskLogListener _logListener = new ExecutionTaskLogListener();

    //
    // Constructors
    //

    public MacroExecution()
    {
        _execName = "RunMacro";
        _propertiesFileName = "RunMacro.properties";
    }

    //
    // Methods
    //

    public int execute(String[] args)
    {
        // Parameters are rebuilt on each call. setProgramName must therefore be called before
        // execute to change the properties file that is read.
        _parameters = new Parameters(args, _propertiesFileName);
        if (_parameters.showUsage())
        {
            String msg = _parameters.getErrorMessage();
            if (msg != null)
            {
                System.out.println(msg);
            }
            System.out.println("Usage: " + _execName + USAGE_OPTIONS);

            return -1;
        }

        TaskLog taskLog = new TaskLog();
        ICardChannel channel = null;

        try
        {
            String capRootPath = _parameters.getCapFileRootPath();

            if (calledViaMain && capRootPath != null)
                System.out.println("CAP file rootpath: " + capRootPath);
            else if (calledViaMain)
                System.out.println("CAP file rootpath is not used");
            // Set before the macros are loaded. It is null when no root path was given.
            CapFilePathBuilder.setRootPath(capRootPath);

            // Files are loaded before any channel is opened, so a bad file ends the run without
            // touching the reader.
            List macros = loadMacros(_parameters.getMacroFileNames());

            // The listener is attached before the channel opens, so the connection events and
            // every later task and APDU event reach it.
            taskLog.addTaskLogListener(_logListener);
            channel = openChannel(_parameters.getReaderName());
            taskLog.getConnectionListener().connected(channel);

            GpEnvironment open = new GpEnvironment(channel);
            open.setCapDeserialization(_parameters
                .getCapDeserializationStrategy());

            taskLog.getConnectionListener().established(open);
            // The key file is added to the repository only when -k or the properties file names
            // one.
            if (_parameters.getKeyFile() != null)
            {
                open.getKeyRepository().add(
                    new GpKeyFile(_parameters.getKeyFile()));
            }
            open.setAuthenticationStrategy(new SemiAutomaticAuthenticationStrategy(false));

            for (int i = 0; i < macros.size(); i++)
            {
                Macro macro = (Macro)macros.get(i);
                if (_parameters.getVerboseMode().logMacros())
                {
                    System.out.println("\r\nMacro: " + macro.getName());
                }
                ITask[] tasks = macro.getTasks();
                for (int j = 0; j < tasks.length; j++)
                {
                    // Tasks run one at a time through the environment. The first exception skips
                    // every remaining task and macro.
                    open.execute(tasks[j]);
                }
            }
        }
        catch (Exception e)
        {
            // Verbose modes other than None print the full stack trace. None prints only the
            // message.
            if (_parameters.getVerboseMode() != Verbose.None)
            {
                e.printStackTrace();
            }
            else
            {
                System.out.println(e.getMessage());
            }
            // The finally block still runs before -2 is returned, so the channel is closed and the
            // log saved after a failure too.
            return -2;
        }
        finally
        {
            if (channel != null)
            {
                try
                {
                    // Close errors are swallowed so that the released notification and the log
                    // save still happen.
                    channel.close("Leave");
                }
                catch (Exception e)
                {
                }
                taskLog.getConnectionListener().released();
            }

            if (_parameters.getLogFile() != null)
            {
                try
                {
                    String name = _parameters.getLogFile();
                    // The extension check ignores case. "run.TXT" gives a text log of tasks and
                    // APDUs, and any other name, such as "run.log", gives an XML log.
                    if (name.toLowerCase().endsWith(".txt"))
                    {
                        taskLog.saveTextLog(name, TaskLog.LogContent.TasksApdus,
                            32);
                    }
                    else
                    {
                        taskLog.saveXmlLog(name);
                    }
                }
                catch (Exception e)
                {
                    // A failed save is printed but does not change the return code.
                    System.out.println("Failed to save log file: "
                        + e.getMessage());
                }
            }
        }
        return 0;
    }

    /**
     * Loads macros from a set of macro or task files.
     * 
     * @param fileNames files to be loaded.
     * @return macros contained in the files.
     * @throws XmlLoadException If a file could be read neither as macro file
     *             nor as task file.
     */
    private List loadMacros(List fileNames) throws XmlLoadException
    {
        List macros = new ArrayList();
        for (int i = 0; i < fileNames.size(); i++)
        {
            try
            {
                // Each file is tried as a macro file first. Only an XmlLoadException triggers the
                // task-file fallback, and any error from that fallback ends the whole load.
                MacroFile file = new MacroFile((String)fileNames.get(i));
                file.load();
                Macro[] ms = file.getCollection().getMacros();
                for (int j = 0; j < ms.length; j++)
                {
                    if (ms[j].getName().length() == 0)
                    {
                        // Unnamed macros get the file name plus their index, so the third macro of
                        // "a.xml" becomes "a.xml (2)". A task file's single macro gets the bare
                        // file name.
                        ms[j].setName((String)fileNames.get(i) + " (" + j + ")");
                    }
                    macros.add(ms[j]);
                }
            }
            catch (XmlLoadException e)
            {
                // If could not load macro file, try task file:
                TaskFile file = new TaskFile((String)fileNames.get(i));
                file.load();
                Macro macro = file.getMacro();
                if (macro.getName().length() == 0)
                {
                    macro.setName((String)fileNames.get(i));
                }
                macros.add(macro);
            }
        }
        return macros;
    }

    /**
     * @throws TerminalException
     */
    private ICardChannel openChannel(String readerName)
        throws TerminalException
    {
        if (readerName.startsWith("simulation"))
        {
            // Any name starting with "simulation" goes to the simulator. "simulation|host1|2001"
            // gives Host host1 and Port 2001, while plain "simulation" gives localhost and 2000.
            String[] elements = Legacy.split(readerName, "|");
            // Use given host and port with fallback to defaults.
            IChannelConfig config = new ChannelConfig();
            config.setParameter("Host",
                elements.length > 1 ? elements[1] : "localhost");
            config.setParameter("Port", elements.length > 2 ? elements[2]
                : "2000");
            config.setName(readerName);
            config.setOpenTimeout(3000);
            return VopCardChannel.open(config);
        }

        // open reader
        IChannelConfig[] list = ChannelRegistry.getInstance().getChannelList();
        for (int i = 0; i < list.length; i++)
        {
            // Reader names must match exactly. The first match is opened in shared access mode,
            // and no match throws TerminalException.
            if (readerName.equals(list[i].getName()))
            {
                list[i].setAccessMode("Shared");
                return ChannelRegistry.getInstance().openChannel(list[i]);
            }
        }

        // if not found: error
        throw new TerminalException("unknown reader");
    }

    /**
     * Sets application name used for usage printout and properties file name (default: "RunMacro").
     */
    public void setProgramName(String name)
    {
        // Sets both the usage name and the properties file name, so "MyTool" makes execute read
        // "MyTool.properties".
        _execName = name;
        _propertiesFileName = name + ".properties";
    }
}
