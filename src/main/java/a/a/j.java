/*
 * Missing title or content keys become empty strings, so a parsed notice's getters never return
 * null.
 */
package a.a;

import org.json.JSONObject;

/** A server notice. */
public class j {
    private String title = "";
    private String content = "";

    public static j fromJson(JSONObject json) {
        j notice = new j();
        notice.title = json.optString("title", "");
        notice.content = json.optString("content", "");
        return notice;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
