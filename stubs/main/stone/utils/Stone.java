// Stand-in for the Stone SDK's global state: the app name and the users StoneStart.init made.
package stone.utils;

import java.util.ArrayList;
import java.util.List;

import stone.user.UserModel;

public final class Stone {
    private static String appName;
    private static final List<UserModel> users = new ArrayList<>();

    private Stone() {
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static UserModel getUserModel(int index) {
        return users.get(index);
    }

    public static void setUserModels(List<UserModel> models) {
        users.clear();
        users.addAll(models);
    }
}
