package uk.ac.dorlaza.jcon.job;

import java.sql.Timestamp;

/** Task interface: the Jobs that an Owner submits together. */
public interface Task {

   public int getId();

   public String getName();

   public void setName( String name );

   public String getDescription();

   public void setDescription( String description );

   public Owner getOwner();

   public void setOwner( Owner owner );

   /** The Status of the first Job as read from the database. */
   public Status getStatus();

   public Job[] getJobs();

   public void setJobs( Job[] jobs );

   public int getPriority();

   public void setPriority( int priority );

   public Timestamp getSubmissionTime();

   public void setSubmissionTime( Timestamp submissionTime );

}
