/*
 * Maps presence states to integer codes and back.
 */
package im.getsocial.sdk.core.resources;

public enum PresenceType {
    OFFLINE(0), ONLINE(1), UNKNOWN(-1);

    private final int intValue;

    PresenceType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PresenceType fromInt(int intValue) {
        // Linear scan of values(); any code not listed, such as 5, yields UNKNOWN, as -1 does.
        for (PresenceType presenceType : values()) {
            if (presenceType.intValue == intValue) {
                return presenceType;
            }
        }
        return UNKNOWN;
    }
}
