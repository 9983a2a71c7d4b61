/*
 * Names where an action came from; ChatRoomList is its only value.
 */
package im.getsocial.sdk.core.plugins.utils;

public class PluginUtils {

    public enum Source {
        ChatRoomList
    }
}
