package uk.ac.dorlaza.jcon.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.sql.DataSource;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Executable;
import uk.ac.dorlaza.jcon.job.ExecutableDefaultImpl;

/**
 * Implements the SQL calls required to persist an Executable
 */
public class ExecutableSQLDAO 
    extends SQLDAOBaseImpl
    implements ExecutableDAO
{
    // Cache the SQL statements
    static ResourceBundle sqlStatements =
        ResourceBundle.getBundle( ExecutableSQLDAO.class.getName() );
       
    // Canonical map of existing Executables
    private HashMap canonical = new HashMap(50);
  
	/**
	 * Creates a new ExecutableSQLDAO instance.
	 */
    public ExecutableSQLDAO()
    {
        // The statement keys looked up in the bundle named after this class must exist, or
        // getString throws MissingResourceException.
        super();
    }

	/**
     * Creates a new <code>ExecutableSQLDAO</code> instance.
     *
     * @param ds a <code>DataSource</code> value
     */
    public ExecutableSQLDAO( final DataSource ds )
    {
        super(ds);
    }

    /**
     * <code>createExecutable</code> creates an Executable.
     *
     * @param e an <code>Executable</code> value
     * @exception Exception
     */
    public synchronized void createExecutable( final Executable e )
        throws Exception
    {
        // Every method is synchronized because the canonical HashMap is shared and not
        // thread-safe.
        final String sql =
            sqlStatements.getString( "createExecutable" );

        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        boolean rollback = false;
        try
        {
            // Create a new reference id and set this on the Executable for always!
            final int nrefid = createNewExecutableId();
            // The id is set before the insert so parameter 1 reads it back. The Executable keeps
            // this id even if the insert is rolled back.
            setObjectIntField( e, "id", nrefid );

            cat.debug( "Preparing SQL: " + sql );
            ps = c.prepareStatement( sql );

            // Setup the Executable parameters
            ps.setInt(1, e.getId() );
            ps.setString( 2, e.getName() );

            final String version = e.getVersion();
            // A null version is stored as SQL NULL of type VARCHAR.
            if( version != null )
                ps.setString( 3, version );
            else
                ps.setNull( 3, Types.VARCHAR );

            ps.setString( 4, e.getDescription() );

            cat.debug( "Executing SQL: " + ps );
            ps.executeUpdate();

            // Hasn't thrown an Exception
            // We're in a position to commit the results
        }
        catch( Exception ex )
        {
            cat.error( "Caught an Exception; rolling back transaction", ex );
            // Any failure, including failing to get a new id, rolls back.
            rollback = true;
            throw ex;
        }
        finally
        {
            // The statement is closed before the transaction ends.
            cSupport.close( ps );

            if( rollback )
                cSupport.rollback( c );
            else
                cSupport.commit( c );

            // When connections are not managed here, the caller keeps and closes the connection.
            if( isManagingConnections() )
                cSupport.close( c );
        }
    }

	/**
	 * <code>readAllExecutables</code> returns all the Executables.
	 * Shouldn't return too many.
	 *
	 * @return a <code>Collection</code> value
     * @exception SQLException
	 */
    public synchronized Collection readAllExecutables()
        throws SQLException
    {
        final String sql =
            sqlStatements.getString( "readAllExecutables" );

        // Get a connection and execute a statement
        final Connection c = getManagedConnection();
        Statement s = null;
        ResultSet r = null;

        // List is poss. a bit expensive, but acceptable for this call
        final List executables = new ArrayList();

        try
        {
            cat.debug( "Preparing SQL: " + sql );
            s = c.createStatement();

            cat.debug( "Executing SQL: " + s );
            r = s.executeQuery( sql );
            while( r.next() )
            {
                // These are new instances, separate from any held in the canonical cache.
                executables.add( populateExecutable(r) );
            }
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( s );

            if( isManagingConnections() )
                cSupport.close( c );
        }

        return executables;
    }

	/**
	 * <code>readExecutableById</code> returns an Executable by a given id.
	 *
	 * @param pid an <code>int</code> value
	 * @return an <code>Executable</code> value
     * @exception SQLException
     * @exception JobControlException
	 */
    public synchronized Executable readExecutableById( final int pid )
        throws SQLException, JobControlException
    {
        // Key into the canonical cache
        final Integer k = new Integer( pid );

        // If there is one ... return it.
        if( canonical.containsKey( k ) )
        {
            cat.debug( "Fetching canonical Executable [" + k + "] from cache" );
            // A cache hit returns the same instance every time without touching the database.
            return (Executable)canonical.get( k );
        }

        // Nah, not got one, chug into the DB
        final String sql =
            sqlStatements.getString( "readExecutableById" );

        // Get a connection and execute a statement
        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        ResultSet r = null;

        Executable e = null;
        try
        {
            cat.debug( "Preparing SQL: " + sql );
            ps = c.prepareStatement( sql );

            ps.setInt( 1, pid );

            cat.debug( "Executing SQL: " + ps );
            r = ps.executeQuery();
            // Only the first row is used. A missing id throws, and nothing is cached for it.
            if( r.next() == true )
            {
                e = populateExecutable(r);
                
                // Update the canonical model
                canonical.put( k, e );

            }
            else
            {
                // Ok, no entry here by that ID!
                throw new JobControlException(
                    "Requested a non-existent Executable with ID '" + pid + "'" );
            }
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( ps );

            if( isManagingConnections() )
                cSupport.close( c );
        }

        return e;
    }

    /**
     * Reads Executables by their names.
     *
     * @param ename a <code>String</code> value
     * @return a <code>Collection</code> value
     * @exception SQLException
     */
    public synchronized Collection readExecutablesByName( final String ename )
        throws SQLException
    {
        final String sql =
            sqlStatements.getString( "readExecutablesByName" );

        // Get a connection and execute a statement
        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        ResultSet r = null;

        // List is poss. a bit expensive, but acceptable for this call
        final List executables = new ArrayList();
        try
        {
            cat.debug( "Preparing SQL: " + sql );
            ps = c.prepareStatement( sql );

            ps.setString( 1, ename );

            cat.debug( "Executing SQL: " + ps );
            r = ps.executeQuery();
            while( r.next() == true )
            {
                executables.add( populateExecutable(r) );
            }
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( ps );

            if( isManagingConnections() )
                cSupport.close( c );
        }

        // Empty when no Executable has that name.
        return executables;
    }

    /**
     * <code>deleteExecutable</code> deletes an Executable from the DB.
     *
     * @param e an <code>Executable</code> value
     * @exception SQLException
     */
    public synchronized void deleteExecutable( final Executable e )
        throws SQLException
    {
        final String sql =
            sqlStatements.getString( "deleteExecutable" );

        final Connection c = getManagedConnection();
        PreparedStatement ps = null;
        boolean abort = false;
        final int eid = e.getId();
        try
        {
            cat.debug( "Preparing SQL: " + sql );
            ps = c.prepareStatement( sql );

            ps.setInt( 1, eid );

            cat.debug( "Executing SQL: " + ps );
            // Deleting an id with no row affects zero rows and still commits.
            ps.executeUpdate();

            // If no errors thrown so far, commit the
            // transaction
        }
        catch( SQLException se )
        {
            cat.error( "Caught an Exception; rolling back transaction", se );
            abort = true;

            // Re-throw
            throw se;
        }
        finally
        {
            cSupport.close( ps );

            if( abort )
            {
                cSupport.rollback( c );
            }
            else
            {
                cSupport.commit( c );
                
                // Remove from canonical model
                canonical.remove( new Integer( eid ) );
            }

            if( isManagingConnections() )
                cSupport.close( c );
        }
    }
    
    /**
     * Instantiates an Executable
     */
    private Executable populateExecutable(ResultSet rs)
        throws SQLException
    {
        Executable e = new ExecutableDefaultImpl(
                rs.getString( "name" ),
                rs.getString( "version" ),
                rs.getString( "description" ) );
        // getInt yields 0 for a NULL exec_id.
        setObjectIntField( e, "id", rs.getInt( "exec_id" ) );
        
        return e;
    }
    
    /**
     * Creates a new Executable id
     */
    private int createNewExecutableId()
        throws Exception
    {
        final String sql =
            sqlStatements.getString( "createNewExecutableId" );

        final Connection c = getConnection();
        Statement s = null;
        ResultSet r = null;
        int id = 0;
        try
        {
            cat.debug( "Preparing SQL: " + sql );
            s = c.createStatement();

            cat.debug( "Executing SQL: " + s );
            r = s.executeQuery( sql );
            // The query must return a column named exec_id; no row is treated as a failure.
            if( r.next() == true )
                id = r.getInt( "exec_id" );
            else
                throw new Exception( "Failed to retrieve a new Executable ID" );
        }
        finally
        {
            cSupport.close( r );
            cSupport.close( s );
        }
        
        return id;
    }
}
