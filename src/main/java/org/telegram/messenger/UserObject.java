package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/** Names and links of a user. */
public class UserObject {

    public static String getUserName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String name = joinName(user.first_name, user.last_name);
        if (name.isEmpty() && !TextUtils.isEmpty(user.phone)) {
            return "+" + user.phone;
        }
        return name;
    }

    public static String getFirstName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String name = !TextUtils.isEmpty(user.first_name) ? user.first_name : user.last_name;
        return name != null ? name : "";
    }

    /** The first word of the first name. */
    public static String getForcedFirstName(TLRPC.User user) {
        String name = getFirstName(user).trim();
        int space = name.indexOf(' ');
        return space > 0 ? name.substring(0, space) : name;
    }

    /** The user's name colour: none is chosen here, so the one its id gives (of the seven built-in). */
    public static int getColorId(TLRPC.User user) {
        return user == null ? 0 : (int) (Math.abs(user.id) % 7);
    }

    public static String getPublicUsername(TLRPC.User user) {
        return user == null ? null : user.username;
    }

    /** A bot whose chat is sorted into topics that the user may create and edit. */
    public static boolean isBotForumWithEditableTopics(TLRPC.User user) {
        return user != null && user.bot && user.bot_forum_view && user.bot_forum_can_manage_topics;
    }

    private static String joinName(String first, String last) {
        first = first == null ? "" : first.trim();
        last = last == null ? "" : last.trim();
        return first.isEmpty() ? last : last.isEmpty() ? first : first + " " + last;
    }

    /** The service notifications account (777000) and the other system ids. */
    public static boolean isService(long userId) {
        return userId == 333000 || userId == 777000 || userId == 42777;
    }
}
