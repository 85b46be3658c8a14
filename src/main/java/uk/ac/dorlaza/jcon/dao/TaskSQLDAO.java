/*
 * Stores a Task together with all its Jobs, and reads a Task back with its Owner and Job trees.
 * Both public calls take one connection from getManagedConnection and pass it to an OwnerSQLDAO
 * and a JobSQLDAO. Those two were built without a DataSource, so they work inside this DAO's
 * connection and never close it. On create, the Task row and every Job row are committed together
 * or rolled back together.
 */
package uk.ac.dorlaza.jcon.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.sql.DataSource;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Task;
import uk.ac.dorlaza.jcon.job.TaskDefaultImpl;

/**
 * Implements the SQL calls required to persist a Task with its Jobs
 */
public class TaskSQLDAO
    extends SQLDAOBaseImpl
    implements TaskDAO
{
    // Cache the SQL statements
    static ResourceBundle sqlStatements =
        ResourceBundle.getBundle( TaskSQLDAO.class.getName() );

    // These work on this DAO's connection
    private JobSQLDAO jobSQLDAO = new JobSQLDAO();
    /**
     * Both helpers take this DAO's connection through setConnection before each use.
     */
    private OwnerSQLDAO ownerSQLDAO = new OwnerSQLDAO();

    /**
     * For use inside another DAO; setConnection must be called first, and the caller owns that
     * connection.
     */
    public TaskSQLDAO()
    {
        super();
    }

    public TaskSQLDAO( final DataSource ds )
    {
        super( ds );
    }

    /**
     * The steps run in this order: fetch a new Task id, insert the Task row, then insert the Job
     * trees. Any Exception from these steps, including one from the Jobs, sends the Task row and
     * every inserted Job back in one rollback before it is rethrown.
     */
    public synchronized void createTask( final Task task )
        throws Exception
    {
        final String sql =
            sqlStatements.getString( "createTask" );

        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        boolean rollback = false;
        try
        {
            // The id must be in place before the insert and before createJobs, which stores it
            // with each Job row.
            setObjectIntField( task, "id", createNewTaskId() );

            cat.debug( "Preparing SQL: " + sql );
            ps = c.prepareStatement( sql );

            ps.setInt( 1, task.getId() );
            ps.setString( 2, task.getName() );
            ps.setString( 3, task.getDescription() );
            // The Owner must already be stored, because only its id is written.
            ps.setInt( 4, task.getOwner().getId() );
            ps.setInt( 5, task.getPriority() );
            ps.setTimestamp( 6, task.getSubmissionTime() );

            cat.debug( "Executing SQL: " + ps );
            ps.executeUpdate();

            // The Jobs go into the same transaction
            jobSQLDAO.setConnection( c );
            // createJobs inserts the Jobs but does not commit; the commit or rollback below covers
            // them.
            jobSQLDAO.createJobs( task.getId(), task.getJobs() );
        }
        catch( Exception ex )
        {
            cat.error( "Caught an Exception; rolling back transaction", ex );
            rollback = true;
            throw ex;
        }
        finally
        {
            cSupport.close( ps );

            // With auto-commit off, one rollback or commit covers both the Task insert and all the
            // Job inserts.
            if( rollback )
                cSupport.rollback( c );
            else
                cSupport.commit( c );

            if( isManagingConnections() )
                cSupport.close( c );
        }
    }

    /**
     * Reads the Task row, then the Owner and Job trees on the same connection before it is closed.
     * An unknown id throws JobControlException.
     */
    public synchronized Task readTaskById( final int taskId, final int depth )
        throws Exception
    {
        final String sql =
            sqlStatements.getString( "readTaskById" );

        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        ResultSet r = null;

        Task task = null;
        try
        {
            cat.debug( "Preparing SQL: " + sql );
            ps = c.prepareStatement( sql );

            ps.setInt( 1, taskId );

            cat.debug( "Executing SQL: " + ps );
            r = ps.executeQuery();
            if( r.next() == true )
            {
                ownerSQLDAO.setConnection( c );
                // JobSQLDAO passes this connection on to its own Executable and Status helpers for
                // each Job row.
                jobSQLDAO.setConnection( c );

                task = new TaskDefaultImpl(
                    r.getString( "name" ),
                    r.getString( "description" ),
                    ownerSQLDAO.readOwnerById( r.getInt( "owner_id" ) ),
                    jobSQLDAO.readJobsByTaskId( taskId, depth ) );
                // The id has no setter and goes in by reflection. Priority and submission time are
                // set after construction.
                setObjectIntField( task, "id", taskId );
                task.setPriority( r.getInt( "priority" ) );
                task.setSubmissionTime( r.getTimestamp( "submission_time" ) );
            }
            else
            {
                throw new JobControlException(
                    "Requested a non-existent Task with ID '" + taskId + "'" );
            }
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( ps );

            if( isManagingConnections() )
                cSupport.close( c );
        }

        return task;
    }

    /**
     * Creates a new Task id
     */
    private int createNewTaskId()
        throws Exception
    {
        // Runs the bundle's createNewTaskId statement on this DAO's current connection and reads
        // the task_id column of its first row. It throws a plain Exception when there is no row.
        final String sql =
            sqlStatements.getString( "createNewTaskId" );

        Statement s = null;
        ResultSet r = null;
        try
        {
            s = getConnection().createStatement();
            r = s.executeQuery( sql );
            if( r.next() == true )
                return r.getInt( "task_id" );
            else
                throw new Exception( "Failed to retrieve a new Task ID" );
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( s );
        }
    }
}
