/*
 * Round-trips reference rows through their DAOs against the database bound to jdbc/JobControl.
 * Each test creates a row under the per-instance name, then reads it back by id, by name and in
 * the full list. It then deletes the row and expects reads through a new DAO to throw
 * JobControlException. tearDown removes any row with that name from the executable, host and owner
 * tables, however far the test got. The status test only reads fixed rows, and the host test also
 * counts database sessions around a failing delete.
 */
package uk.ac.dorlaza.jcon.dao;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;

import uk.ac.dorlaza.jcon.JobControl;
import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Executable;
import uk.ac.dorlaza.jcon.job.ExecutableDefaultImpl;
import uk.ac.dorlaza.jcon.job.Owner;
import uk.ac.dorlaza.jcon.job.OwnerDefaultImpl;

/** Executables, Owners and host names: create, read, list, delete. */
public class ReferenceDAOTest
{
    /**
     * JUnit makes one instance per test method, so each test gets its own name; its rows don't
     * collide with other runs, and tearDown removes only these.
     */
    private final String name = "t" + System.nanoTime();

    private final JobControl jc;

    public ReferenceDAOTest() throws Exception
    {
        jc = new JobControl();
    }

    @After
    public void tearDown() throws Exception
    {
        final DataSource ds = (DataSource) new InitialContext().lookup( "jdbc/JobControl" );
        try( Connection c = ds.getConnection() )
        {
            // The owner table holds the name in user_name and the others in name; table and column
            // come from this fixed list, and only the value is bound.
            for( String t : new String[] { "executable", "host", "owner" } )
            {
                final String col = t.equals( "owner" ) ? "user_name" : "name";
                try( PreparedStatement ps =
                    c.prepareStatement( "DELETE FROM " + t + " WHERE " + col + " = ?" ) )
                {
                    ps.setString( 1, name );
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * Collects getId() from each element by reflection, so one helper serves Executables, Owners
     * and Jobs alike; the list keeps the collection's iteration order, and an element without a
     * public getId throws NoSuchMethodException.
     */
    static List ids( Collection c ) throws Exception
    {
        final List ids = new ArrayList();
        for( Iterator i = c.iterator(); i.hasNext(); )
        {
            final Object o = i.next();
            ids.add( o.getClass().getMethod( "getId" ).invoke( o ) );
        }
        return ids;
    }

    @Test
    public void testExecutable() throws Exception
    {
        final ExecutableDAO dao = jc.createExecutableDAO();
        final Executable e = new ExecutableDefaultImpl( name, null, "desc" );
        dao.createExecutable( e );
        final int id = e.getId();
        assertTrue( id > 0 );

        // Read through a new DAO, so the values come from the stored row rather than from anything
        // dao holds.
        final Executable r = jc.createExecutableDAO().readExecutableById( id );
        assertEquals( name, r.getName() );
        // A null version passed to the constructor must come back as null.
        assertNull( r.getVersion() );
        assertEquals( "desc", r.getDescription() );
        // Only this row carries the unique name, so the name lookup must yield exactly this one
        // id.
        assertEquals( List.of( id ), ids( dao.readExecutablesByName( name ) ) );
        assertTrue( ids( dao.readAllExecutables() ).contains( id ) );

        dao.deleteExecutable( e );
        assertTrue( dao.readExecutablesByName( name ).isEmpty() );
        // Once the row is deleted, reading its id throws rather than returning null.
        assertThrows( JobControlException.class,
            () -> jc.createExecutableDAO().readExecutableById( id ) );
    }

    @Test
    public void testOwner() throws Exception
    {
        final OwnerDAO dao = jc.createOwnerDAO();
        final Owner o = new OwnerDefaultImpl( "Ann", "Lee", name, "a@b.c", "555" );
        dao.createOwner( o );
        final int id = o.getId();

        final Owner r = jc.createOwnerDAO().readOwnerById( id );
        assertEquals( name, r.getUserName() );
        assertEquals( "Ann", r.getFirstName() );
        assertEquals( "Lee", r.getLastName() );
        assertEquals( "a@b.c", r.getEMail() );
        assertEquals( "555", r.getTelephone() );
        assertEquals( id, jc.createOwnerDAO().readOwnerByUserName( name ).getId() );
        assertTrue( ids( dao.readAllOwners() ).contains( id ) );

        dao.deleteOwner( o );
        final OwnerDAO fresh = jc.createOwnerDAO();
        assertThrows( JobControlException.class, () -> fresh.readOwnerById( id ) );
        assertThrows( JobControlException.class, () -> fresh.readOwnerByUserName( name ) );
    }

    @Test
    public void testStatus() throws Exception
    {
        // Compares the collection's toString, so this fixes both the names and the order of the
        // four statuses.
        assertEquals( "[ready, started, completed, failed]",
                      jc.createStatusDAO().readAllStatus().toString() );
        // Reading id 2 must throw, so no status row has that id.
        assertThrows( JobControlException.class, () -> jc.createStatusDAO().readStatusById( 2 ) );
    }

    @Test
    public void testHostName() throws Exception
    {
        final DataSource ds = (DataSource) new InitialContext().lookup( "jdbc/JobControl" );
        final HostNameDAO dao = new HostNameSQLDAO( ds );
        dao.createHostName( name );

        // Each lookup uses a new DAO, so the id and name are read from the database.
        final int id = new HostNameSQLDAO( ds ).readHostIdByName( name );
        assertTrue( id > 0 );
        assertEquals( name, new HostNameSQLDAO( ds ).readHostNameById( id ) );
        assertTrue( dao.readAllHostNames().contains( name ) );

        dao.deleteHostName( name );
        final HostNameDAO fresh = new HostNameSQLDAO( ds );
        assertFalse( fresh.readAllHostNames().contains( name ) );
        assertThrows( JobControlException.class, () -> fresh.readHostNameById( id ) );
        assertThrows( JobControlException.class, () -> fresh.readHostIdByName( name ) );

        // Deleting an unknown name leaves no connection open
        final int open = connections( ds );
        assertThrows( JobControlException.class, () -> fresh.deleteHostName( name ) );
        assertEquals( open, connections( ds ) );
    }

    /**
     * Counts the sessions PostgreSQL reports for the current database, the one opened here
     * included, so two calls match only if no session opened or closed in between.
     */
    private static int connections( DataSource ds ) throws Exception
    {
        try( Connection c = ds.getConnection();
             ResultSet r = c.createStatement().executeQuery(
                 "SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()" ) )
        {
            // count(*) always yields exactly one row, so the result of next() is not checked.
            r.next();
            return r.getInt( 1 );
        }
    }
}
