package com.melnerio.offcard.gp.tasks;

/**
 * Marker of a format passed to {@link ITask#toString(boolean, ITaskFormat)}.
 */
public interface ITaskFormat
{
}
