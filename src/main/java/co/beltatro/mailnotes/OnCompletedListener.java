/*
 * Reports whether an asynchronous operation succeeded as one boolean flag.
 */
package co.beltatro.mailnotes;

public interface OnCompletedListener {
    void completed(boolean success);
}
