/*
 * Process-wide store for the signed-in session, made lazily by a synchronized getInstance. It
 * keeps one Entity per type in a map, so a second put with the same type replaces the first;
 * GetSocial.init stores the user under USER.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.HashMap;
import java.util.Map;

public class Session {
    private static Session singleton;

    private final Map<Entity.Type, Entity> entities = new HashMap<>();

    public static synchronized Session getInstance() {
        if (singleton == null) {
            singleton = new Session();
        }
        return singleton;
    }

    public Entity get(Entity.Type type) {
        // Null when nothing of that type was put.
        return entities.get(type);
    }

    public void put(Entity entity) {
        entities.put(entity.type, entity);
    }

    public boolean isUserInSession() {
        return entities.containsKey(Entity.Type.USER);
    }

    public static class Entity {

        public enum Type {
            USER
        }

        /**
         * Key under which put files this entity.
         */
        private final Type type;
        private final InternalUser resource;

        public Entity(Type type, InternalUser resource) {
            this.type = type;
            this.resource = resource;
        }

        public String getGuid() {
            return resource.getGuid();
        }

        public InternalUser getResource() {
            return resource;
        }
    }
}
