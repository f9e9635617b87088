package com.melnerio.offcard.gp.tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Records tasks until stop is called.
 * 
 * @see #start
 * @see #stop
 * 
 */
public class TaskRecorder implements ITaskRecorder
{
    /**
     * _started marks a session from start until stop or abort. _recording can be switched off and
     * on within a session. pause, resume and toggle do nothing outside a session.
     */
    private boolean _recording = false;
    private boolean _started = false;
    private List _tasks = new ArrayList();
    private Set _filter = new HashSet();
    private boolean _exclude = true;
    

    public TaskRecorder()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void abort()
    {
        if (_started)
        {
            _started = false;
            _recording = false;
            _tasks.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRecording()
    {
        return _recording;
    }

    /**
     * {@inheritDoc}
     */
    public void pause()
    {
        if (_started) _recording = false;
    }

    /**
     * Records the task if recording is active and the filter lets it pass.
     */
    public void record(ITask task)
    {
        // check if the task entity is included or excluded by the filter
        //
        if (_started && _recording && (_filter.contains(task.getClass()) ^ _exclude))
        {
            // The XOR decides the filter. With exclude true, classes not in the filter pass. With
            // exclude false, only the listed classes pass. Matching is on the exact class, not
            // subclasses.
            _tasks.add(task);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void resume()
    {
        if (_started) _recording = true;
    }

    /**
     * {@inheritDoc}
     */
    public void setFilter(Class[] tasks, boolean exclude)
    {
        _filter.clear();
        // A null array leaves the filter empty with exclude true, so everything is recorded and
        // the exclude argument is ignored.
        _exclude = true;

        if (tasks != null)
        {
            for (int i = 0; i < tasks.length; i++)
            {
                _filter.add(tasks[i]);
            }
            _exclude = exclude;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        _tasks.clear();
        _started = true;
        _recording = true;
    }

    /**
     * {@inheritDoc}
     */
    public ITask[] stop()
    {
        // Returns null, not an empty array, when no session is active.
        if (!_started) return null;

        _started = false;
        _recording = false;
        ITask[] tasks = (ITask[])_tasks.toArray(new ITask[_tasks.size()]);
        _tasks.clear();
        return tasks;
    }

    public void toggle()
    {
        if (_started) _recording = !_recording;
    }
}
