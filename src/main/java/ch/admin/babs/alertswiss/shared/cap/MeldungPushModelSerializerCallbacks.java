/*
 * Abstract hooks that convert push models to and from strings: one serializer and three
 * deserializers, for regular, cancel and push-test payloads.
 */
package ch.admin.babs.alertswiss.shared.cap;

public abstract class MeldungPushModelSerializerCallbacks {

    public abstract String serialize(MeldungPushModel input);

    public abstract MeldungPushModel deserialize(String input);

    public abstract CancelPushModel deserializeCancel(String input);

    public abstract PushTestPushModel deserializePushTest(String input);

}
