/*
 * Runs JSubmit in a child JVM with config files written to a temporary folder, then checks its
 * exit code, stdout and stderr. A successful submission is read back through the DAOs and compared
 * field by field. setUp creates an Owner whose name is passed with -o, and tearDown removes that
 * Owner's Tasks, the Executables and the Owner. run must come before any check of out or err,
 * because it is what fills them.
 */
package uk.ac.dorlaza.jcon;

import static org.junit.Assert.*;
import static uk.ac.dorlaza.jcon.dao.TaskDAOTest.update;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.dorlaza.jcon.job.Executable;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.Owner;
import uk.ac.dorlaza.jcon.job.OwnerDefaultImpl;
import uk.ac.dorlaza.jcon.job.Task;

/** JSubmit run in a child JVM, as a user runs it */
public class JSubmitTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The nanoTime suffix keeps Task, Owner and Executable names apart from earlier runs that
     * share the database.
     */
    private final String name = "js" + System.nanoTime();
    private final String exe = name + "x";
    private Owner owner;
    private String out, err;

    @Before
    public void setUp() throws Exception
    {
        owner = new OwnerDefaultImpl( "Ann", "Lee", name, null, null );
        new JobControl().createOwnerDAO().createOwner( owner );
    }

    @After
    public void tearDown() throws Exception
    {
        // Jobs go with their Task, then Executables can go
        update( "DELETE FROM task WHERE owner_id = ?", owner.getId() );
        // exe + "m" is the Executable named by the config that has no command; it is deleted in
        // case that run left a row.
        update( "DELETE FROM executable WHERE name = ? OR name = ?", exe, exe + "m" );
        update( "DELETE FROM owner WHERE owner_id = ?", owner.getId() );
    }

    /**
     * Writes each argument as one line of a new temporary file and returns its path for -c.
     */
    private String config( String... lines ) throws Exception
    {
        final File f = tmp.newFile();
        Files.write( f.toPath(), List.of( lines ) );
        return f.getPath();
    }

    /** Runs JSubmit, keeps its stdout and stderr, returns its exit code */
    private int run( String... args ) throws Exception
    {
        // Uses the same java binary and classpath as the test, so the child runs the classes under
        // test.
        final List<String> cmd = new ArrayList<>( List.of(
            System.getProperty( "java.home" ) + "/bin/java",
            "-cp", System.getProperty( "java.class.path" ), JSubmit.class.getName() ) );
        cmd.addAll( List.of( args ) );
        final File o = tmp.newFile(), e = tmp.newFile();
        // Output goes to files rather than pipes, so a chatty child cannot block on a full pipe
        // while this test waits.
        final Process p = new ProcessBuilder( cmd )
            .directory( new File( System.getProperty( "user.dir" ) ) )
            .redirectOutput( o ).redirectError( e ).start();
        // A child still running after 60 seconds is killed and the test fails.
        if( !p.waitFor( 60, TimeUnit.SECONDS ) )
        {
            p.destroyForcibly();
            fail( "JSubmit hangs" );
        }
        out = Files.readString( o.toPath() );
        err = Files.readString( e.toPath() );
        return p.exitValue();
    }

    private static Connection connect() throws Exception
    {
        // Needs a JNDI context in which jdbc/JobControl is bound.
        return ( (DataSource) new InitialContext().lookup( "jdbc/JobControl" ) ).getConnection();
    }

    /**
     * Counts Tasks with this test's name or Owner; testErrors expects 0.
     */
    private int taskCount() throws Exception
    {
        try( Connection c = connect();
             PreparedStatement ps = c.prepareStatement(
                 "SELECT count(*) FROM task WHERE name = ? OR owner_id = ?" ) )
        {
            ps.setString( 1, name );
            ps.setInt( 2, owner.getId() );
            try( ResultSet r = ps.executeQuery() )
            {
                r.next();
                return r.getInt( 1 );
            }
        }
    }

    private static void assertJob( Job j, String cmd, String env )
    {
        assertEquals( cmd, j.getCommandTemplate() );
        assertEquals( env, j.getEnvironment() );
        // All three Jobs are expected to carry status id 1 right after submission.
        assertEquals( 1, j.getStatus().getId() );
    }

    @Test
    public void testSubmit() throws Exception
    {
        // job.2.parent=1 makes Job 2 a child of Job 1, so the Task has two roots, Jobs 1 and 3.
        // The paths lose their leading /tmp_mnt: /tmp_mnt/tmp/x.out becomes /tmp/x.out and
        // /tmp_mnt/e.err becomes /e.err.
        final String cfg = config( "name=" + name, "description=three jobs", "priority=4",
            "job.1.executable=" + exe, "job.1.command=echo one",
            "job.1.directory=/tmp_mnt/tmp", "job.1.output=/tmp_mnt/tmp/x.out",
            "job.1.environment=A=1",
            "job.2.executable=" + exe, "job.2.command=echo two", "job.2.parent=1",
            "job.2.error=/tmp_mnt/e.err",
            "job.3.executable=" + exe, "job.3.command=echo three",
            "job.3.operator=OR", "job.3.retries=2" );
        // before and after bracket the run, so the stored submission time must fall between them.
        final long before = System.currentTimeMillis();
        assertEquals( err, 0, run( "-o", name, "-q", "normal", "-c", cfg ) );
        final long after = System.currentTimeMillis();
        // On success, stdout holds only the new Task id.
        final int id = Integer.parseInt( out.trim() );

        final Task t = new JobControl().createTaskDAO().readTaskById( id, Integer.MAX_VALUE );
        assertEquals( name, t.getName() );
        assertEquals( "three jobs", t.getDescription() );
        assertEquals( 4, t.getPriority() );
        assertEquals( owner.getId(), t.getOwner().getId() );
        final long s = t.getSubmissionTime().getTime();
        assertTrue( "submitted at " + s, before <= s && s <= after );

        final Job[] roots = t.getJobs();
        assertEquals( 2, roots.length );
        assertEquals( 1, roots[0].getChildCount() );
        final Job j1 = roots[0], j2 = (Job) j1.getChildAt( 0 ), j3 = roots[1];
        // -q normal is appended to each Job's environment: Job 1's "A=1" becomes "A=1
        // LSB_DEFAULTQUEUE=normal", and the others get the queue pair alone.
        final String q = "LSB_DEFAULTQUEUE=normal";
        assertJob( j1, "echo one", "A=1 " + q );
        assertJob( j2, "echo two", q );
        assertJob( j3, "echo three", q );
        assertEquals( "OR", j3.getOperator() );
        assertEquals( 2, j3.getMaxRetryCount() );
        assertEquals( "/tmp", j1.getWorkDirectoryName() );
        assertEquals( "/tmp/x.out", j1.getOutputName() );
        assertEquals( "/e.err", j2.getErrorName() );

        // Created for job 1, found for jobs 2 and 3
        final Collection exes = new JobControl().createExecutableDAO().readExecutablesByName( exe );
        // One row means Job 1 created the Executable and Jobs 2 and 3 reused it.
        assertEquals( 1, exes.size() );
        final int exeId = ( (Executable) exes.iterator().next() ).getId();
        for( Job j : new Job[] { j1, j2, j3 } )
            assertEquals( exeId, j.getExecutable().getId() );
    }

    @Test
    public void testErrors() throws Exception
    {
        final String good = config( "name=" + name, "description=d",
            "job.1.executable=" + exe, "job.1.command=true" );
        // This config names an Executable but gives job 1 no command.
        final String noCommand = config( "job.1.executable=" + exe + "m" );

        assertEquals( 0, run( "-h" ) );
        assertTrue( err, err.startsWith( "Usage: JSubmit" ) );
        // -h prints only the short usage, so text from the long usage must be absent.
        assertFalse( "long usage", err.contains( "Submits a Task" ) );

        // Each argument error exits with GETOPT_CODE and names the problem on stderr: here no -o,
        // then no -q, then both -c and -p.
        assertEquals( JSubmit.GETOPT_CODE, run( "-q", "normal", "-c", good ) );
        assertTrue( err, err.contains( "Owner was not defined" ) );

        assertEquals( JSubmit.GETOPT_CODE, run( "-o", name, "-c", good ) );
        assertTrue( err, err.contains( "Batch queue was not defined" ) );

        assertEquals( JSubmit.GETOPT_CODE, run( "-o", name, "-q", "normal", "-c", good,
            "-p", "Other" ) );
        assertTrue( err, err.contains( "Both a user configuration and a Protocol were defined" ) );

        // A protocol name that cannot be resolved gives INSTANTIATION_CODE instead.
        assertEquals( JSubmit.INSTANTIATION_CODE, run( "-o", name, "-q", "normal", "-p", "Nope" ) );
        assertTrue( err, err.contains( "Unknown protocol" ) );

        // An Owner missing from the database passes option checks but fails at execution, and no
        // Task id is printed.
        assertEquals( JSubmit.EXECUTION_CODE, run( "-o", name + "nobody", "-q", "normal",
            "-c", good ) );
        assertTrue( err, err.contains( "Failed to execute protocol" ) );
        assertTrue( err, err.contains( "non-existent Owner" ) );
        assertEquals( "", out );

        assertEquals( JSubmit.EXECUTION_CODE, run( "-o", name, "-q", "normal", "-c", noCommand ) );
        assertTrue( err, err.contains( "Failed to execute protocol" ) );
        // The error names the missing key.
        assertTrue( err, err.contains( "job.1.command" ) );

        // None of the failing runs may leave a Task behind.
        assertEquals( 0, taskCount() );
    }
}
