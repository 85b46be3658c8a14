package uk.ac.dorlaza.jcon.run;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;

import org.apache.log4j.Category;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.dao.JobDAO;
import uk.ac.dorlaza.jcon.dao.StatusDAO;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.Status;

/**
 * Runs each Job in a daemon thread through a Processor and records the result: completed on exit
 * value 0, otherwise ready again while retries are left, else failed. A failed Job fails its
 * parent where the parent's operator can no longer be met, and so on upward.
 */
public class CoordinatorLSFImpl implements Coordinator
{
    static Category cat = Category.getInstance( CoordinatorLSFImpl.class.getName() );

    private ProcessorFactory factory;
    private JobDAO jobDAO;
    private StatusDAO statusDAO;

    private volatile boolean coordinating = false;

    public CoordinatorLSFImpl( ProcessorFactory factory, JobDAO jobDAO, StatusDAO statusDAO )
    {
        this.factory = factory;
        this.jobDAO = jobDAO;
        this.statusDAO = statusDAO;
    }

    public void startCoordinating()
    {
        coordinating = true;
    }

    public void stopCoordinating()
    {
        coordinating = false;
    }

    public void coordinate( final Job job ) throws SQLException, JobControlException
    {
        if( !coordinating )
            throw new JobControlException( "Not coordinating; refused " + job );

        // Written before returning, so the next scheduler pass does not hand it again
        job.setStatus( statusDAO.readStatusById( Status.STARTED ) );
        job.setStartTime( new Timestamp( System.currentTimeMillis() ) );
        jobDAO.updateJob( job );

        Thread t = new Thread( new Runnable()
        {
            public void run()
            {
                process( job );
            }
        } );
        // A stop leaves running Jobs started; the next start resets them to ready
        t.setDaemon( true );
        t.start();
    }

    private void process( Job job )
    {
        boolean completed = false;
        try
        {
            job.setExitValue( factory.createProcessor().execute( job ) );
            completed = ( job.getExitValue() == 0 );
        }
        catch( Exception e )
        {
            cat.error( "Failed to run " + job, e );
        }

        try
        {
            job.setCompletionTime( new Timestamp( System.currentTimeMillis() ) );
            if( completed )
            {
                job.setStatus( statusDAO.readStatusById( Status.COMPLETED ) );
                jobDAO.updateJob( job );
            }
            else if( job.getRetryCount() < job.getMaxRetryCount() )
            {
                job.setRetryCount( job.getRetryCount() + 1 );
                jobDAO.updateJobReady( job );
            }
            else
            {
                fail( job );
            }
            cat.info( "Finished " + job + " with exit value " + job.getExitValue() );
        }
        catch( Exception e )
        {
            cat.error( "Failed to record the result of " + job, e );
        }
    }

    /**
     * Fails the Job, then its parent if that has not ended and its operator can no longer be
     * met: AND once any child failed, OR once every child ended and none completed.
     */
    private void fail( Job job ) throws SQLException, JobControlException
    {
        job.setStatus( statusDAO.readStatusById( Status.FAILED ) );
        jobDAO.updateJob( job );

        Job parent = (Job) job.getParent();
        if( parent == null || hasEnded( parent ) )
            return;

        boolean allEnded = true;
        boolean anyCompleted = false;
        for( Enumeration e = parent.children(); e.hasMoreElements(); )
        {
            Job child = (Job) e.nextElement();
            allEnded &= hasEnded( child );
            anyCompleted |= ( child.getStatus().getId() == Status.COMPLETED );
        }

        if( Job.OPERATOR_AND.equals( parent.getOperator() ) || ( allEnded && !anyCompleted ) )
            fail( parent );
    }

    static boolean hasEnded( Job job )
    {
        int id = job.getStatus().getId();
        return id == Status.COMPLETED || id == Status.FAILED;
    }
}
