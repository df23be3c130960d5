// Stand-in for the Stone SDK's merchant user: the terminal's one merchant, made by StoneStart.init.
package stone.user;

public class UserModel {
}
