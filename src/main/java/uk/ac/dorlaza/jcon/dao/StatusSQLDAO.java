/*
 * Reads job status records from a database into Status objects built by populateStatus; the class
 * offers no writes. readStatusById keeps one shared Status per ID in a per-instance map and fills
 * it on first read. readAllStatus builds fresh objects on every call without touching the map.
 * Public methods are synchronized, and connections are closed only when isManagingConnections() is
 * true.
 */
package uk.ac.dorlaza.jcon.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.sql.DataSource;

import org.apache.log4j.Category;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.job.StatusDefaultImpl;

public class StatusSQLDAO extends SQLDAOBaseImpl implements StatusDAO {
  static Category cat;
  static ResourceBundle sqlStatements;
  /**
   * Cache from Integer status ID to Status, created with an initial capacity of 10; it grows if
   * more IDs are read.
   */
  private HashMap canonical;
  
  static {
    cat = Category.getInstance(StatusSQLDAO.class.getName());
    sqlStatements = ResourceBundle.getBundle(StatusSQLDAO.class.getName());
  }

  public StatusSQLDAO() {
    super();
    this.canonical = new HashMap(10);
  }

  public StatusSQLDAO(DataSource datasource) {
    super(datasource);
    this.canonical = new HashMap(10); // Initial capacity for 10 Status objects
  }

/*******************************************************************************
 * Interface methods
 ******************************************************************************/
  public synchronized Collection readAllStatus() throws SQLException {
    String sql = sqlStatements.getString("readAllStatus");
    Connection c = getManagedConnection();
    Statement s = null;
    ResultSet r = null;
    List status = new ArrayList();
    try {
      cat.debug("Preparing SQL: " + sql);
      s = c.createStatement();
      cat.debug("Executing SQL: " + s);
      r = s.executeQuery(sql);
      while (r.next()) status.add(this.populateStatus(r));
    } finally {
      cSupport.close(r);
      cSupport.close(s);
      if (isManagingConnections()) cSupport.close(c);
    }
    return status;
  }

  public synchronized Status readStatusById(int statusId) throws SQLException, JobControlException {
    Integer canonKey = new Integer(statusId);
    Status status = null;
    // A second call for the same ID returns the very object cached by the first call, with no
    // query.
    if (this.canonical.containsKey(canonKey)) {
      cat.debug("Fetching canonical Status ["+canonKey+"] from cache");
      return (Status) this.canonical.get(canonKey);
    }

    String sql = sqlStatements.getString("readStatusById");
    Connection c = getManagedConnection();
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      ps.setInt(1, statusId);
      cat.debug("Executing SQL: " + ps);
      r = ps.executeQuery();
      if (r.next()) {
        status = this.populateStatus(r);
        this.canonical.put(canonKey, status);
      } else {
        // An unknown ID throws and caches nothing.
        throw new JobControlException("Requested a non-existent Status"
          + " with ID \'"+statusId+"\'");
      }
    } finally {
      cSupport.close(r);
      cSupport.close(ps);
      if (isManagingConnections()) cSupport.close(c);
    }
    return status;
  }

/*******************************************************************************
 * Private methods
 ******************************************************************************/
  private Status populateStatus(ResultSet r) throws SQLException {
    Status status = new StatusDefaultImpl(r.getString("description"));
    // The ID is set after construction because the constructor takes only the description.
    this.setObjectIntField(status, "id", r.getInt("status_id"));
    return status;
  }

}
