/*
 * Treats a missing JSON member and an explicit JSON null alike.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.JsonElement;

public class GsonHelper {

    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }
}
