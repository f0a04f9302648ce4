/*
 * Checks how CFAxisServletListener builds service endpoints. Until setPort is called,
 * getEPRsForService throws AxisFault. After that it gives a single endpoint built from the
 * transport's scheme, the host, the port and a .cfc path made from the service name.
 */
package coldfusion.xml.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.junit.Test;

public class CFAxisServletListenerTest {

    @Test
    public void endpointsAreTheComponentsPathUnderTheTransportsSchemeOnceThePortIsKnown() throws Exception {
        CFAxisServletListener listener = new CFAxisServletListener();
        listener.init(new ConfigurationContext(new AxisConfiguration()), new TransportInDescription("http"));
        try {
            listener.getEPRsForService("app.svc.app.svc", "127.0.0.1");
            fail();
        } catch (AxisFault e) {
        }
        listener.setPort(8500);
        EndpointReference[] eprs = listener.getEPRsForService("app.svc.app.svc", "127.0.0.1");
        assertEquals(1, eprs.length);
        assertEquals("http://127.0.0.1:8500/app/svc.cfc", eprs[0].getAddress());

        listener = new CFAxisServletListener();
        // A new listener given an https transport shows that the scheme comes from the
        // TransportInDescription passed to init.
        listener.init(new ConfigurationContext(new AxisConfiguration()), new TransportInDescription("https"));
        listener.setPort(8443);
        eprs = listener.getEPRsForService("app.svc.app.svc", "127.0.0.1");
        assertEquals("https://127.0.0.1:8443/app/svc.cfc", eprs[0].getAddress());
    }
}
