package a.a;

/** Ends the boot window: the popups held back show. */
final class a$13 implements Runnable {
    @Override
    public void run() {
        LicenseGuard.clearBootHold();
        LicenseGuard.pumpDialogs();
    }
}
