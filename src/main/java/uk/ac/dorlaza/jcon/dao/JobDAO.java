package uk.ac.dorlaza.jcon.dao;

import java.sql.SQLException;
import java.util.Collection;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.Status;

/** Reads and updates Jobs; they are created with their Task. */
public interface JobDAO
{
    public Job readJobById( int jobId ) throws SQLException, JobControlException;

    public Collection readJobsByStatusAndTaskId( Status status, int taskId )
        throws SQLException, JobControlException;

    /** Writes the status, start and completion time, retry count and exit value. */
    public void updateJob( Job job ) throws SQLException;

    /** Sets the Job's status to ready, then writes it as updateJob does. */
    public void updateJobReady( Job job ) throws SQLException, JobControlException;
}
