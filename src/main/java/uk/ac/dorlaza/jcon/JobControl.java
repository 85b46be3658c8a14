package uk.ac.dorlaza.jcon;

import java.util.ResourceBundle;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import uk.ac.dorlaza.jcon.dao.ExecutableDAO;
import uk.ac.dorlaza.jcon.dao.ExecutableSQLDAO;
import uk.ac.dorlaza.jcon.dao.JobDAO;
import uk.ac.dorlaza.jcon.dao.JobSQLDAO;
import uk.ac.dorlaza.jcon.dao.OwnerDAO;
import uk.ac.dorlaza.jcon.dao.OwnerSQLDAO;
import uk.ac.dorlaza.jcon.dao.StatusDAO;
import uk.ac.dorlaza.jcon.dao.StatusSQLDAO;
import uk.ac.dorlaza.jcon.dao.TaskDAO;
import uk.ac.dorlaza.jcon.dao.TaskSQLDAO;
import uk.ac.dorlaza.jcon.dao.TaskStatisticDAO;
import uk.ac.dorlaza.jcon.dao.TaskStatisticSQLDAO;

/**
 * Entry point to the job control database and configuration. The DataSource is looked up
 * under the JNDI name jdbc/JobControl.
 */
public class JobControl
{
    // Configuration bundle of the whole application
    private static ResourceBundle configuration =
        ResourceBundle.getBundle( JobControl.class.getName() );

    private DataSource dataSource;

    /**
     * Creates a new <code>JobControl</code> instance.
     *
     * @exception NamingException if jdbc/JobControl can not be looked up
     */
    public JobControl() throws NamingException
    {
        dataSource = (DataSource) new InitialContext().lookup( "jdbc/JobControl" );
    }

    public static ResourceBundle getConfiguration()
    {
        return configuration;
    }

    public ExecutableDAO createExecutableDAO()
    {
        return new ExecutableSQLDAO( dataSource );
    }

    public JobDAO createJobDAO()
    {
        return new JobSQLDAO( dataSource );
    }

    public OwnerDAO createOwnerDAO()
    {
        return new OwnerSQLDAO( dataSource );
    }

    public StatusDAO createStatusDAO()
    {
        return new StatusSQLDAO( dataSource );
    }

    public TaskDAO createTaskDAO()
    {
        return new TaskSQLDAO( dataSource );
    }

    public TaskStatisticDAO createTaskStatisticDAO()
    {
        return new TaskStatisticSQLDAO( dataSource );
    }
}
