/*
 * Exercises TaskDAO, JobDAO, HostNameDAO and TaskStatisticDAO on one Task stored in setUp. setUp
 * creates a uniquely named Owner and Executable, reads the four Status rows, builds the two Job
 * trees and stores the Task, which sets the ids the tests later use. tearDown deletes by owner and
 * executable id and removes the host row by name. update and deleteOwned are public and static, so
 * other test classes reuse them for cleanup. The low and high values asserted show that one
 * counter runs depth-first across both roots, each Job taking low on entry and high on exit.
 */
package uk.ac.dorlaza.jcon.dao;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.ac.dorlaza.jcon.JobControl;
import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Executable;
import uk.ac.dorlaza.jcon.job.ExecutableDefaultImpl;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.JobDefaultImpl;
import uk.ac.dorlaza.jcon.job.Owner;
import uk.ac.dorlaza.jcon.job.OwnerDefaultImpl;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.job.Task;
import uk.ac.dorlaza.jcon.job.TaskDefaultImpl;
import uk.ac.dorlaza.jcon.job.TaskState;

/**
 * A Task of two Job trees, root(child1, child2) and root2, stored and read back with the Task,
 * Job and TaskStatistic DAOs. Statuses: root ready, child1 completed, child2 and root2 started,
 * so that a scheduler running on the same database waits and hands none of them on.
 */
public class TaskDAOTest
{
    /**
     * Unique per test instance, so the owner, executable and host rows belong to this test alone.
     */
    private final String name = "t" + System.nanoTime();

    private JobControl jc;
    private Owner owner;
    private Executable exe;
    private Status ready, started, completed, failed;
    /**
     * The value has a nonzero millisecond part, so the read-back check also catches lost
     * milliseconds.
     */
    private final Timestamp submitted = new Timestamp( 1700000000123L );
    private Task task;

    @Before
    public void setUp() throws Exception
    {
        jc = new JobControl();
        owner = new OwnerDefaultImpl( "Ann", "Lee", name, null, null );
        jc.createOwnerDAO().createOwner( owner );
        exe = new ExecutableDefaultImpl( name, "1.0", null );
        jc.createExecutableDAO().createExecutable( exe );
        final StatusDAO sd = jc.createStatusDAO();
        // The Status constants are ids, and the full rows are fetched so each Job carries a stored
        // Status object.
        ready = sd.readStatusById( Status.READY );
        started = sd.readStatusById( Status.STARTED );
        completed = sd.readStatusById( Status.COMPLETED );
        failed = sd.readStatusById( Status.FAILED );

        final Job root = job( "root", Job.OPERATOR_OR, ready );
        root.add( job( "child1", Job.OPERATOR_AND, completed ) );
        root.add( job( "child2", Job.OPERATOR_AND, started ) );
        // Two roots in one Task: the first has two children and the second stands alone, which
        // numbers root 1..6, child1 2..3, child2 4..5 and root2 7..8.
        task = new TaskDefaultImpl( name, "two trees", owner,
            new Job[] { root, job( "root2", Job.OPERATOR_AND, started ) } );
        task.setPriority( 7 );
        task.setSubmissionTime( submitted );
        // createTask sets the ids on task and its Jobs, and the tests read those ids back from
        // these same objects.
        jc.createTaskDAO().createTask( task );
    }

    @After
    public void tearDown() throws Exception
    {
        // Deleting by id needs the ids that setUp's create calls set. The host row exists only if
        // testJobDAO made it; otherwise the DELETE matches nothing.
        deleteOwned( owner, exe );
        update( "DELETE FROM host WHERE name = ?", name );
    }

    /** Runs one statement, its values bound, on a connection of jdbc/JobControl */
    public static void update( String sql, Object... args ) throws Exception
    {
        // Looks up the data source on every call and closes both connection and statement, so
        // static cleanup code can call it with no shared state.
        final DataSource ds = (DataSource) new InitialContext().lookup( "jdbc/JobControl" );
        try( Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement( sql ) )
        {
            // JDBC parameters are numbered from 1, hence i + 1; setObject lets each argument's
            // Java type choose how it is bound.
            for( int i = 0; i < args.length; i++ )
                ps.setObject( i + 1, args[i] );
            ps.executeUpdate();
        }
    }

    /** Deletes the Owner's Tasks (their Jobs go with them), then the Executable and the Owner */
    public static void deleteOwned( Owner owner, Executable exe ) throws Exception
    {
        // Task rows refer to the owner by owner_id, so they are removed, with their Jobs, before
        // the executable and owner rows.
        update( "DELETE FROM task WHERE owner_id = ?", owner.getId() );
        update( "DELETE FROM executable WHERE exec_id = ?", exe.getId() );
        update( "DELETE FROM owner WHERE owner_id = ?", owner.getId() );
    }

    private Job job( String cmd, String operator, Status status )
    {
        // Every Job shares the same input, output, error and work names and a retry limit of 3,
        // and its environment embeds cmd, so assertJob can check each field from cmd alone.
        return new JobDefaultImpl( operator, exe, status, null, null, "in", "out", "err",
            cmd, "/work", "A=1 B=" + cmd, 3, 0, -1 );
    }

    /**
     * Status is compared by id, because read-back Status objects need not be the instances that
     * were stored.
     */
    private static void assertJob( Job j, String cmd, String op, Status s, int low, int high )
    {
        assertEquals( cmd, j.getCommandTemplate() );
        assertEquals( op, j.getOperator() );
        assertEquals( s.getId(), j.getStatus().getId() );
        assertEquals( low, j.getLow() );
        assertEquals( high, j.getHigh() );
        assertEquals( "A=1 B=" + cmd, j.getEnvironment() );
        assertEquals( 3, j.getMaxRetryCount() );
        assertEquals( "out", j.getOutputName() );
        assertEquals( "/work", j.getWorkDirectoryName() );
    }

    /**
     * Boxes the ids into an unmodifiable List, so contains and equals can be used on them.
     */
    private static List<Integer> list( int[] ids )
    {
        return IntStream.of( ids ).boxed().toList();
    }

    @Test
    public void testReadTask() throws Exception
    {
        // Integer.MAX_VALUE loads the trees at any depth; the read with depth 1 below loads only
        // the roots.
        final Task t = jc.createTaskDAO().readTaskById( task.getId(), Integer.MAX_VALUE );
        assertEquals( name, t.getName() );
        assertEquals( "two trees", t.getDescription() );
        assertEquals( 7, t.getPriority() );
        assertEquals( submitted, t.getSubmissionTime() );
        assertEquals( owner.getId(), t.getOwner().getId() );
        assertEquals( name, t.getOwner().getUserName() );

        final Job[] roots = t.getJobs();
        assertEquals( 2, roots.length );
        assertEquals( 2, roots[0].getChildCount() );
        assertEquals( 0, roots[1].getChildCount() );
        assertJob( roots[0], "root", "OR", ready, 1, 6 );
        assertJob( (Job) roots[0].getChildAt( 0 ), "child1", "AND", completed, 2, 3 );
        assertJob( (Job) roots[0].getChildAt( 1 ), "child2", "AND", started, 4, 5 );
        assertJob( roots[1], "root2", "AND", started, 7, 8 );
        // The child's parent is the very root object in the returned array, so the read rebuilds a
        // linked tree and not separate copies.
        assertSame( roots[0], roots[0].getChildAt( 1 ).getParent() );
        assertEquals( exe.getId(), roots[1].getExecutable().getId() );
        // The id read back equals the one createTask set on the original second root.
        assertEquals( task.getJobs()[1].getId(), roots[1].getId() );

        final Job[] shallow = jc.createTaskDAO().readTaskById( task.getId(), 1 ).getJobs();
        assertEquals( 2, shallow.length );
        // With depth 1 both roots come back, but the first arrives without its children.
        assertEquals( 0, shallow[0].getChildCount() );
        assertEquals( "root2", shallow[1].getCommandTemplate() );

        // An id with no Task throws rather than returning null.
        assertThrows( JobControlException.class, () -> jc.createTaskDAO().readTaskById( -1, 1 ) );
    }

    @Test
    public void testJobDAO() throws Exception
    {
        final JobDAO dao = jc.createJobDAO();
        final Job root = task.getJobs()[0];
        final Job child2 = (Job) root.getChildAt( 1 );
        // Only root is ready. The expected lists fix the order as well, child2 before root2 for
        // the started Jobs.
        assertEquals( List.of( root.getId() ), ReferenceDAOTest.ids(
            dao.readJobsByStatusAndTaskId( ready, task.getId() ) ) );
        assertEquals( List.of( child2.getId(), task.getJobs()[1].getId() ), ReferenceDAOTest.ids(
            dao.readJobsByStatusAndTaskId( started, task.getId() ) ) );

        // Every field that updateJob should write is changed here, then checked against a fresh
        // read.
        final Job j = dao.readJobById( root.getId() );
        j.setStatus( failed );
        j.setStartTime( new Timestamp( 1700000001000L ) );
        j.setCompletionTime( new Timestamp( 1700000002000L ) );
        j.setRetryCount( 2 );
        j.setExitValue( 9 );
        dao.updateJob( j );
        Job r = jc.createJobDAO().readJobById( j.getId() );
        assertEquals( failed.getId(), r.getStatus().getId() );
        assertEquals( j.getStartTime(), r.getStartTime() );
        assertEquals( j.getCompletionTime(), r.getCompletionTime() );
        assertEquals( 2, r.getRetryCount() );
        assertEquals( 9, r.getExitValue() );
        // The root is now the Task's only failed Job.
        assertEquals( List.of( j.getId() ), ReferenceDAOTest.ids(
            dao.readJobsByStatusAndTaskId( failed, task.getId() ) ) );

        // updateJobReady sets status id 1 both on the object passed in and in the row, and it
        // keeps the retry count of 2.
        dao.updateJobReady( r );
        assertEquals( 1, r.getStatus().getId() );
        r = jc.createJobDAO().readJobById( j.getId() );
        assertEquals( 1, r.getStatus().getId() );
        assertEquals( 2, r.getRetryCount() );

        // The hosts a Job ran on
        final DataSource ds = (DataSource) new InitialContext().lookup( "jdbc/JobControl" );
        final HostNameDAO hosts = new HostNameSQLDAO( ds );
        hosts.createHostName( name );
        // The link row is inserted with plain SQL and relies on job_host's column order: job id
        // first, then host id.
        update( "INSERT INTO job_host VALUES (?, ?)", j.getId(), hosts.readHostIdByName( name ) );
        assertArrayEquals( new String[] { name }, hosts.readHostNamesByJobId( j.getId() ) );
        // A Job with no hosts gives an empty array, not null.
        assertEquals( 0, hosts.readHostNamesByJobId( child2.getId() ).length );
    }

    @Test
    public void testTaskStatistics() throws Exception
    {
        final TaskStatisticDAO dao = jc.createTaskStatisticDAO();
        final int id = task.getId();
        assertTrue( list( dao.readSubmittedTaskId() ).contains( id ) );
        // The limit is set far above the handful of Tasks this test creates, so this Task stays
        // within it.
        assertTrue( list( dao.readNSubmittedTaskId( 100000 ) ).contains( id ) );
        // The owner is unique to this test, so exactly this Task is listed for it.
        assertEquals( List.of( id ), list( dao.readSubmittedTaskIdByOwner( owner.getId() ) ) );

        TaskState found = null;
        // Scans every submitted Task's state to find this one.
        for( Iterator i = dao.readSubmittedTaskState().iterator(); i.hasNext(); )
        {
            final TaskState s = (TaskState) i.next();
            if( s.getTaskId() == id )
                found = s;
        }
        assertNotNull( found );
        for( TaskState s : new TaskState[] { found, dao.readTaskState( id ) } )
        {
            // Both the listed state and readTaskState must agree: root ready, child2 and root2
            // started, child1 completed, four in all.
            assertEquals( 1, s.getJobCount( ready ) );
            assertEquals( 2, s.getJobCount( started ) );
            assertEquals( 1, s.getJobCount( completed ) );
            assertEquals( 0, s.getJobCount( failed ) );
            assertEquals( 4, s.getTotalJobCount() );
        }

        // An unsubmitted Task is never submitted
        final Task draft = new TaskDefaultImpl( name, "draft", owner,
            new Job[] { job( "draft", Job.OPERATOR_AND, ready ) } );
        // draft gets no submission time, so it is stored but not listed, and its state counts no
        // Jobs, not even its one ready Job.
        jc.createTaskDAO().createTask( draft );
        assertFalse( list( dao.readSubmittedTaskId() ).contains( draft.getId() ) );
        assertEquals( 0, dao.readTaskState( draft.getId() ).getTotalJobCount() );

        // Once every Job has ended, the Task is no longer submitted
        final JobDAO jobs = jc.createJobDAO();
        // left gathers the Jobs still running: root (ready), then child2 and root2 (started);
        // child1 has already completed. The collection returned must allow addAll.
        final Collection left = jobs.readJobsByStatusAndTaskId( ready, id );
        left.addAll( jobs.readJobsByStatusAndTaskId( started, id ) );
        for( Iterator i = left.iterator(); i.hasNext(); )
        {
            final Job j = (Job) i.next();
            // low 1 picks out the first root, which is set failed; the others are set completed,
            // so afterwards every Job has ended.
            j.setStatus( j.getLow() == 1 ? failed : completed );
            jobs.updateJob( j );
        }
        assertFalse( list( dao.readSubmittedTaskId() ).contains( id ) );
        assertFalse( list( dao.readNSubmittedTaskId( 100000 ) ).contains( id ) );
        assertEquals( 0, dao.readSubmittedTaskIdByOwner( owner.getId() ).length );
        // The Task is no longer submitted and its state counts no Jobs, although all four Job rows
        // still exist.
        assertEquals( 0, dao.readTaskState( id ).getTotalJobCount() );
    }

    @Test
    public void testTaskStatusFromDatabase() throws Exception
    {
        // t is read once, and its status is checked again after a Job row changes underneath it.
        final Task t = jc.createTaskDAO().readTaskById( task.getId(), 1 );
        assertEquals( ready.getId(), t.getStatus().getId() );

        final Job first = jc.createJobDAO().readJobById( t.getJobs()[0].getId() );
        first.setStatus( started );
        jc.createJobDAO().updateJob( first );
        // The Task's status follows the database: it turns to started without reloading t, while
        // the Job object inside t still holds ready.
        assertEquals( started.getId(), t.getStatus().getId() );
        assertEquals( ready.getId(), t.getJobs()[0].getStatus().getId() );
    }
}
