/*
 * Reads, updates and inserts Job rows, and rebuilds a Task's Job trees from their stored
 * nested-set bounds. Each read turns a row into a Job through populateJob, which reads the Job's
 * Executable and Status through two helper DAOs on this DAO's current connection. The public calls
 * take their connection from getManagedConnection. createJobs and createJob work only on the
 * connection given by setConnection, so TaskSQLDAO can insert the Task row and its Jobs in one
 * transaction. Nested-set numbers are assigned on insert by a depth-first walk, and
 * readJobsByTaskId rebuilds the trees from rows ordered by low with a stack of open Jobs.
 */
package uk.ac.dorlaza.jcon.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.sql.DataSource;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.JobDefaultImpl;
import uk.ac.dorlaza.jcon.job.Status;

/**
 * Implements the SQL calls required to persist a Job. The Jobs of a Task are stored as one nested
 * set, numbered from 1.
 */
public class JobSQLDAO
    extends SQLDAOBaseImpl
    implements JobDAO
{
    // Cache the SQL statements
    static ResourceBundle sqlStatements =
        ResourceBundle.getBundle( JobSQLDAO.class.getName() );

    // These work on this DAO's connection
    private ExecutableSQLDAO executableSQLDAO = new ExecutableSQLDAO();
    /**
     * Built without a DataSource, so it neither takes nor closes connections; populateJob and
     * updateJobReady hand it the connection to use.
     */
    private StatusSQLDAO statusSQLDAO = new StatusSQLDAO();

    /**
     * For use inside another DAO; setConnection must be called before any method runs, and the
     * caller keeps, commits and closes that connection.
     */
    public JobSQLDAO()
    {
        super();
    }

    /**
     * With a DataSource, each public call takes a fresh connection with auto-commit off and closes
     * it when done.
     */
    public JobSQLDAO( final DataSource ds )
    {
        super( ds );
    }

    /**
     * Reads one row by id; with no row it throws JobControlException rather than returning null.
     * The connection is closed only when this DAO took it, so a connection given by setConnection
     * stays open.
     */
    public synchronized Job readJobById( final int jobId )
        throws SQLException, JobControlException
    {
        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        ResultSet r = null;
        try
        {
            ps = prepare( c, "readJobById" );
            ps.setInt( 1, jobId );

            r = ps.executeQuery();
            // Only the first row is used; populateJob also reads the Executable and Status on this
            // same connection.
            if( r.next() == true )
                return populateJob( r );
            else
                throw new JobControlException(
                    "Requested a non-existent Job with ID '" + jobId + "'" );
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( ps );

            if( isManagingConnections() )
                cSupport.close( c );
        }
    }

    /**
     * The status must not be null, since its id is bound. When no row matches, the result is an
     * empty list, not an exception.
     */
    public synchronized Collection readJobsByStatusAndTaskId( final Status status, final int taskId )
        throws SQLException, JobControlException
    {
        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        ResultSet r = null;
        final List jobs = new ArrayList();
        try
        {
            ps = prepare( c, "readJobsByStatusAndTaskId" );
            ps.setInt( 1, status.getId() );
            ps.setInt( 2, taskId );

            r = ps.executeQuery();
            while( r.next() )
                jobs.add( populateJob( r ) );
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( ps );

            if( isManagingConnections() )
                cSupport.close( c );
        }

        return jobs;
    }

    /**
     * Writes the mutable run fields keyed by the Job's id. A failed update is logged, rolled back
     * and rethrown; otherwise the connection is committed, including a connection given by
     * setConnection, whose other pending work is committed with it.
     */
    public synchronized void updateJob( final Job job )
        throws SQLException
    {
        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        boolean rollback = false;
        try
        {
            ps = prepare( c, "updateJob" );
            ps.setInt( 1, job.getStatus().getId() );
            ps.setTimestamp( 2, job.getStartTime() );
            ps.setTimestamp( 3, job.getCompletionTime() );
            ps.setInt( 4, job.getRetryCount() );
            ps.setInt( 5, job.getExitValue() );
            ps.setInt( 6, job.getId() );

            cat.debug( "Executing SQL: " + ps );
            ps.executeUpdate();
        }
        catch( SQLException se )
        {
            cat.error( "Caught an Exception; rolling back transaction", se );
            rollback = true;
            throw se;
        }
        finally
        {
            // The statement is closed before the commit or rollback. The connection stays open
            // until afterwards.
            cSupport.close( ps );

            if( rollback )
                cSupport.rollback( c );
            else
                cSupport.commit( c );

            if( isManagingConnections() )
                cSupport.close( c );
        }
    }

    /**
     * Puts the Status read from the database, with its description, on the Job, then stores it.
     * updateJob takes a connection of its own.
     */
    public synchronized void updateJobReady( final Job job )
        throws SQLException, JobControlException
    {
        // The status is read on a connection of its own before updateJob takes one
        statusSQLDAO.setConnection( getManagedConnection() );
        try
        {
            // Status.READY is the id the Status interface gives for a Job that is ready to run.
            job.setStatus( statusSQLDAO.readStatusById( Status.READY ) );
        }
        finally
        {
            // Closes the connection that getManagedConnection put in this DAO's field, before
            // updateJob replaces it with a new one.
            if( isManagingConnections() )
                cSupport.close( getConnection() );
        }

        updateJob( job );
    }

    /**
     * Inserts the Jobs of the given trees, giving each a new id and its nested-set bounds: low on
     * the way down and high on the way up. The caller commits.
     */
    synchronized void createJobs( final int taskId, final Job[] roots )
        throws Exception
    {
        // Numbering carries on from one root tree into the next. For roots A (children B and C)
        // and D, the bounds are A 1..6, B 2..3, C 4..5 and D 7..8, so each Job uses two numbers.
        int next = 1;
        for( int i = 0; i < roots.length; i++ )
            next = createJob( taskId, roots[i], next );
    }

    /**
     * Reads a Task's Jobs, rows ordered by low, and rebuilds their trees down to depth levels.
     *
     * @return the root Jobs
     */
    synchronized Job[] readJobsByTaskId( final int taskId, final int depth )
        throws SQLException, JobControlException
    {
        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        ResultSet r = null;
        final List roots = new ArrayList();
        // The Jobs whose subtrees hold the current row, outermost first
        final Stack open = new Stack();
        try
        {
            ps = prepare( c, "readJobsByTaskId" );
            ps.setInt( 1, taskId );

            r = ps.executeQuery();
            while( r.next() )
            {
                // The rows must arrive ordered by low, or the popping below would close subtrees
                // too early.
                final int low = r.getInt( "low" );
                // Pops every open Job whose subtree ended before this row. The Job left on top is
                // the row's parent. With rows A(1,6), B(2,3) and C(4,5), C pops B and is added to
                // A.
                while( !open.isEmpty() && ( (Job) open.peek() ).getHigh() < low )
                    open.pop();

                // Deeper rows are left out; their descendants are deeper still
                if( open.size() < depth )
                {
                    // A row is kept only while fewer than depth ancestors are open. A skipped row
                    // is never pushed, so its descendants see the same stack and are skipped too.
                    // A depth of 0 or less yields no Jobs.
                    final Job job = populateJob( r );
                    if( open.isEmpty() )
                        roots.add( job );
                    else
                        ( (Job) open.peek() ).add( job );
                    open.push( job );
                }
            }
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( ps );

            if( isManagingConnections() )
                cSupport.close( c );
        }

        // Roots come back in order of low, and the array is empty when the Task has no kept rows.
        return (Job[]) roots.toArray( new Job[ roots.size() ] );
    }

    /**
     * Inserts a Job after its children, numbered from next on.
     *
     * @return the next number free
     */
    private int createJob( final int taskId, final Job job, int next )
        throws Exception
    {
        // Low is taken before the children are numbered and high after them, so every descendant's
        // bounds lie strictly inside its parent's.
        job.setLow( next++ );
        for( int i = 0; i < job.getChildCount(); i++ )
            next = createJob( taskId, (Job) job.getChildAt( i ), next );
        job.setHigh( next++ );

        // The new id comes from the database on the same connection and is written into the Job by
        // reflection before the insert binds it.
        setObjectIntField( job, "id", createNewJobId() );

        PreparedStatement ps = null;
        try
        {
            // Uses getConnection rather than getManagedConnection, so the insert joins the
            // caller's open transaction. Only the statement is closed here.
            ps = prepare( getConnection(), "createJob" );
            ps.setInt( 1, job.getId() );
            ps.setInt( 2, taskId );
            ps.setInt( 3, job.getLow() );
            ps.setInt( 4, job.getHigh() );
            ps.setString( 5, job.getOperator() );
            // The Executable and Status must already hold database ids, because only their ids are
            // stored.
            ps.setInt( 6, job.getExecutable().getId() );
            ps.setInt( 7, job.getStatus().getId() );
            ps.setTimestamp( 8, job.getStartTime() );
            ps.setTimestamp( 9, job.getCompletionTime() );
            ps.setString( 10, job.getInputName() );
            ps.setString( 11, job.getOutputName() );
            ps.setString( 12, job.getErrorName() );
            ps.setString( 13, job.getCommandTemplate() );
            ps.setString( 14, job.getWorkDirectoryName() );
            ps.setString( 15, job.getEnvironment() );
            ps.setInt( 16, job.getMaxRetryCount() );
            ps.setInt( 17, job.getRetryCount() );
            ps.setInt( 18, job.getExitValue() );

            cat.debug( "Executing SQL: " + ps );
            ps.executeUpdate();
        }
        finally
        {
            cSupport.close( ps );
        }

        // This is the number after this Job's high, and the next sibling starts from it.
        return next;
    }

    /**
     * Instantiates a Job, with its Executable and Status read on the same connection
     */
    private Job populateJob( final ResultSet r )
        throws SQLException, JobControlException
    {
        // Points both helper DAOs at this DAO's current connection for every row. They hold no
        // connection of their own.
        executableSQLDAO.setConnection( getConnection() );
        statusSQLDAO.setConnection( getConnection() );

        final Job job = new JobDefaultImpl(
            r.getString( "operator" ),
            executableSQLDAO.readExecutableById( r.getInt( "exec_id" ) ),
            statusSQLDAO.readStatusById( r.getInt( "status_id" ) ),
            r.getTimestamp( "start_time" ),
            r.getTimestamp( "completion_time" ),
            r.getString( "input_name" ),
            r.getString( "output_name" ),
            r.getString( "error_name" ),
            r.getString( "command_template" ),
            r.getString( "work_directory_name" ),
            r.getString( "environment" ),
            r.getInt( "max_retry_count" ),
            r.getInt( "retry_count" ),
            r.getInt( "exit_value" ) );
        // The id has no setter, so it is set by reflection. The bounds are kept so that
        // readJobsByTaskId can compare a row's low against open Jobs' highs.
        setObjectIntField( job, "id", r.getInt( "job_id" ) );
        job.setLow( r.getInt( "low" ) );
        job.setHigh( r.getInt( "high" ) );

        return job;
    }

    /**
     * Creates a new Job id
     */
    private int createNewJobId()
        throws Exception
    {
        Statement s = null;
        ResultSet r = null;
        try
        {
            // Runs the bundle's createNewJobId statement and reads the job_id column of its first
            // row. It throws a plain Exception if there is no row.
            s = getConnection().createStatement();
            r = s.executeQuery( sqlStatements.getString( "createNewJobId" ) );
            if( r.next() == true )
                return r.getInt( "job_id" );
            else
                throw new Exception( "Failed to retrieve a new Job ID" );
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( s );
        }
    }

    /**
     * Looks the SQL up by key in this class's bundle; ResourceBundle throws
     * MissingResourceException for an unknown key. The caller closes the returned statement.
     */
    private PreparedStatement prepare( final Connection c, final String key )
        throws SQLException
    {
        final String sql = sqlStatements.getString( key );
        cat.debug( "Preparing SQL: " + sql );
        return c.prepareStatement( sql );
    }
}
