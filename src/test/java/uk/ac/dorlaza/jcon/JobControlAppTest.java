/*
 * Stores two Tasks through the DAOs, starts JobControlApp in a child JVM, and polls
 * TaskStatisticDAO until neither Task is still submitted. It then reads both Tasks back and checks
 * each Job's status id, exit value, retry count, output and timing order. tearDown deletes the PID
 * file before force-killing the app, so a run that passed has already stopped on its own.
 */
package uk.ac.dorlaza.jcon;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.dorlaza.jcon.dao.TaskDAOTest;
import uk.ac.dorlaza.jcon.dao.TaskStatisticDAO;
import uk.ac.dorlaza.jcon.job.Executable;
import uk.ac.dorlaza.jcon.job.ExecutableDefaultImpl;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.JobDefaultImpl;
import uk.ac.dorlaza.jcon.job.Owner;
import uk.ac.dorlaza.jcon.job.OwnerDefaultImpl;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.job.Task;
import uk.ac.dorlaza.jcon.job.TaskDefaultImpl;

/**
 * Runs JobControlApp as a user does, from the repository root with jobcontrol.pid present and
 * stubs/ first on the PATH, on two submitted Tasks; then removes jobcontrol.pid to stop it.
 */
public class JobControlAppTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String name = "t" + System.nanoTime();
    /**
     * A relative path, so it lies in the working directory, which the child JVM inherits because
     * start sets none.
     */
    private final File pidFile = new File( "jobcontrol.pid" );

    private JobControl jc;
    private Owner owner;
    private Executable exe;
    private Process app;

    @After
    public void tearDown() throws Exception
    {
        pidFile.delete();
        // Only reached with a live process when a test failed before the app stopped.
        if( app != null )
            app.destroyForcibly().waitFor();
        // owner stays null in testStartWithoutPidFile, so there is nothing to delete.
        if( owner != null )
            TaskDAOTest.deleteOwned( owner, exe );
    }

    /**
     * Each Job works in the temporary folder, so a relative output name such as "c2.out" lands
     * there for output to read. LSB_DEFAULTQUEUE=short is the queue the log check expects.
     */
    private Job job( String label, String command, String operator, int retries, Status status )
    {
        final Job j = new JobDefaultImpl( exe );
        j.setStatus( status );
        j.setOperator( operator );
        j.setMaxRetryCount( retries );
        j.setCommandTemplate( command );
        j.setWorkDirectoryName( tmp.getRoot().getPath() );
        j.setOutputName( label + ".out" );
        j.setEnvironment( "LSB_DEFAULTQUEUE=short" );
        return j;
    }

    private Task submit( Job[] roots ) throws Exception
    {
        final Task t = new TaskDefaultImpl( name, "app test", owner, roots );
        t.setSubmissionTime( new Timestamp( System.currentTimeMillis() ) );
        jc.createTaskDAO().createTask( t );
        return t;
    }

    private String output( String label ) throws Exception
    {
        return Files.readString( new File( tmp.getRoot(), label + ".out" ).toPath() );
    }

    private static void assertEnded( Job j, int statusId, int exitValue, int retryCount )
    {
        assertEquals( j.toString(), statusId, j.getStatus().getId() );
        assertEquals( j.toString(), exitValue, j.getExitValue() );
        assertEquals( j.toString(), retryCount, j.getRetryCount() );
    }

    private static boolean before( Job first, Job second )
    {
        // True when first completed no later than second started, so equal timestamps count as in
        // order.
        return !first.getCompletionTime().after( second.getStartTime() );
    }

    private static Process start( File log ) throws Exception
    {
        return new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp",
                                   System.getProperty( "java.class.path" ),
                                   JobControlApp.class.getName() )
            .redirectErrorStream( true ).redirectOutput( log ).start();
    }

    /** Started with no PID file, it halts at once; tried a few times, as the start races the watcher */
    @Test
    public void testStartWithoutPidFile() throws Exception
    {
        pidFile.delete();
        for( int i = 0; i < 3; i++ )
        {
            app = start( tmp.newFile() );
            assertTrue( "JobControlApp did not stop", app.waitFor( 20, TimeUnit.SECONDS ) );
        }
    }

    @Test
    public void testRunAndStop() throws Exception
    {
        jc = new JobControl();
        owner = new OwnerDefaultImpl( "Ann", "Lee", name, null, null );
        jc.createOwnerDAO().createOwner( owner );
        exe = new ExecutableDefaultImpl( name, null, null );
        jc.createExecutableDAO().createExecutable( exe );
        final Status ready = jc.createStatusDAO().readStatusById( Status.READY );
        final Status started = jc.createStatusDAO().readStatusById( Status.STARTED );

        // A root with two children under AND, and a second root
        final Job root = job( "root", "pwd", Job.OPERATOR_AND, 0, ready );
        // c1 sleeps one second, so c2 starting only after c1 completes shows the children run one
        // at a time.
        root.add( job( "c1", "sleep 1; pwd", Job.OPERATOR_AND, 0, ready ) );
        root.add( job( "c2", "pwd", Job.OPERATOR_AND, 0, ready ) );
        final Task t1 = submit( new Job[] { root, job( "r2", "pwd", Job.OPERATOR_AND, 0, ready ) } );

        // A failing child under AND, one under OR, and a Job left started
        final Job and = job( "and", "pwd", Job.OPERATOR_AND, 0, ready );
        // One retry means two runs, "run\nrun\n" with retry count 1, before the Job fails. Under
        // AND that failure fails the parent, which is then never started: exit value -1 and no
        // start time.
        and.add( job( "fail", "echo run; exit 3", Job.OPERATOR_AND, 1, ready ) );
        final Job or = job( "or", "pwd", Job.OPERATOR_OR, 0, ready );
        // When fail0 fails, ok has not ended, so the OR parent is not failed; ok completes and
        // then or runs.
        or.add( job( "fail0", "exit 3", Job.OPERATOR_AND, 0, ready ) );
        or.add( job( "ok", "pwd", Job.OPERATOR_AND, 0, ready ) );
        // This Job is already started when the app comes up, and it is expected to complete.
        final Task t2 = submit( new Job[] { and, or, job( "stale", "pwd", Job.OPERATOR_AND, 0, started ) } );

        pidFile.createNewFile();
        final File log = tmp.newFile( "app.log" );
        app = start( log );

        final TaskStatisticDAO stats = jc.createTaskStatisticDAO();
        // Up to 120 polls one second apart. The loop also ends when time runs out, and the
        // assertions below then report what did not finish.
        for( int i = 0; i < 120; i++ )
        {
            final int[] ids = stats.readSubmittedTaskId();
            if( !java.util.Arrays.stream( ids ).anyMatch( id -> id == t1.getId() || id == t2.getId() ) )
                break;
            Thread.sleep( 1000 );
        }

        final Job[] r1 = jc.createTaskDAO().readTaskById( t1.getId(), Integer.MAX_VALUE ).getJobs();
        final Job c1 = (Job) r1[0].getChildAt( 0 );
        final Job c2 = (Job) r1[0].getChildAt( 1 );
        for( Job j : new Job[] { c1, c2, r1[0], r1[1] } )
        {
            assertEnded( j, 4, 0, 0 );
            assertNotNull( j.getStartTime() );
        }
        // pwd's output is compared with the canonical path of the temporary folder.
        assertEquals( tmp.getRoot().getCanonicalPath() + "\n", output( "c2" ) );
        assertTrue( before( c1, c2 ) );
        assertTrue( before( c2, r1[0] ) );
        // The roots run side by side
        assertTrue( r1[1].getStartTime().before( c1.getCompletionTime() ) );

        final Job[] r2 = jc.createTaskDAO().readTaskById( t2.getId(), Integer.MAX_VALUE ).getJobs();
        final Job fail = (Job) r2[0].getChildAt( 0 );
        assertEnded( fail, 5, 3, 1 );
        assertEquals( "run\nrun\n", output( "fail" ) );
        assertEnded( r2[0], 5, -1, 0 );
        assertNull( r2[0].getStartTime() );
        assertEnded( (Job) r2[1].getChildAt( 0 ), 5, 3, 0 );
        assertEnded( (Job) r2[1].getChildAt( 1 ), 4, 0, 0 );
        assertEnded( r2[1], 4, 0, 0 );
        assertTrue( before( (Job) r2[1].getChildAt( 1 ), r2[1] ) );
        assertEnded( r2[2], 4, 0, 0 );
        assertTrue( Files.readString( log.toPath() ).contains( "is submitted to queue <short>." ) );

        pidFile.delete();
        // Deleting the PID file is what stops the app; 90 seconds are allowed for it to exit.
        assertTrue( "JobControlApp did not stop", app.waitFor( 90, TimeUnit.SECONDS ) );
    }
}
