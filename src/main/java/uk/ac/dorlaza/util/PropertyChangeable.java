package uk.ac.dorlaza.util;

import java.beans.PropertyChangeListener;

/** An object whose property changes can be listened to. */
public interface PropertyChangeable
{
    public void addPropertyChangeListener( PropertyChangeListener listener );

    public void removePropertyChangeListener( PropertyChangeListener listener );
}
