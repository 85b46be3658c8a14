/*
 * One scheduler thread repeats passes until stopScheduling. Each pass asks the Policy for a Task
 * id and reads that Task. For each root it walks the Jobs in post-order, skips ended ones, and
 * hands the first other Job to the Coordinator only if it is ready, so each root runs one Job at a
 * time with children before parents. Between passes the thread waits pollTime ms, and
 * stopScheduling wakes it early through notifyAll. The scheduling flag is only touched under this
 * object's monitor, and setPolicy must precede startScheduling.
 */
package uk.ac.dorlaza.jcon.run;

import java.util.Enumeration;

import org.apache.log4j.Category;

import uk.ac.dorlaza.jcon.JobControl;
import uk.ac.dorlaza.jcon.dao.TaskDAO;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.job.Task;

/**
 * Schedules in passes, jobcontrol.scheduler.poll_time seconds apart: each pass takes the Task
 * that the Policy names and, for each of its root Jobs, hands the first Job not ended in
 * post-order to the Coordinator if it is ready. A started one is waited for.
 */
public class TaskSchedulerDefaultImpl implements TaskScheduler, Runnable
{
    static Category cat = Category.getInstance( TaskSchedulerDefaultImpl.class.getName() );

    /**
     * The configured value is in seconds and is read once at construction: "5" gives 5000 ms. A
     * missing or non-numeric value makes parseInt throw, so construction fails.
     */
    private final long pollTime = 1000L * Integer.parseInt(
        JobControl.getConfiguration().getString( "jobcontrol.scheduler.poll_time" ) );

    private TaskDAO taskDAO;
    private Coordinator coordinator;
    private Policy policy;
    private boolean sendMail;

    private boolean scheduling = false;

    public TaskSchedulerDefaultImpl( TaskDAO taskDAO, Coordinator coordinator )
    {
        this.taskDAO = taskDAO;
        this.coordinator = coordinator;
    }

    public void setSendMail( boolean sendMail )
    {
        this.sendMail = sendMail;
    }

    public void setPolicy( Policy policy )
    {
        this.policy = policy;
    }

    public synchronized void startScheduling()
    {
        scheduling = true;
        new Thread( this, "TaskScheduler" ).start();
    }

    public synchronized void stopScheduling()
    {
        scheduling = false;
        notifyAll();
    }

    public void run()
    {
        while( isScheduling() )
        {
            try
            {
                schedule();
            }
            catch( Exception e )
            {
                // A failed pass is logged and the loop still waits and tries again.
                cat.error( "Failed to schedule", e );
            }

            waitFor( pollTime );
        }
        cat.info( "Stopped scheduling" );
    }

    /** One pass */
    private void schedule() throws Exception
    {
        int taskId = policy.nextTaskId();
        // 0 means no Task is submitted, so the pass does nothing.
        if( taskId == 0 )
            return;

        Task task = taskDAO.readTaskById( taskId, Integer.MAX_VALUE );
        Job[] roots = task.getJobs();
        for( int i = 0; i < roots.length; i++ )
        {
            for( Enumeration e = roots[i].postorderEnumeration(); e.hasMoreElements(); )
            {
                Job job = (Job) e.nextElement();
                if( CoordinatorLSFImpl.hasEnded( job ) )
                    continue;

                if( job.getStatus().getId() == Status.READY )
                    coordinator.coordinate( job );
                // Stopping at a started Job as well keeps its parent waiting. For a root with
                // children c1 and c2 the order is c1, c2, root, so c2 is not handed over until c1
                // has ended.
                break;
            }
        }
    }

    private synchronized boolean isScheduling()
    {
        return scheduling;
    }

    private synchronized void waitFor( long ms )
    {
        try
        {
            // The flag is checked under the same lock that stopScheduling takes, so a stop made
            // just after isScheduling returned is not slept through.
            if( scheduling )
                wait( ms );
        }
        catch( InterruptedException e )
        {
            cat.error( "Caught an Exception", e );
        }
    }
}
