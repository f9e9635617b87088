/*
 * Holds a named, described, ordered list of tasks and acts as a task itself, passing execution,
 * update-handler registration and source generation to each task in array order. It can be built
 * empty, from a task array or from a DOM element. loadXml and saveXml map it to an element with a
 * Name attribute, an optional Description child and a Tasks child whose children are the task
 * elements. The name field comes from Task.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class Macro extends Task
{
    //
    // Inner Classes
    //

    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0",
            "ogpt", "Macro");

        String DescriptionElementName = "Description";

        String NameAttributeName = "Name";

        String TasksElementName = "Tasks";
    }

    //
    // Fields
    //

    private String _description;

    /**
     * The array is stored as given, not copied. Changes made through getTasks, or to an array
     * passed to setTasks or the constructor, show up in the macro.
     */
    private ITask[] _tasks;

    //
    // Constructors
    //

    public Macro()
    {
        _tasks = new ITask[0];

        _name = "";

        _description = "";
    }

    /**
     * @throws XmlLoadException If macro element is invalid/inexistent.
     */
    public Macro(Element macroElement) throws XmlLoadException
    {
        loadXml(macroElement);
    }

    public Macro(ITask[] tasks, String name, String description)
    {
        Util.assertParameter(tasks);

        _tasks = tasks;

        _name = Util.assign(name);

        _description = Util.assign(description);
    }

    //
    // Methods
    //

    public void acceptUpdateHandler(ITaskUpdateHandler updateHandler)
    {
        for (int i = 0; i < _tasks.length; i++)
        {
            _tasks[i].acceptUpdateHandler(updateHandler);
        }
    }

    public void execute(ITaskEngine engine) throws TerminalException
    {
        for (int i = 0; i < _tasks.length; i++)
        {
            // An exception from a task ends the loop, so the later tasks are not run.
            _tasks[i].execute(engine);
        }
    }

    public String getDescription()
    {
        return _description;
    }

    public ITask[] getTasks()
    {
        return _tasks;
    }

    /**
     * @throws XmlLoadException If macro element is invalid/inexistent.
     */
    public void loadXml(Element macroElement) throws XmlLoadException
    {
        try
        {
            // Scan attributes.
            _name = Util.Dom.getAttributeValue(macroElement, Xml.NameAttributeName, "");

            // Scan description.
            Element descriptionElement = Util.Dom.getElementByTagNameNs(
                macroElement, Xml.DescriptionElementName);
            if (descriptionElement != null)
            {
                _description = descriptionElement.getTextContent();
            }
            else
            {
                _description = "";
            }

            // Scan task collection.
            Element tasksElement = Util.Dom.getElementByTagNameNsAsserted(
                macroElement, Xml.TasksElementName);

            Element[] taskElements = Util.Dom.getChildElements(tasksElement);
            _tasks = new ITask[taskElements.length];
            for (int i = 0; i < taskElements.length; i++)
            {
                // Each child element is turned into a model object and cast. A child that does not
                // yield an ITask fails the cast, and the generic catch turns that into an
                // XmlLoadException.
                _tasks[i] = (ITask)ModelTransformer.createModelFromXmlNode(
                    taskElements[i]);
            }
        }
        catch (XmlLoadException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * @throws XmlSaveException If the macro element could not be created.
     */
    public Element saveXml(Element parentElement, String namespaceUri, String namespacePrefix,
        String elementName) throws XmlSaveException
    {
        try
        {
            Element macroElement = Util.Dom.createElementNs(parentElement, namespaceUri,
                namespacePrefix, elementName, Xml.ElementName);

            Util.Dom.setAttribute(macroElement, Xml.NameAttributeName, _name);

            // An empty description writes no element. loadXml reads a missing element back as "",
            // so the value survives a save and load.
            if (_description.length() > 0)
            {
                Element descriptionElement =
                    Util.Dom.createElementNs(macroElement, namespaceUri,
                    namespacePrefix, Xml.DescriptionElementName);
                descriptionElement.setTextContent(_description);
                macroElement.appendChild(descriptionElement);
            }

            // The Tasks element is written even for zero tasks, since loadXml fetches it with the
            // asserted lookup instead of checking for null as it does for Description.
            Element tasksElement = Util.Dom.createElementNs(macroElement,
                namespaceUri, namespacePrefix, Xml.TasksElementName);
            for (int i = 0; i < _tasks.length; i++)
            {
                // Tasks are appended in array order, which is the order loadXml rebuilds them in.
                _tasks[i].saveXml(tasksElement, namespaceUri, namespacePrefix,
                    null);
            }
            macroElement.appendChild(tasksElement);

            parentElement.appendChild(macroElement);

            return macroElement;
        }
        catch (XmlSaveException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    public void setDescription(String description)
    {
        _description = Util.assign(description);
    }

    public void setTasks(ITask[] tasks)
    {
        Util.assertParameter(tasks);

        _tasks = tasks;
    }

    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        for (int i = 0; i < _tasks.length; i++)
        {
            _tasks[i].toSourceCode(context);
        }
    }

    public String toString(boolean lowerPart)
    {
        // With lowerPart true the text is empty. Otherwise it is "Macro" plus the name, so "Init"
        // gives "Macro, Init" and an empty name gives "Macro, ".
        if (lowerPart)
        {
            return "";
        }

        StringBuffer buffer = new StringBuffer("Macro");
        if (getName() != null)
        {
            buffer.append(", ").append(getName());
        }

        return buffer.toString();
    }
}
