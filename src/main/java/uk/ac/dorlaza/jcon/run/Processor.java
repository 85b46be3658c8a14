package uk.ac.dorlaza.jcon.run;

import uk.ac.dorlaza.jcon.job.Job;

/** Runs one Job to its end. */
public interface Processor
{
    /** @return the Job's exit value */
    public int execute( Job job ) throws Exception;
}
