package com.zenridex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import java.util.List;

public class Util {
    private Util() {
    }

    /** Get a string resource that contains HTML and interpolate */
    public static Spanned getFormattedHtmlResourceString(Context context, int resId,
            Object... formatArgs) {
        // The resource is turned into HTML first so its markup survives the String.format call,
        // then parsed back into styled text.
        Spanned spanned = (Spanned) context.getText(resId);
        String htmlFormatString = Html.toHtml(spanned);
        // Arguments go into the HTML as they are, so '<' or '&' in them is read as markup;
        // stringToHtmlString escapes them.
        return Html.fromHtml(String.format(htmlFormatString, formatArgs));
    }

    /**
     * Query the Android OS to find out if a specific application is installed
     * on the handset.
     * 
     * @param context
     *            Context used to get the application PackageManager
     * @param action
     *            An Intent action, such as Intent.ACTION_VIEW
     * @param uri
     *            URI to provide to the Intent
     * @return true if the specified application is installed and responds to
     *         this action and URI
     */
    public static boolean isIntentAvailable(Context context, String action, String uri) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action, Uri.parse(uri));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches as a default-category handler.
        return list.size() > 0;
    }

    /**
     * A null group offers removal from all of the buddy's groups; otherwise only from that group.
     */
    public static void showRemoveBuddyPrompt(Context context, Buddy buddy, String group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.Remove_confirmation_title,
                null == buddy.alias ? buddy.name : buddy.alias));
        // The buddy's own icon takes priority over the resource from getIconId.
        if (null != buddy.icon) {
            builder.setIcon(buddy.icon);
        } else {
            builder.setIcon(buddy.getIconId());
        }
        if (null != group) {
            builder.setMessage(context.getString(R.string.remove_confirmation_prompt_with_group,
                    null == buddy.alias ? buddy.name : buddy.alias, group));
        } else {
            builder.setMessage(context.getString(R.string.remove_confirmation_prompt,
                    null == buddy.alias ? buddy.name : buddy.alias));
        }
        builder.setPositiveButton(R.string.Remove, new RemoveBuddyOnClickListener(buddy, group));
        // With no listener, Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    /**
     * Converts a string to the HTML equivalent. Specifically, escaping html
     * special characters as necessary.
     * 
     * @param source
     *            source string.
     * @return string with html special characters escaped
     */
    public static String stringToHtmlString(String source) {
        // The capacity is only a starting size, since escapes make the output longer; a null
        // source throws NullPointerException.
        StringBuffer result = new StringBuffer(source.length());

        int len = source.length();

        for (int i = 0; i < len; i++) {
            char c = source.charAt(i);

            // Characters are escaped one at a time, so existing entities get escaped again
            // ("&amp;" becomes "&amp;amp;"), and single quotes pass through. Example: "a<b\n"
            // becomes "a&lt;b<br/>".
            if (c == '"') {
                result.append("&quot;");
            } else if (c == '&') {
                result.append("&amp;");
            } else if (c == '<') {
                result.append("&lt;");
            } else if (c == '>') {
                result.append("&gt;");
            } else if (c == '\n') {
                result.append("<br/>");
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }
}
