package uk.ac.dorlaza.jcon.run;

/** Makes the Processors that run Jobs. */
public interface ProcessorFactory
{
    public Processor createProcessor();
}
