/*
 * Declares the persistence calls for host names. Names are stored and deleted by name, mapped
 * between name and numeric id in both directions, listed in full, or read as an array for one Job
 * id.
 */
package uk.ac.dorlaza.jcon.dao;

import java.sql.SQLException;
import java.util.Collection;

import uk.ac.dorlaza.jcon.JobControlException;

/** Persists the names of the hosts that Jobs run on. */
public interface HostNameDAO
{
    public void createHostName( String name ) throws Exception;

    public Collection readAllHostNames() throws SQLException;

    public String readHostNameById( int hostId ) throws SQLException, JobControlException;

    public int readHostIdByName( String name ) throws SQLException, JobControlException;

    public String[] readHostNamesByJobId( int jobId ) throws SQLException;

    public void deleteHostName( String name ) throws SQLException, JobControlException;
}
