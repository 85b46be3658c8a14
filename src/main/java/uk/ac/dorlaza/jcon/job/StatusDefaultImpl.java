package uk.ac.dorlaza.jcon.job;

/** Status implementation; the id is set by the DAOs. */
public class StatusDefaultImpl implements Status {

   private int id;

   protected String description;

   public StatusDefaultImpl (
      String description
   ) {
      this.description = description;
   }

   public int getId () {
      return id;
   }

   public String getDescription () {
      return description;
   }

   public String toString () {
      return description;
   }

}
