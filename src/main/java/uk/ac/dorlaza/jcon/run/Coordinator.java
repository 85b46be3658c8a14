package uk.ac.dorlaza.jcon.run;

import java.sql.SQLException;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Job;

/** Runs the Jobs handed to it and records their results. */
public interface Coordinator
{
    public void startCoordinating();

    public void stopCoordinating();

    /**
     * Marks the Job started and runs it in the background.
     *
     * @exception JobControlException when not coordinating
     */
    public void coordinate( Job job ) throws SQLException, JobControlException;
}
