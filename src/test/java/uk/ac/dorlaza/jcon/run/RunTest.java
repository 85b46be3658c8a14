/*
 * Tests two parts of the run package. The first stores a three-level Job tree and hands its last
 * ready leaf to a CoordinatorLSFImpl whose Processor always throws. It checks that the failure
 * climbs from the leaf to the root once coordinating has started. The second drives
 * PolicyRoundRobinImpl through a proxy TaskStatisticDAO, so the list of submitted Task ids can
 * change between calls.
 */
package uk.ac.dorlaza.jcon.run;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;

import uk.ac.dorlaza.jcon.JobControl;
import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.dao.JobDAO;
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

/** The coordinator's failure rules and the round robin policy. */
public class RunTest
{
    /**
     * The proxy reads this at call time, so assigning a new array changes what the policy sees on
     * its next call.
     */
    private int[] submitted;

    private static Job job( Executable exe, Status status, String operator )
    {
        final Job j = new JobDefaultImpl( exe );
        j.setStatus( status );
        j.setOperator( operator );
        // A retry limit of zero, so the coordinator has no retries to spend on any Job.
        j.setMaxRetryCount( 0 );
        j.setCommandTemplate( "true" );
        return j;
    }

    @Test
    public void testFailureRisesWhereOperatorsCanNoLongerBeMet() throws Exception
    {
        final String name = "t" + System.nanoTime();
        final JobControl jc = new JobControl();
        final Owner owner = new OwnerDefaultImpl( "Ann", "Lee", name, null, null );
        jc.createOwnerDAO().createOwner( owner );
        final Executable exe = new ExecutableDefaultImpl( name, null, null );
        jc.createExecutableDAO().createExecutable( exe );
        final Status ready = jc.createStatusDAO().readStatusById( Status.READY );
        final Status failed = jc.createStatusDAO().readStatusById( Status.FAILED );
        try
        {
            // top (AND) <- mid (OR) <- { earlier child failed, last child }
            final Job top = job( exe, ready, Job.OPERATOR_AND );
            final Job mid = job( exe, ready, Job.OPERATOR_OR );
            top.add( mid );
            // mid's first child has already failed, so the OR fails once the last child fails too;
            // top is an AND, so that one failed child is enough for it.
            mid.add( job( exe, failed, Job.OPERATOR_AND ) );
            mid.add( job( exe, ready, Job.OPERATOR_AND ) );
            final Task t = new TaskDefaultImpl( name, "run test", owner, new Job[] { top } );
            jc.createTaskDAO().createTask( t );

            // Read back at full depth, so last is the stored Job with its id and its parent links.
            final Job[] roots = jc.createTaskDAO().readTaskById( t.getId(), Integer.MAX_VALUE ).getJobs();
            final Job last = (Job) roots[0].getChildAt( 0 ).getChildAt( 1 );
            final JobDAO jobDAO = jc.createJobDAO();
            // A Processor that throws counts as a failure
            final Coordinator c = new CoordinatorLSFImpl( () -> j -> { throw new Exception( "no LSF" ); },
                                                          jobDAO, jc.createStatusDAO() );

            // Calling coordinate before startCoordinating is refused, and last keeps the status it
            // was stored with.
            assertThrows( JobControlException.class, () -> c.coordinate( last ) );
            assertEquals( 1, jobDAO.readJobById( last.getId() ).getStatus().getId() );

            c.startCoordinating();
            c.coordinate( last );
            // The work runs in the background, so this polls top's row for up to five seconds
            // until it reaches status id 5.
            for( int i = 0; i < 50 && jobDAO.readJobById( top.getId() ).getStatus().getId() != 5; i++ )
                Thread.sleep( 100 );
            // All three, from leaf to root, end with that same status id, and the leaf records a
            // completion time.
            for( Job j : new Job[] { last, mid, top } )
                assertEquals( 5, jobDAO.readJobById( j.getId() ).getStatus().getId() );
            assertNotNull( jobDAO.readJobById( last.getId() ).getCompletionTime() );
        }
        finally
        {
            TaskDAOTest.deleteOwned( owner, exe );
        }
    }

    @Test
    public void testRoundRobin() throws Exception
    {
        // Any method called on this proxy returns the current submitted array, whatever its name.
        final TaskStatisticDAO stats = (TaskStatisticDAO) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { TaskStatisticDAO.class },
            ( proxy, method, args ) -> submitted );
        final Policy p = new PolicyRoundRobinImpl( stats );

        submitted = new int[0];
        // With no submitted Task the policy returns 0.
        assertEquals( 0, p.nextTaskId() );
        submitted = new int[] { 3, 5, 9 };
        // Ids are handed out in order, starting from the first.
        assertEquals( 3, p.nextTaskId() );
        assertEquals( 5, p.nextTaskId() );
        // Task 5 ended and 7 came in
        submitted = new int[] { 3, 7, 9 };
        // After 5 the policy moves to the next id above it, 7, although 5 is gone; after the last
        // id it wraps round to the first.
        assertEquals( 7, p.nextTaskId() );
        assertEquals( 9, p.nextTaskId() );
        assertEquals( 3, p.nextTaskId() );
    }
}
