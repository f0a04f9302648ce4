package coldfusion.rds;

import javax.servlet.http.HttpServletRequest;

/**
 * An RDS request over HTTP in plain form: the user name and password are the request parameters
 * "username" and "password".
 */
public class RdsRequestImpl implements RdsRequest {

    private String userName;
    private String password;

    public void init(HttpServletRequest req) {
        userName = req.getParameter("username");
        password = req.getParameter("password");
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void reset() {
        userName = null;
        password = null;
    }
}
