// Stand-in for the Stone SDK's provider callback.
package stone.application.interfaces;

public interface StoneCallbackInterface {
    void onSuccess();

    void onError();
}
