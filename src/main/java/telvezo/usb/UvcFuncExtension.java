/*
 * Base type for vendor-specific UVC extensions; subclasses implement release.
 */
package telvezo.usb;

public abstract class UvcFuncExtension {

    protected UvcFuncExtension() {
    }

    protected abstract void release();
}
