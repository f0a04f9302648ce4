package coldfusion.xml.rpc;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.http.AxisServletListener;

public class CFAxisServletListener extends AxisServletListener{
	private String scheme;
	
	@Override
	public void init(ConfigurationContext configurationContext, TransportInDescription transportInDescription) throws AxisFault {
		super.init(configurationContext, transportInDescription);
		
		// The transport name is kept for the error message and the endpoint's scheme below.
		scheme = transportInDescription.getName();
	}
	
	@Override
	public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
        if (getPort() == -1){
            throw new AxisFault("Port number for transport " + scheme + " has not yet been detected");
        }		
		
		// If the service name repeats its leading dotted segments, keep only the first half.
		String[] split = serviceName.split("\\.");
		// For example, "a.b.a.b" splits into 4 parts, so the first half is "a.b". The rest, "a.b",
		// contains that, so the name becomes "a.b". The test is a plain substring match.
		if (split.length != 1) {
			String tempServiceName = "";
			for (int i=0; i < split.length/2; i++) {
				tempServiceName += split[i];
				tempServiceName += ".";
			}

			tempServiceName = tempServiceName.substring(0,tempServiceName.length()-1);
			
			if (serviceName.substring(tempServiceName.length()+1).contains(tempServiceName))
				serviceName = tempServiceName;
		}
		serviceName = WebServiceUtil.getCFCPathForEndpoint(serviceName);
		
		// The endpoint is built with the transport's scheme.
		String endpointReference = scheme + "://" + ip + ":" + getPort() + "/" + serviceName;

		EndpointReference endpoint = new EndpointReference(endpointReference);
		
		return (new EndpointReference[]{endpoint});
	}
}
