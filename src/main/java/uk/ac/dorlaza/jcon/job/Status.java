package uk.ac.dorlaza.jcon.job;

/** Status interface: the state of a Job, such as ready or completed. */
public interface Status {

   /** Status ids of a Job that is ready to run, started, completed or failed. */
   static final int READY = 1;
   static final int STARTED = 3;
   static final int COMPLETED = 4;
   static final int FAILED = 5;

   /** Get the database assigned id for this Status. */
   public int getId();

   public String getDescription();

}
