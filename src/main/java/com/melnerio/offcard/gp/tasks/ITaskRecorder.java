package com.melnerio.offcard.gp.tasks;

/**
 * An optional interface to record tasks of a sequence for an unattended
 * execution at a later time.
 * 
 */
public interface ITaskRecorder {

    /**
     * Pauses recording.
     */
    public void pause();

    /**
     * Resumes recording.
     */
    public void resume();

    /**
     * Starts/stops recording.
     */
    public void toggle();

    /**
     * Aborts recording and deletes recorded tasks.
     */
    public void abort();

    /**
     * Starts recording.
     */
    public void start();

    /**
     * Stops recording and returns the tasks.
     * 
     * @return the recorded tasks
     */
    public ITask[] stop();

    /**
     * Specifies a filter by a list of task classes (e.g. LoadPackageTask.class). If
     * the ADD flag is set, the list of task classes will be added to the
     * current filter settings. Otherwise, the filter settings are replaced by
     * the specified list of task classes.
     * 
     * @param taskClasses a list of task classes (e.g. LoadPackageTask.class)
     * 
     * @param ADD sets if the list of task classes is added or replaced
     */
    public void setFilter(Class[] taskClasses, boolean ADD);
}
