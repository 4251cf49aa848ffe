/*
 * Lifts the boot hold first and then pumps, so the pump runs with the hold already gone.
 */
package a.a;

/** Ends the boot window: the popups held back show. */
final class EndBootWindowTask implements Runnable {
    @Override
    public void run() {
        LicenseGuard.clearBootHold();
        LicenseGuard.pumpDialogs();
    }
}
