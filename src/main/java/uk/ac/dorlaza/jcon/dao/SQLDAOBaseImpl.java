package uk.ac.dorlaza.jcon.dao;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Category;

import uk.ac.dorlaza.sql.ConnectionSupport;

/**
 * Base of the SQL DAOs. Built with a DataSource, a DAO takes a new connection for each call and
 * closes it itself; built without one, it works on the connection given by setConnection, which
 * its owner keeps and closes.
 */
public abstract class SQLDAOBaseImpl
{
    protected static Category cat = Category.getInstance( SQLDAOBaseImpl.class.getName() );

    protected static ConnectionSupport cSupport = new ConnectionSupport();

    private DataSource dataSource;

    // The connection the current call works on
    private Connection connection;

    public SQLDAOBaseImpl()
    {
    }

    public SQLDAOBaseImpl( DataSource dataSource )
    {
        this.dataSource = dataSource;
    }

    /**
     * Takes a new connection, with auto-commit off, when this DAO manages connections; otherwise
     * returns the one given by setConnection.
     */
    protected Connection getManagedConnection() throws SQLException
    {
        if( isManagingConnections() )
        {
            connection = dataSource.getConnection();
            connection.setAutoCommit( false );
        }

        return connection;
    }

    protected Connection getConnection()
    {
        return connection;
    }

    public void setConnection( Connection connection )
    {
        this.connection = connection;
    }

    protected boolean isManagingConnections()
    {
        return dataSource != null;
    }

    /**
     * Sets an int field, private ones too, declared by the object's class or a superclass; the
     * DAOs set database ids this way.
     */
    protected void setObjectIntField( Object o, String name, int value )
    {
        for( Class c = o.getClass(); c != null; c = c.getSuperclass() )
        {
            try
            {
                Field f = c.getDeclaredField( name );
                f.setAccessible( true );
                f.setInt( o, value );
                return;
            }
            catch( NoSuchFieldException e )
            {
                // Look in the superclass
            }
            catch( IllegalAccessException e )
            {
                throw new IllegalArgumentException( "Failed to set field '" + name + "'", e );
            }
        }

        throw new IllegalArgumentException( "No field '" + name + "' in " + o.getClass() );
    }
}
