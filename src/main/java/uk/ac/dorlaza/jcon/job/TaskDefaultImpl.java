/*
 * Holds a named, owned task with a priority, an optional submission time and an ordered array of
 * Jobs, and checks values in both constructors and in the setters. Both constructors reject a null
 * name, description or owner and cap them at 32 and 255 characters; the second also demands at
 * least one job. No status is kept here: getStatus reads the first job's current status from the
 * database through a JNDI data source on every call. Priority starts at 4, and setPriority accepts
 * only 1 to 10.
 */
package uk.ac.dorlaza.jcon.job;

import java.sql.Timestamp;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import uk.ac.dorlaza.jcon.dao.JobSQLDAO;

public class TaskDefaultImpl implements Task {

   private int id;

   protected String name;

   protected String description;

   protected Owner owner;

   protected Job[] jobs;

   protected int priority;

   protected Timestamp submissionTime;

   /**
    * This constructor leaves jobs null, so getStatus returns null until setJobs supplies an array,
    * because the failing jobs[0] access is caught there.
    */
   public TaskDefaultImpl (
      String name,
      String description,
      Owner owner
   ) {
      if ( name == null ) {
         throw new IllegalArgumentException( "Failed to set name as it was null" );
      } else if ( description == null ) {
         throw new IllegalArgumentException( "Failed to set description as it was null" );
      } else if ( owner == null ) {
         throw new IllegalArgumentException( "Failed to set Owner as it was null" );
      } else {
         // The length checks come after the null checks because checkFieldLength calls length()
         // without testing for null.
         checkFieldLength( name,        32 );
         checkFieldLength( description, 255 );

         this.name         = name;
         this.description  = description;
         this.owner        = owner;
         // The default of 4 lies inside the 1 to 10 range that setPriority enforces.
         this.priority     = 4;
      }
   }

   public TaskDefaultImpl (
      String name,
      String description,
      Owner  owner,
      Job[]  jobs
   ) {
      if ( name == null ) {
         throw new IllegalArgumentException( "Failed to set name as it was null" );
      } else if ( description == null ) {
         throw new IllegalArgumentException( "Failed to set description as it was null" );
      } else if ( owner == null ) {
         throw new IllegalArgumentException( "Failed to set Owner as it was null" );
      } else if ( jobs == null || jobs.length == 0 ) {
         throw new IllegalArgumentException( "Jobs array must contain at least one Job" );
      } else {
         checkFieldLength( name,        32 );
         checkFieldLength( description, 255 );

         this.name         = name;
         this.description  = description;
         this.owner        = owner;
         this.jobs         = jobs;
         this.priority     = 4;
      }
   }

   public int getId () {
      return id;
   }

   public String getName () {
      return name;
   }

   public void setName (
      String name
   ) {
      if ( name == null ) {
         throw new IllegalArgumentException( "Failed to set name as it was null" );
      } else {
         checkFieldLength( name, 32 );
         this.name = name;
      }
   }

   public String getDescription () {
      return description;
   }

   public void setDescription (
      String description
   ) {
      if ( description == null ) {
         throw new IllegalArgumentException( "Failed to set description as it was null" );
      } else {
         checkFieldLength( description, 255 );
         this.description = description;
      }
   }

   public Owner getOwner () {
      return owner;
   }

   public void setOwner (
      Owner owner
   ) {
      if ( owner == null ) {
         throw new IllegalArgumentException( "Failed to set Owner as it was null" );
      } else {
         this.owner = owner;
      }
   }

   /** The Status of the first Job as read from the database, or null if it can not be read. */
   public Status getStatus () {
      // Each call builds a new InitialContext and DAO and reads the job by its id, so the result
      // reflects the stored row rather than the in-memory Job. Any failure, such as a failed
      // lookup, a null jobs array or a DAO error, is swallowed and gives null.
      try {
         Context               context      = new InitialContext();
         DataSource            datasource   = (DataSource) context.lookup( "jdbc/JobControl" );
         JobSQLDAO             jobSQLDAO    = new JobSQLDAO( datasource );

         return jobSQLDAO.readJobById( jobs[0].getId() ).getStatus();
      } catch ( Exception e ) {
         // Status could not be read
      }

      return null;
   }

   public Job[] getJobs () {
      return jobs;
   }

   public void setJobs (
      Job[] jobs
   ) {
      // This is the same rule as the four-argument constructor, so once jobs are set, jobs[0]
      // exists for getStatus.
      if ( jobs == null || jobs.length == 0 ) {
         throw new IllegalArgumentException( "Jobs array must contain at least one Job" );
      } else {
         this.jobs = jobs;
      }
   }

   public int getPriority () {
      return priority;
   }

   public void setPriority (
      int priority
   ) throws IllegalArgumentException {
      // Both ends are inclusive: 0 and 11 throw, while 1 and 10 are stored.
      if ( priority >= 1 && priority <= 10 ) {
         this.priority = priority;
      } else {
         throw new IllegalArgumentException(
            "Invalid priority '" + priority +
            "' passed to method. " +
            "Valid range is " + 1 + " >= " +
            "priority <= " + 10
         );
      }
   }

   public Timestamp getSubmissionTime () {
      return submissionTime;
   }

   public void setSubmissionTime (
      Timestamp submissionTime
   ) {
      this.submissionTime = submissionTime;
   }

   public String toString () {
      StringBuffer sb = new StringBuffer( "Task [" );
      sb.append( id );
      sb.append( "]" );
      sb.append( " '" );
      sb.append( name );
      sb.append( "'\n" );
      sb.append( owner );
      // A null submissionTime is printed as a task that has not been submitted.
      if ( submissionTime == null ) {
         sb.append( "\nNot submitted" );
      } else {
         sb.append( "\nSubmitted: " );
         sb.append( submissionTime );
      }

      // The guard covers tasks built with the three-argument constructor, whose jobs array is
      // still null.
      if ( jobs != null ) {
         for ( int i = 0; i < jobs.length; i++ ) {
            sb.append( "\n" + jobs[i] );
         }
      }

      return sb.substring(0);
   }

   /** Check the length of a field against a maximum value. */
   protected void checkFieldLength (
      String field,
      int    maxLength
   ) {
      // The field must not be null here, since there is no null test; every caller in this class
      // rejects null before calling.
      if ( field.length() > maxLength ) {
         throw new IllegalArgumentException(
            "Field " + field +
            " is longer than the permitted maximum of " +
            maxLength + " characters"
         );
      }
   }

}
