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
     * Specifies a filter by a list of task classes (e.g. LoadPackageTask.class),
     * replacing the current filter settings. If the exclude flag is set, tasks of
     * the listed classes are not recorded; otherwise only tasks of the listed
     * classes are recorded.
     * 
     * @param taskClasses a list of task classes (e.g. LoadPackageTask.class)
     * 
     * @param exclude sets if the listed task classes are excluded or included
     */
    public void setFilter(Class[] taskClasses, boolean exclude);
}
