package coldfusion.flash.messaging;

import flex.management.BaseControl;
import flex.management.runtime.data.adapters.JavaAdapterControlMBean;
import flex.management.runtime.messaging.services.ServiceAdapterControl;

/**
 * This is the management control for a ColdFusionAdapter managed bean. It extends a regular
 * <code>ServiceAdapterControl</code> and exposes the <code>JavaAdapterControlMBean</code> interface.
 *
 * @see coldfusion.flash.messaging.ColdFusionAdapter
 */
public class ColdFusionAdapterControl extends ServiceAdapterControl implements JavaAdapterControlMBean {
    /**
     * Fixed type name reported by getType; it is the same for every control instance, whatever its
     * id.
     */
    private static final String TYPE = "ColdFusionAdapter";

    /**
     * Hands everything to ServiceAdapterControl; this class adds no state of its own beyond the
     * constant type name.
     */
    public ColdFusionAdapterControl(String id, ColdFusionAdapter serviceAdapter, BaseControl parent) {
        super(id, serviceAdapter, parent);
    }

    public String getType() {
        return TYPE;
    }
}
