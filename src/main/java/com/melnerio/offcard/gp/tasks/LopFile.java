/*
 * Reads a command text file into a Macro, one SendBytesTask per logical line, where a trailing
 * backslash continues a line onto the next. Each call to load rebuilds the task list of the same
 * Macro instance that getMacro returns, so callers holding that macro see the new tasks.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class LopFile
{
    //
    // Fields
    //

    protected String _filename;

    protected Macro _macro = new Macro();

    //
    // Constructors
    //

    public LopFile(String filename)
    {
        _filename = Util.assign(filename);
    }

    //
    // Methods
    //

    public Macro getMacro()
    {
        return _macro;
    }

    public String getName()
    {
        return _filename;
    }

    // Parse file content.
    public void load()
    {
        // Clearing first means a failed load leaves the macro with no tasks, not the tasks from an
        // earlier load.
        _macro.setTasks(new ITask[0]);
        List tasks = new ArrayList();
        
        File file = new File(_filename);
        // This check is outside the try, so an unreadable file raises IllegalStateException rather
        // than InvalidDataException.
        if (!file.canRead())
        {
            throw new IllegalStateException("File not readable");
        }

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();   // read first line.
            while (line != null)
            {
                line = line.trim();
                // Blank lines and lines whose lowercased text starts with "rem" are skipped here.
                // Inside a continuation, such lines are joined instead.
                if (line.length() > 0 && !line.toLowerCase().startsWith("rem"))
                {
                    StringBuffer sb = new StringBuffer();
                    while (line != null && line.endsWith("\\"))
                    {
                        // Pieces are joined with no separator, so "80 CA \" followed by "00 66"
                        // gives "80 CA00 66". If the file ends mid-continuation, the text gathered
                        // so far still becomes a task.
                        sb.append(line.substring(0, line.length() - 1).trim());
                        line = reader.readLine();
                        if (line != null)
                        {
                            line = line.trim();
                        }
                    }
                    if (line != null)
                    {
                        sb.append(line);
                    }
                    Bytes apdu = new Bytes(sb.toString());      
                    tasks.add(new SendBytesTask(apdu));
                }
                line = reader.readLine();   // read next line.
            }

            _macro.setTasks((ITask[])tasks.toArray(new ITask[tasks.size()]));
        }
        catch (InvalidDataException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, including I/O errors, are wrapped so callers see one exception type.
            // Tasks parsed so far are dropped.
            throw new InvalidDataException(
                "Invalid or unsupported LOP file content", e);
        }
        finally
        {
            Util.close(reader);
        }
    }

    public void setName(String filename)
    {
        _filename = Util.assign(filename);
    }
}
