/*
 * Package-private contract for objects that can report whether they are currently active.
 */
package telvezo.usb;

interface Activable {
    boolean isActive();
}
