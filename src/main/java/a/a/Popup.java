/*
 * Immutable: every field is final and set only by the constructor, so a queued popup cannot change
 * while it waits its turn.
 */
package a.a;

/** One queued popup; ord orders the queue (update, notice, info). */
final class Popup {
    final String kind;
    final String title;
    final String msg;
    final String url;
    final boolean force;
    final int ord;

    Popup(String kind, String title, String msg, String url, boolean force, int ord) {
        this.kind = kind;
        this.title = title;
        this.msg = msg;
        this.url = url;
        this.force = force;
        this.ord = ord;
    }
}
