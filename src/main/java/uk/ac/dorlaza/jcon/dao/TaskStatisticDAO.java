package uk.ac.dorlaza.jcon.dao;

import java.sql.SQLException;
import java.util.Collection;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.TaskState;

/**
 * Reads the submitted Tasks: those with a submission time and a Job that has neither completed
 * nor failed.
 */
public interface TaskStatisticDAO
{
    public int[] readSubmittedTaskId() throws SQLException;

    public int[] readNSubmittedTaskId( int n ) throws SQLException;

    public int[] readSubmittedTaskIdByOwner( int ownerId ) throws SQLException;

    public Collection readSubmittedTaskState() throws SQLException, JobControlException;

    public TaskState readTaskState( int taskId ) throws SQLException, JobControlException;
}
