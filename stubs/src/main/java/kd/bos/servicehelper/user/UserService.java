// Stand-in for the platform's kd.bos.servicehelper.user.UserService: the user service handed to filter builders.
package kd.bos.servicehelper.user;

public class UserService {
    public Long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }
}
