/*
 * Anything identified by a guid string; InternalUser implements it.
 */
package im.getsocial.sdk.core.resources.entities;

public interface CoreEntity {

    String getGuid();
}
