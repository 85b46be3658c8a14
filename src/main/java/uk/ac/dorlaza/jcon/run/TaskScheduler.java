package uk.ac.dorlaza.jcon.run;

/** Picks submitted Tasks and hands their due Jobs to a Coordinator. */
public interface TaskScheduler
{
    public void setSendMail( boolean sendMail );

    public void setPolicy( Policy policy );

    public void startScheduling();

    public void stopScheduling();
}
