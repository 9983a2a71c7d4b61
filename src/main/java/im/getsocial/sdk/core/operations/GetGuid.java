package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Finds the guid of the user with the id of an identity provider; guid is null when there is none.
 */
public class GetGuid extends OperationBase {
    public String provider;
    public String id;
    public String guid;

    @Override
    protected void execute() {
        JsonObject arguments = new JsonObject();
        arguments.addProperty("_provider", provider);
        arguments.addProperty("_id", id);
        callRPC("/users/guid", arguments);
    }

    @Override
    protected void onResult(JsonObject data) {
        // A missing "guid" key and a JSON null both leave guid null.
        guid = GsonHelper.isNull(data.get("guid")) ? null : data.get("guid").getAsString();
    }
}
