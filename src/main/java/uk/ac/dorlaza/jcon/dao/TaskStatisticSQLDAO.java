/*
 * Reads task ids and per-task job counts using SQL text kept in a resource bundle named after the
 * class, with one key per method. Every method is synchronized and gets its connection from
 * getManagedConnection. In a finally block each closes its result set and statement, and closes
 * the connection only when isManagingConnections is true. The two state readers pass that
 * connection to a shared StatusSQLDAO, resolve each row's status id to a Status over it, and
 * collect job counts into TaskState objects.
 */
package uk.ac.dorlaza.jcon.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.sql.DataSource;

import org.apache.log4j.Category;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.job.TaskState;

public class TaskStatisticSQLDAO extends SQLDAOBaseImpl implements TaskStatisticDAO
{

    /**
     * Log4j category used for debug tracing of each statement before it is prepared and executed.
     */
    static Category cat = Category.getInstance( TaskStatisticSQLDAO.class.getName() );
    /**
     * Loaded once at class initialisation; a missing key makes getString throw
     * MissingResourceException when the method needing it runs.
     */
    static ResourceBundle sqlStatements = ResourceBundle.getBundle( TaskStatisticSQLDAO.class.getName() );
    /**
     * Built without a data source; the state readers hand it their connection through
     * setConnection before use, and the synchronized methods keep two calls on this instance from
     * rebinding it at once.
     */
    private StatusSQLDAO statusSQLDAO = new StatusSQLDAO();

    public TaskStatisticSQLDAO()
    {
    }

    public TaskStatisticSQLDAO( DataSource datasource )
    {
        super( datasource );
    }

    /**
     * Returns the task_id of every row in result order, or an empty array when there are no rows;
     * ids go into a list first because the row count is unknown until the result set is exhausted.
     */
    public synchronized int[] readSubmittedTaskId() throws SQLException
    {
        final String sql = sqlStatements.getString( "readSubmittedTaskId" );

        Connection c = getManagedConnection();

        PreparedStatement ps = null;
        ResultSet r = null;
        List taskIds = new ArrayList();

        int taskId = 0;
        try {
            cat.debug("Preparing SQL: " + sql);
            ps = c.prepareStatement(sql);

            cat.debug("Executing SQL: " + sql);
            r = ps.executeQuery();
            while (r.next()) {
                taskId = r.getInt("task_id");
                cat.debug("Submitted Task ID is " + taskId);
                taskIds.add(new Integer(taskId));
            }
        }
        finally {
            // Always close the ResultSet and the PreparedStatement.
            // Only close the connection if we are managing it.
            cSupport.close(r);
            cSupport.close(ps);

            if (this.isManagingConnections()) {
                cSupport.close(c);
            }
        }
        // Copy pending task ids into int array.
        int[] submittedTaskIds = new int[ taskIds.size() ];
        // Unboxes each Integer into an array sized to the list, so there is exactly one slot per
        // row read.
        for ( int i = 0; i < submittedTaskIds.length; i++ ) {
            submittedTaskIds[i] = ( (Integer) taskIds.get(i)).intValue();
        }

        return submittedTaskIds;
    }

    /**
     * Returns at most n ids; the limit is applied here while reading, not bound into the
     * statement. A negative n throws NegativeArraySizeException at the allocation, and n of zero
     * returns an empty array.
     */
    public synchronized int[] readNSubmittedTaskId(int n) throws SQLException
    {
        final String sql = sqlStatements.getString( "readNSubmittedTaskId" );

        Connection c = getManagedConnection();

        PreparedStatement ps = null;
        ResultSet r = null;
        int [] taskIds = new int [n];

        int  rowCount = 0;

        try {
            cat.debug("Preparing SQL: " + sql);
            ps = c.prepareStatement(sql);

            cat.debug("Executing SQL: " + sql);
            r = ps.executeQuery();
            // r.next() is evaluated before the limit test, so after n rows are stored the cursor
            // advances once more before the loop stops.
            while (r.next() && rowCount < n) {
                int taskId = r.getInt("task_id");
                taskIds[rowCount] = taskId;

                rowCount++;
            }
        }
        finally {
            // Always close the ResultSet and the PreparedStatement.
            // Only close the connection if we are managing it.
            cSupport.close(r);
            cSupport.close(ps);

            if (this.isManagingConnections()) {
                cSupport.close(c);
            }
        }

        // Trims unused slots: for n = 5 and three rows, the first three ids are copied into a new
        // array of length 3.
        if(rowCount < n){
        	int [] actualIds = new int [rowCount];
        	System.arraycopy(taskIds,0,actualIds,0,rowCount) ;

        	taskIds = actualIds;
        }

         return taskIds;
    }

    /**
     * Same shape as readSubmittedTaskId, but ownerId is bound as the statement's only parameter.
     */
    public synchronized int[] readSubmittedTaskIdByOwner(int ownerId) throws SQLException {

        final String sql = sqlStatements.getString( "readSubmittedTaskIdByOwner" );

        Connection c = getManagedConnection();

        PreparedStatement ps = null;
        ResultSet r = null;
        List taskIds = new ArrayList();

        try {
            cat.debug("Preparing SQL: " + sql);
            ps = c.prepareStatement(sql);

            // bind arguments
            ps.setInt(1, ownerId);

            cat.debug("Executing SQL: " + sql);
            r = ps.executeQuery();
            while (r.next()) {
                taskIds.add( new Integer( r.getInt("task_id")));
            }
        }
        finally {
            // Always close the ResultSet and the PreparedStatement.
            // Only close the connection if we are managing it.
            cSupport.close(r);
            cSupport.close(ps);

            if (this.isManagingConnections()) {
                cSupport.close(c);
            }
        }
        // Copy pending task ids into int array.
        int[] submittedTaskIds = new int[ taskIds.size() ];
        for ( int i = 0; i < submittedTaskIds.length; i++ ) {
            submittedTaskIds[i] = ( (Integer) taskIds.get(i)).intValue();
        }

        return submittedTaskIds;
    }

    /**
     * Each row carries one task_id, one status_id and its num_jobs. Rows are grouped into one
     * TaskState per distinct task_id, and the result is the values view of a HashMap, so its order
     * is not defined.
     */
    public synchronized Collection readSubmittedTaskState() throws SQLException, JobControlException
    {
        final String sql = sqlStatements.getString( "readSubmittedTaskState" );

        // Use same connection for all our SQL operations.
        Connection c = getManagedConnection();

        // Rebinds the shared status reader to this call's connection before any row is read.
        this.statusSQLDAO.setConnection( c );

        PreparedStatement ps = null;
        ResultSet r = null;
        Status status = null;
        Map tStats = new HashMap();

        try {
            cat.debug( "Preparing SQL: " + sql );
            ps = c.prepareStatement( sql );

            cat.debug( "Executing SQL: " + ps );
            r = ps.executeQuery();
            while ( r.next() ) {
                Integer taskId = new Integer( r.getInt( "task_id" ) );
                cat.debug( "Got statistic for Task [" + taskId.toString() + "]" );
                TaskState tStat = null;
                // Rows (7, status A, 4) and (7, status B, 2) yield one object: the first row
                // creates TaskState 7, and the second finds it in the map and adds its count to
                // it.
                if ( tStats.containsKey( taskId ) ) {
                    tStat = (TaskState) tStats.get( taskId );
                }
                else {
                    tStat = new TaskState( taskId );
                    cat.debug( "Created TaskState [" + taskId.intValue() + "]" );
                    tStats.put( taskId, tStat );
                }

                status = this.statusSQLDAO.readStatusById( r.getInt( "status_id" ) );
                tStat.setJobCount( status, r.getInt( "num_jobs" ) );
            }
        }
        finally {
            // Always close the ResultSet and the PreparedStatement.
            // Only close the connection if we are managing it.
            cSupport.close(r);
            cSupport.close(ps);

            if (this.isManagingConnections()) {
                cSupport.close(c);
            }
        }

        return tStats.values();
    }

    /**
     * Binds taskId as the only parameter and records a count for each returned status row; with no
     * matching rows the TaskState is returned without any setJobCount call.
     */
    public synchronized TaskState readTaskState( int taskId ) throws SQLException, JobControlException
    {
        final String sql = sqlStatements.getString( "readTaskState" );

        // Use same connection for all our SQL operations.
        Connection c = getManagedConnection();

        this.statusSQLDAO.setConnection( c );

        PreparedStatement ps = null;
        ResultSet r = null;
        Status status = null;
        TaskState tStat = new TaskState( taskId );

        try {
            cat.debug( "Preparing SQL: " + sql );
            ps = c.prepareStatement( sql );

            ps.setInt( 1, taskId );

            cat.debug( "Executing SQL: " + ps );
            r = ps.executeQuery();
            while ( r.next() ) {
                status = this.statusSQLDAO.readStatusById( r.getInt( "status_id" ) );
                tStat.setJobCount( status, r.getInt( "num_jobs" ) );
            }
        }
        finally {
            // Always close the ResultSet and the PreparedStatement.
            // Only close the connection if we are managing it.
            cSupport.close(r);
            cSupport.close(ps);

            if (this.isManagingConnections()) {
                cSupport.close(c);
            }
        }

        return tStat;
    }
}
