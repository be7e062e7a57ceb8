/*
 * Holds a list of change listeners and, when a subclass calls notifyObservers, calls each one in
 * order with the target. Every access locks the list. A listener must not add or remove listeners
 * from inside onChange, or the loop fails with ConcurrentModificationException. A listener added
 * twice is called twice.
 */
package pl.Bo5.model;

import java.util.ArrayList;
import java.util.List;

public class SimpleObservable {

  private final List<OnChangeListener> listeners = new ArrayList<OnChangeListener>();

  public void addListener(OnChangeListener listener) {
    synchronized(listeners) {
      listeners.add(listener);
    }
  }

  public void removeListener(OnChangeListener listener) {
    synchronized(listeners) {
      listeners.remove(listener);
    }
  }

  protected void notifyObservers(Object target) {
    synchronized(listeners) {
      for(OnChangeListener listener : listeners) {
        listener.onChange(target);
      }
    }
  }

  public interface OnChangeListener {
    void onChange(Object target);
  }

}
