package a.a;

/** The callback type LicenseGuard instantiates. */
public interface d extends f {
}
