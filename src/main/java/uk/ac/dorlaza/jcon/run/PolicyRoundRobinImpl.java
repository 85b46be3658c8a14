package uk.ac.dorlaza.jcon.run;

import java.sql.SQLException;

import uk.ac.dorlaza.jcon.dao.TaskStatisticDAO;

/**
 * Takes the submitted Tasks in turn: the first id above the one returned last, else the first.
 */
public class PolicyRoundRobinImpl implements Policy
{
    private TaskStatisticDAO taskStatisticDAO;

    private int lastTaskId = 0;

    public PolicyRoundRobinImpl( TaskStatisticDAO taskStatisticDAO )
    {
        this.taskStatisticDAO = taskStatisticDAO;
    }

    public synchronized int nextTaskId() throws SQLException
    {
        // In ascending order
        final int[] taskIds = taskStatisticDAO.readSubmittedTaskId();

        int next = taskIds.length > 0 ? taskIds[0] : 0;
        for( int i = 0; i < taskIds.length; i++ )
        {
            if( taskIds[i] > lastTaskId )
            {
                next = taskIds[i];
                break;
            }
        }

        lastTaskId = next;
        return next;
    }
}
