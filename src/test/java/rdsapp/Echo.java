package rdsapp;

import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.RdsServlet;
import coldfusion.security.AuthorizedUser;

/** A command servlet outside coldfusion.rds that replies with the user it runs for ("-" for none). */
public class Echo extends RdsServlet {
    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) {
        resp.addMetaData("OK " + (user == null ? "-" : user.username));
    }
}
