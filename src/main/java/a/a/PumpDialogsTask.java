/*
 * Wraps LicenseGuard.pumpDialogs as a Runnable so the pump can be scheduled as a task.
 */
package a.a;

final class PumpDialogsTask implements Runnable {
    @Override
    public void run() {
        LicenseGuard.pumpDialogs();
    }
}
