/*
 * Requests a list of users for a guid, chosen by list type, and turns the data array of the reply
 * into InternalUser objects, in reply order.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gets the users of a list (such as those the user with guid follows).
 */
public class GetCoreEntityList extends OperationBase {

    public enum EntityListType {
        FOLLOWING
    }

    public String guid;
    public EntityListType listType;
    public List<InternalUser> entities;

    @Override
    protected void execute() {
        JsonObject arguments = new JsonObject();
        arguments.addProperty("_guid", guid);
        callRPC("/users/" + listType.name().toLowerCase(Locale.US), arguments);
    }

    @Override
    protected void onResult(JsonObject data) {
        // Each reply builds a new list that replaces any earlier result.
        entities = new ArrayList<>();
        for (JsonElement user : data.getAsJsonArray("data")) {
            entities.add(InternalUser.fromJson(user.getAsJsonObject()));
        }
    }
}
