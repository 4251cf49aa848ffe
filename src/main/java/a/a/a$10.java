package a.a;

final class a$10 implements Runnable {
    @Override
    public void run() {
        LicenseGuard.pumpDialogs();
    }
}
