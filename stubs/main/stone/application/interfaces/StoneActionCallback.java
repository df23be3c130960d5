// Stand-in for the Stone SDK's transaction callback, which also reports the terminal's actions.
// Java, so that callers may override onStatusChanged with a nullable or a non-null Action.
package stone.application.interfaces;

import stone.application.enums.Action;

public abstract class StoneActionCallback implements StoneCallbackInterface {
    public abstract void onStatusChanged(Action action);
}
