/*
 * Asks /users/get for one user by guid and builds an InternalUser from the data object of the
 * reply, which must carry every field fromJson reads.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class GetUser extends OperationBase {
    public String guid;
    public InternalUser user;

    @Override
    protected void execute() {
        JsonObject arguments = new JsonObject();
        arguments.addProperty("_guid", guid);
        callRPC("/users/get", arguments);
    }

    @Override
    protected void onResult(JsonObject data) {
        user = InternalUser.fromJson(data.getAsJsonObject("data"));
    }
}
