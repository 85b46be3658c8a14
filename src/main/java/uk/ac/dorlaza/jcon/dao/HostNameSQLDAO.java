/*
 * Maps host names to integer IDs stored in a database, with SQL text looked up by key in a
 * resource bundle named after this class. A per-instance map from ID to name acts as a cache:
 * lookups by ID or by name fill it, deletes evict the entry after commit, and creation leaves it
 * untouched, so a new name is cached only when it is first read. Every public method is
 * synchronized, so cache access and the read-then-delete in deleteHostName run one call at a time
 * per instance. Writes commit or roll back the connection themselves, and a connection is closed
 * only when isManagingConnections() is true.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.sql.DataSource;

import org.apache.log4j.Category;

import uk.ac.dorlaza.jcon.JobControlException;

public class HostNameSQLDAO extends SQLDAOBaseImpl implements HostNameDAO {

  /**
   * The logger and the SQL bundle are static, so all instances share them, and they are loaded
   * once when the class initialises.
   */
  static Category cat;
  static ResourceBundle sqlStatements;
  /**
   * Cache from Integer host ID to host name; unlike the static fields, each DAO instance has its
   * own.
   */
  private HashMap canonical;
  /**
   * Zero-length array passed to toArray only to fix the element type: a non-empty list gets a new
   * String[] of exact size, while an empty list returns this same shared array.
   */
  private String[] stringProto = new String[0];
  
  static {
    cat = Category.getInstance(HostNameSQLDAO.class.getName());
    // getString on this bundle throws MissingResourceException if a key such as "createHostName"
    // is absent, so every key used below must exist in the properties for this class name.
    sqlStatements = ResourceBundle.getBundle(HostNameSQLDAO.class.getName());
  }

  public HostNameSQLDAO() {
    super();
    this.canonical = new HashMap(50);
  }

  public HostNameSQLDAO(DataSource datasource) {
    super(datasource);
    this.canonical = new HashMap(50);  // Set initial capacity for 50 host names
  }

/*******************************************************************************
 * Interface methods
 ******************************************************************************/
  public synchronized void createHostName(String name) throws Exception {
    String sql = sqlStatements.getString("createHostName");
    Connection c = getManagedConnection();
    PreparedStatement ps = null;
    boolean rollback = false;
    try {
      // The ID comes from a separate query before the insert; if that query yields no row it
      // throws, the catch below sets rollback, and the exception propagates.
      int newId = this.createNewHostId();
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      ps.setInt(1, newId);
      ps.setString(2, name);
      cat.debug("Executing SQL: " + ps);
      ps.executeUpdate();
    } catch (Exception e) {
      cat.error("Caught an Exception; rolling back transaction", e);
      rollback = true;
      throw e;
    } finally {
      // The statement is closed before the transaction ends; the flag then chooses rollback after
      // any failure, or commit otherwise.
      cSupport.close(ps);
      if (rollback) cSupport.rollback(c);
      else cSupport.commit(c);
      if (isManagingConnections()) cSupport.close(c);
    }
  }

  public synchronized Collection readAllHostNames() throws SQLException {
    String sql = sqlStatements.getString("readAllHostNames");
    Connection c = getManagedConnection();
    Statement s = null;
    ResultSet r = null;
    List names = new ArrayList();
    try {
      cat.debug("Preparing SQL: " + sql);
      s = c.createStatement();
      cat.debug("Executing SQL: " + s);
      r = s.executeQuery(sql);
      while (r.next()) {
        names.add(r.getString("name"));
      }
    } finally {
      cSupport.close(r);
      cSupport.close(s);
      if (isManagingConnections()) cSupport.close(c);
    }
    return names;
  }

  public synchronized String readHostNameById(int hostId) throws SQLException, JobControlException {
    Integer canonKey = new Integer(hostId);
    String name = null;
    // A hit returns without touching the database; a miss queries by ID and caches the name, so a
    // second call for the same ID, say 7, is served from the map.
    if (this.canonical.containsKey(canonKey)) {
      cat.debug("Fetching canonical host name ["+canonKey+"] from cache");
      return (String) this.canonical.get(canonKey);
    }

    String sql = sqlStatements.getString("readHostNameById");
    Connection c = getManagedConnection();
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      ps.setInt(1, hostId);
      cat.debug("Executing SQL: " + ps);
      r = ps.executeQuery();
      if (r.next()) {
        name = r.getString("name");
        this.canonical.put(canonKey, name);
      } else {
        // A missing row is reported as JobControlException rather than a null result, and nothing
        // is cached.
        throw new JobControlException("Requested a non-existent host name with ID \'"+hostId+"\'");
      }
    } finally {
      cSupport.close(r);
      cSupport.close(ps);
      if (isManagingConnections()) cSupport.close(c);
    }
    return name;
  }

  public synchronized int readHostIdByName(String name) throws SQLException, JobControlException {
    int hostId = 0;
    // containsValue and the loop each scan the whole map, so this lookup is linear in the number
    // of cached names; when several IDs map to the same name, the loop keeps the last one it
    // visits.
    if (this.canonical.containsValue(name)) {
      Iterator ei = this.canonical.entrySet().iterator();
      while (ei.hasNext()) {
        Map.Entry e = (Map.Entry) ei.next();
        if (((String) e.getValue()).equals(name)) hostId = ((Integer) e.getKey()).intValue();
      }
    } else {
      String sql = sqlStatements.getString("readHostIdByName");
      Connection c = getManagedConnection();
      PreparedStatement ps = null;
      ResultSet r = null;
      try {
        cat.debug("Preparing SQL: " + sql);
        ps = c.prepareStatement(sql);
        ps.setString(1, name);
        cat.debug("Executing SQL: " + ps);
        r = ps.executeQuery();
        if (r.next()) {
          hostId = r.getInt("host_id");
          // Caches under the returned ID, so a later readHostNameById for that ID also avoids the
          // database.
          this.canonical.put(new Integer(hostId), name);
        } else {
          throw new JobControlException("Requested a non-existent host name \'"+name+"\'");
        }
      } finally {
        cSupport.close(r);
        cSupport.close(ps);
        if (isManagingConnections()) cSupport.close(c);
      }
    }
    return hostId;
  }

  public synchronized String[] readHostNamesByJobId(int jobId) throws SQLException {
    String sql = sqlStatements.getString("readHostNamesByJobId");
    Connection c = getManagedConnection();
    PreparedStatement ps = null;
    ResultSet r = null;
    List hosts = new ArrayList();
    try {
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      ps.setInt(1, jobId);
      cat.debug("Executing SQL: " + ps);
      r = ps.executeQuery();
      while (r.next()) {
        hosts.add(r.getString("name"));
      }
    } finally {
      cSupport.close(r);
      cSupport.close(ps);
      if (isManagingConnections()) cSupport.close(c);
    }
    // Names come back in the order the query returns them; no match yields an empty array, not
    // null.
    return (String[]) hosts.toArray(this.stringProto);
  }

  public synchronized void deleteHostName(String name) throws SQLException, JobControlException {
    String sql = sqlStatements.getString("deleteHostName");
    PreparedStatement ps = null;
    boolean rollback = false;
    // Resolving the ID first means an unknown name throws JobControlException before any
    // connection is taken, and a cached name needs no query.
    int hostId = this.readHostIdByName(name);
    Connection c = getManagedConnection();
    try {
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      ps.setInt(1, hostId);
      cat.debug("Executing SQL: " + ps);
      ps.executeUpdate();
    } catch (SQLException e) {
      cat.error("Caught an Exception; rolling back transaction", e);
      rollback = true;
      throw e;
    } finally {
      cSupport.close(ps);
      if (rollback) cSupport.rollback(c);
      else {
        cSupport.commit(c);
        // Eviction happens only after commit, so a failed delete leaves the cached name in place.
        this.canonical.remove(new Integer(hostId));
      }
      if (isManagingConnections()) cSupport.close(c);
    }
  }

/*******************************************************************************
 * Private methods
 ******************************************************************************/
  private int createNewHostId() throws Exception {
    // Uses getConnection() rather than getManagedConnection(), and reads the new ID from the
    // host_id column of the first row.
    String sql = sqlStatements.getString("createNewHostId");
    Connection c = getConnection();
    Statement s = null;
    ResultSet r = null;
    int id = 0;
    try {
      s = c.createStatement();
      cat.debug("Executing SQL: " + s);
      r = s.executeQuery(sql);
      if (r.next()) {
        id = r.getInt("host_id");
      } else {
        throw new Exception("Failed to retrieve a new host ID");
      }
    } finally {
      cSupport.close(r);
      cSupport.close(s);
    }
    return id;
  }

}
