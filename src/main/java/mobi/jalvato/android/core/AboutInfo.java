/*
 * Holds the about text and share fields read from the app definition JSON; every absent key is
 * read as an empty string.
 */
package mobi.jalvato.android.core;

import org.json.JSONObject;

public class AboutInfo {
    final String title;
    final String text;
    final String textHtml;
    final String qrcodeUrl;
    final String emailSubject;
    final String emailBody;

    private AboutInfo(JSONObject root) {
        title = root.optString("title");
        text = root.optString("text");
        textHtml = root.optString("textHtml");
        // A missing share object is treated as empty, so all three share fields become empty and
        // canShare returns false.
        JSONObject share = root.optJSONObject("share");
        if (share == null) {
            share = new JSONObject();
        }
        qrcodeUrl = share.optString("qrcode_url");
        emailSubject = share.optString("email_subject");
        // The quoted query marker is removed wherever it appears in the email body.
        emailBody = share.optString("email_body").replace("?feature=email_android", "");
    }

    static AboutInfo fromJson(JSONObject root) {
        JSONObject jsonAbout = root.optJSONObject("about");
        // Returns null when the root has no about object.
        return jsonAbout == null ? null : new AboutInfo(jsonAbout);
    }

    public boolean hasText() {
        return text.length() > 0 || textHtml.length() > 0;
    }

    public boolean canShare() {
        return emailSubject.length() > 0;
    }
}
