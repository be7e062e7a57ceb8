package pl.Bo5.library;

/**
 * Implementations receive IsStop on every change.
 */
public interface StoperListener {
	      
    /**
    * Called when something has changed..
    *
    * @param IsStop
    */
    public void onChange(boolean IsStop);
}
