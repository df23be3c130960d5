package br.com.calnolio.selvetix.hal.api.bc;

/**
 * What the pinpad asks of the screen: notifications, the PIN entry and menus.
 */
public interface PinpadCallbacks {
    void onEvent(int type, String message);

    void onShowPinEntry(String message, long amount, int digits);

    void onShowMenu(int eventId, String title, MenuItem[] items, MenuResult result);

    class MenuItem {
        private final String mLabel;
        private final String mValue;

        public MenuItem(String label, String value) {
            mLabel = label;
            mValue = value;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getValue() {
            return mValue;
        }
    }

    interface MenuResult {
        /** code 0 with the index of the chosen item; any other code cancels. */
        void setResult(int code, int selected);
    }
}
