package uk.ac.dorlaza.jcon;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Category;

import uk.ac.dorlaza.jcon.dao.JobDAO;
import uk.ac.dorlaza.jcon.dao.StatusDAO;
import uk.ac.dorlaza.jcon.dao.TaskDAO;
import uk.ac.dorlaza.jcon.dao.TaskStatisticDAO;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.run.Coordinator;
import uk.ac.dorlaza.jcon.run.CoordinatorLSFImpl;
import uk.ac.dorlaza.jcon.run.PolicyRoundRobinImpl;
import uk.ac.dorlaza.jcon.run.ProcessorLSFImpl;
import uk.ac.dorlaza.jcon.run.TaskScheduler;
import uk.ac.dorlaza.jcon.run.TaskSchedulerDefaultImpl;
import uk.ac.dorlaza.util.CommandLineDoc;

/**
 * Main class for the job control application
 */
public class JobControlApp
{
    static Category cat =
        Category.getInstance(JobControlApp.class.getName());

    private static CommandLineDoc docs;

    // Application control
    private JobControl jc;

    // Handle on the PID file
    private File pidFile;

    // Job processing
    private Coordinator jobrun;

    // Task processing
    private TaskScheduler ts;

    /**
     * Main method
     */
    public static void main(String[] argv) throws Exception
    {
        cat.info( "Starting" );
        
        docs = new CommandLineDoc();

        // The name is relative to the working directory. It is not created here; it must already
        // exist, or the watcher stops scheduling on its first check.
        JobControlApp jca =
            new JobControlApp("jobcontrol.pid");

        jca.startUpLSFSQL();
    }

    /**
     * Creates an instance of JobControlApp
     */
    JobControlApp(String pidFileName)
        throws NamingException
    {
        // Create a PID file
        pidFile = new File( pidFileName );

        // Set up job control
        jc = new JobControl();
    }

    /**
     * Creates the necessary objects to launch a job.
     */
    private void startUpLSFSQL() throws Exception
    {
        // Get hold of the DAOs
        JobDAO jobDAO = jc.createJobDAO();
        StatusDAO statusDAO = jc.createStatusDAO();

        TaskDAO taskDAO = jc.createTaskDAO();
        TaskStatisticDAO taskStatisticDAO = jc.createTaskStatisticDAO();

        // Create the entities
        jobrun = new CoordinatorLSFImpl(
             ProcessorLSFImpl.FACTORY, jobDAO, statusDAO );
        // Tasks picked by the scheduler are handed to this coordinator as Jobs.
        ts = new TaskSchedulerDefaultImpl( taskDAO, jobrun );

        ts.setSendMail( false );

        // Create the scheduling policy
        ts.setPolicy( new PolicyRoundRobinImpl( taskStatisticDAO ) );

        // Possible that some Jobs were submited previously, but job control
        // was shutdown before it knew the result of the Job. Job will end up
        // being stuck in this state, so in this case, we reset the Job to ready
        // for re-submission by a Task.
        cleanUp( taskStatisticDAO, statusDAO, jobDAO );

        // Keep an eye on the PID file
        PIDFileWatcher pfw = new PIDFileWatcher( pidFile );

        // Having noted that we were started up properly ...
        // flip the switch!
        ts.startScheduling();
        jobrun.startCoordinating();
        // The watcher starts after scheduling, so its stop can not come before the start.
        pfw.start();
    }

    /**
     * Cleans up on startup
     *
     * @param taskStatisticDAO a <code>TaskStatisticDAO</code> value
     * @param statusDAO a <code>StatusDAO</code> value
     * @param jobDAO a <code>JobDAO</code> value
     */
    private void cleanUp( final TaskStatisticDAO taskStatisticDAO,
                          final StatusDAO statusDAO,
                          final JobDAO jobDAO )
    {
        try
        {
            // Which Status is 'started'? (status id 3)
            final Status s = statusDAO.readStatusById( Status.STARTED );

            // We need to know which Tasks have been used to submit Jobs
            final int[] taskIds = taskStatisticDAO.readSubmittedTaskId();
            // With no submitted Tasks the loop below does nothing.
            cat.info( "Found " + taskIds.length + " submitted Tasks on startup" ); 

            for( int i = 0; i < taskIds.length; i++ )
            {
                // Get all the Jobs with that Task Id which are in a 'started' state
                cat.info( "Checking state of Task [" + taskIds[i] + "]" );
                final Collection jobs = jobDAO.readJobsByStatusAndTaskId( s, taskIds[i] );
                cat.info( "Found " + jobs.size() + " started Jobs whose current state is unknown" );
            
                final Iterator it = jobs.iterator();
                while( it.hasNext() )
                {
                    // Release the Job to be submmited again by the corresponding Task
                    final Job j = (Job)it.next();
                    cat.warn( "Cleaning up " + j );
                    // Jobs are reset one at a time. If a later step throws, Jobs already reset
                    // stay ready and the remaining Tasks are skipped.
                    jobDAO.updateJobReady( j );
                }
            }
        }
        catch( Exception e )
        {
            // Failure here is logged but does not stop start up
            cat.error( "Failed to clean up Jobs on restart", e );
        }
    }

    /**
     * <code>PIDFileWatcher</code> is an inner class for
     * monitoring the existance of the PID file. If at any point
     * during the execution of the main code it ceases to exist,
     * then it will stop the scheduler and the coordinator.
     */
    private class PIDFileWatcher
        implements Runnable
    {
        // Watch that PID file
        private Thread thr;
        private File pidFile;

        PIDFileWatcher(File pidFile)
        {
            this.pidFile = pidFile;

            // Watch it....
            thr = new Thread(this);
            // Daemon, so this thread alone never keeps the JVM alive.
            thr.setDaemon(true);
        }

        /**
         * Starts the thread
         */
        public void start()
        {
            thr.start();
        }

        /**
         * Checks the pid file
         */
        public void run()
        {
            // Check the above
            while (checkPIDFile())
            {
                // Sleep
                waitFor(60000);
            }
        }

        /**
         * Checks the PID file
         */
        private boolean checkPIDFile()
        {
            boolean cont = true;

            // A directory with the PID file's name counts as missing.
            if (pidFile.exists() && pidFile.isFile())
            {
                // PID file still present; keep running
            }
            else
            {
                cat.info("PID file " + pidFile + " indicates halt required."
                         );

                // Being off to die
                cont = false;

                // Scheduling stops before coordination, so no new Jobs are handed to the
                // coordinator while it shuts down.
                ts.stopScheduling();
                jobrun.stopCoordinating();
            }

            return cont;
        }

        /**
         * Go back to sleep
         */
        private synchronized void waitFor(int millis)
        {
            try
            {
                cat.info( "Waiting for " + millis + " ms" );
                // Must run while holding this object's monitor, hence synchronized. Nothing in
                // this class notifies, so each wait lasts the full 60000 ms. A halt is therefore
                // noticed up to a minute late.
                wait( millis );
            }
            catch (InterruptedException ex)
            {
                // An interrupt only cuts the wait short; the loop checks the file again.
                cat.error("Caught an Exception", ex);
            }
        }
    }
}
