package uk.ac.dorlaza.jcon.dao;

import java.sql.SQLException;
import java.util.Collection;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Status;

/** Reads the Statuses a Job can be in. */
public interface StatusDAO
{
    public Collection readAllStatus() throws SQLException;

    public Status readStatusById( int statusId ) throws SQLException, JobControlException;
}
