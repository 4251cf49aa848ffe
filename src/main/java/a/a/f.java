/*
 * One callback per outcome, so an implementer handles success, refusal, device limit, notices,
 * updates, unbinding and network failure separately.
 */
package a.a;

import java.util.List;

/** What h reports to. */
public interface f {
    void onVerifySuccess(i result);

    void onVerifyFailed(int code, String message, i result);

    void onDeviceLimitExceeded(i result);

    void onNoticeReceived(List<j> notices);

    void onUpdateFound(k version);

    void onUnbindResult(boolean success, String message);

    void onNetworkError(String message);
}
