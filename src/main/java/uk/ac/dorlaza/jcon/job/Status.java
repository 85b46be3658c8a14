package uk.ac.dorlaza.jcon.job;

/** Status interface: the state of a Job, such as ready or completed. */
public interface Status {

   /** Get the database assigned id for this Status. */
   public int getId();

   public String getDescription();

}
