/*
 * Swing panel that shows a label and progress bar for each requested task still among the
 * submitted task states, and keeps them current from a background poller thread. The constructor
 * reads the poll interval, looks up the data source through JNDI, builds the components and then
 * starts the poller. Each poll rereads all submitted states and posts updates to the event
 * dispatch thread. removeNotify and addNotify stop and restart the poller through finishFlag.
 */
package uk.ac.dorlaza.jcon.gui;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import uk.ac.dorlaza.jcon.JobControl;
import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.dao.StatusDAO;
import uk.ac.dorlaza.jcon.dao.StatusSQLDAO;
import uk.ac.dorlaza.jcon.dao.TaskSQLDAO;
import uk.ac.dorlaza.jcon.dao.TaskStatisticDAO;
import uk.ac.dorlaza.jcon.dao.TaskStatisticSQLDAO;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.job.Task;
import uk.ac.dorlaza.jcon.job.TaskState;

public class TaskViewer extends JPanel implements Runnable {
	
	/**
	 * Poll interval in milliseconds, set once in the constructor.
	 */
	private final int SLEEP_TIME;
    /**
     * Task id (Integer) to progress bar, and in the next map to label; makeComponents fills both
     * before the constructor starts the poller, which then only reads them.
     */
    private HashMap progressbars = new HashMap();
    private HashMap labels = new HashMap();
    private DataSource datasource = null;
    /**
     * Volatile so that a write from another thread, such as the one running removeNotify, is seen
     * by the poller's loop test.
     */
    private volatile boolean finishFlag = false;
    private Thread poller;
    
    public TaskViewer(int [] ids) throws JobControlException {
    	
    	ResourceBundle bundle = JobControl.getConfiguration();
    	String val = bundle.getString("jobcontrol.gui.task_viewer.update_time");
    	
    	try
    	{
    		// The configured value is in seconds: "5" gives 5000 ms. A non-numeric value ends
    		// construction with an Error that carries the bad text.
    		SLEEP_TIME = 1000 * Integer.parseInt(val);
    	}
    	catch(NumberFormatException nfe)
    	{
    		
    		throw new Error("Number format error (" + val + ") in " +
    							"configuration " + "ResourceBundle: " +
    							nfe.getMessage());
    	
    	}
    	
        try {
            Context context = new InitialContext();
            datasource = (DataSource) context.lookup("jdbc/JobControl");
            makeComponents(ids, datasource);
        }
        catch (NamingException e) {
            throw new Error("NamingException: " + e.getMessage());
        }

        poller = new Thread(this);
        poller.start();
    }

    /** Polling stops while the panel is not displayed, for example once its window is disposed. */
    public void removeNotify() {
        // The flag is set before the interrupt, so a thread woken from its sleep sees it and
        // leaves the loop instead of polling again.
        finishFlag = true;
        poller.interrupt();
        super.removeNotify();
    }

    /** Polling starts again when the panel is displayed after a removeNotify. */
    public void addNotify() {
        super.addNotify();
        if (finishFlag) {
            try {
                // Waits for the old poller to finish so that two threads do not poll at once; if
                // this wait is interrupted it ends early and a new thread starts anyway.
                poller.join();
            }
            catch (InterruptedException e) {
            }
            // Cleared before the new thread starts; otherwise its loop test would fail at once.
            finishFlag = false;
            poller = new Thread(this);
            poller.start();
        }
    }

    /**
     * Completed and failed Status objects are read once. Each pass then updates only the tasks
     * that got components in makeComponents.
     */
    public void run() {

        try {

            StatusDAO statusDAO = new StatusSQLDAO(datasource);
            TaskStatisticDAO taskStatDAO = new TaskStatisticSQLDAO(datasource);
            Status completed = statusDAO.readStatusById(Status.COMPLETED);
            Status failed = statusDAO.readStatusById(Status.FAILED);
            Iterator it = null;
            Map statMap = null;
            Collection tStats = null;
            while (!finishFlag) {
                try {
                    tStats = taskStatDAO.readSubmittedTaskState();
                    statMap = createTaskStatMap(tStats);
                    it = progressbars.keySet().iterator();
                    while (it.hasNext()) {
                        final Integer id = (Integer) it.next();
                        final TaskState tStat = (TaskState) statMap.get(id);
                        final JProgressBar progressBar = (JProgressBar) progressbars.get(id);
                        final JLabel label = (JLabel) labels.get(id);
                        if (tStat == null) { //Task has finished
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    progressBar.setValue(progressBar.getMaximum());
                                    label.
                                        setText(getLabelText(id.intValue(),
                                                            progressBar.
                                                            getMaximum(),
                                                            progressBar.
                                                            getMaximum()));
                                }
                            });
                        }
                        else {
                            // Failed jobs count as done: a total of 10 with 6 completed and 1
                            // failed sets the bar to 7 and the label to "(task #id) completed
                            // 7/10".
                            final int compCount = tStat.getJobCount(completed);
                            final int failCount = tStat.getJobCount(failed);
                            // Swing components are updated only on the event dispatch thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    progressBar.setValue(compCount + failCount);
                                    label.setText(getLabelText(id.intValue(),
                                            tStat.getTotalJobCount(),
                                            compCount + failCount));
                                }
                            });
                        }

                    }

                    // An interrupt cuts the sleep short and the loop polls again, unless finishFlag
                    // is set.
                    Thread.sleep(SLEEP_TIME);
                }
                catch (IllegalStateException e) {
                    // The outer catch of Exception does not catch an Error, so this one ends the
                    // poller thread.
                    throw new Error("IllegalStateException: " + e.getMessage());
                }
                catch (InterruptedException e) {
                }

            }
        }
        catch (Exception e) {
            // Any other exception, including database errors from the DAOs, is printed and
            // rethrown as an Error, which ends this poller thread.
            e.printStackTrace();
            throw new Error("Exception: " + e.getMessage());
        }

    }

    /**
     * Stacks components vertically. Ids with no submitted state get no components and are never
     * polled. A repeated id adds a second set of components and replaces the map entries, so only
     * the last set is updated.
     */
    public void makeComponents(int[] ids, DataSource datasource) {

        try {

            TaskSQLDAO taskSQLDAO = new TaskSQLDAO(datasource);
            TaskStatisticDAO taskStatDAO = new TaskStatisticSQLDAO(datasource);

            BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
            this.setLayout(layout);

            Collection tStats = taskStatDAO.readSubmittedTaskState();
            Map statMap = createTaskStatMap(tStats);

            for (int i = 0; i < ids.length; i++) {

                Integer id = new Integer(ids[i]);
                Task task = taskSQLDAO.readTaskById(ids[i], 1);

                TaskState tStat = (TaskState) statMap.get(id);

                if (tStat != null) { //Task Not finished
                    JLabel descriptionLabel = new JLabel(task.getDescription());

                    // Starts with zero done; a total of 0 equals that count, so the label reads
                    // "completed 0".
                    JLabel label = new JLabel(getLabelText(id.intValue(),
                                                        tStat.
                                                        getTotalJobCount(), 0));
                    JProgressBar progressBar = new JProgressBar(0,
                                                      tStat.getTotalJobCount());
                    progressBar.setStringPainted(true);

                    this.add(descriptionLabel);
                    this.add(label);
                    this.add(progressBar);
                    this.progressbars.put(id, progressBar);
                    this.labels.put(id, label);
                }

            }
        }
        catch (NamingException e) {
            // Naming failures get their own message, and any other exception is printed and
            // wrapped; either way construction fails with an Error.
            throw new Error(
                    "TaskViewer initialisation failed because of a NamingException: " +
                    e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new Error("Exception: " + e);
        }

    }

    /**
     * Keys each state by its task id so that lookups with the Integer keys of progressbars match;
     * a repeated id keeps the last state.
     */
    private Map createTaskStatMap(Collection tStats) {
        Map statMap = new HashMap();
        TaskState tStat = null;
        for (Iterator i = tStats.iterator(); i.hasNext(); ) {
            tStat = (TaskState) i.next();
            statMap.put(new Integer(tStat.getTaskId()), tStat);
        }

        return statMap;
    }

    private String getLabelText(int id, int totalJobs, int completedJobs) {

        // Equal counts drop the fraction: for task 3, 8 of 8 gives "(task #3) completed 8", while
        // 5 of 8 gives "(task #3) completed 5/8".
        if (totalJobs == completedJobs) {
            return "(task #" + id + ") completed " + totalJobs;
        }
        else {
            return "(task #" + id + ") completed " + completedJobs + "/" +
                    totalJobs;
        }
    }
}
