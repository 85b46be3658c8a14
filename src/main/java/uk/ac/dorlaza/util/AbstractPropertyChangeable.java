/*
 * Holds one PropertyChangeSupport whose event source is this object. Listeners added here receive
 * whatever events subclasses fire through getPropertyChangeSupport.
 */
package uk.ac.dorlaza.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/** Keeps the listeners of a PropertyChangeable; subclasses fire the events. */
public abstract class AbstractPropertyChangeable implements PropertyChangeable, Serializable
{
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );

    public void addPropertyChangeListener( PropertyChangeListener listener )
    {
        propertyChangeSupport.addPropertyChangeListener( listener );
    }

    public void removePropertyChangeListener( PropertyChangeListener listener )
    {
        propertyChangeSupport.removePropertyChangeListener( listener );
    }

    protected boolean hasListeners()
    {
        // Lets a subclass skip building an event when nobody is registered.
        return propertyChangeSupport.getPropertyChangeListeners().length > 0;
    }

    protected PropertyChangeSupport getPropertyChangeSupport()
    {
        return propertyChangeSupport;
    }
}
