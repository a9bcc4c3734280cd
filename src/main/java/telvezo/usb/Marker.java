/*
 * Empty package-private interface that declares no methods; implementing it adds only a type.
 */
package telvezo.usb;

interface Marker {
}
