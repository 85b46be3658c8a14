/*
 * Declares the persistence calls for Executables: create, read all, read one by id, read by name
 * and delete. JobControl hands out the SQL implementation, built with its DataSource.
 */
package uk.ac.dorlaza.jcon.dao;

import java.sql.SQLException;
import java.util.Collection;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Executable;

/** Persists Executables. */
public interface ExecutableDAO
{
    public void createExecutable( Executable e ) throws Exception;

    public Collection readAllExecutables() throws SQLException;

    public Executable readExecutableById( int pid ) throws SQLException, JobControlException;

    /**
     * UserProtocol uses the first element of this Collection, and creates a new Executable when it
     * is empty.
     */
    public Collection readExecutablesByName( String ename ) throws SQLException;

    public void deleteExecutable( Executable e ) throws SQLException;
}
