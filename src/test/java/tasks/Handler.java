package tasks;

import coldfusion.runtime.CFComponent;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/tasks/Handler.cfc: a scheduled task's
 * event handler whose ontaskstart records the task and vetoes its run.
 */
@CFComponent.Attributes({ "IMPLEMENTS", "cfide.scheduler.ITaskEventHandler" })
public class Handler extends CFComponent {

    public static final List<Object> started = Collections.synchronizedList(new ArrayList<Object>());

    public final UDFMethod ontaskstart = new UDFMethod("ontaskstart", "RETURNTYPE", "boolean") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            started.add(((Map) arguments.get("1")).get("task"));
            return Boolean.FALSE;
        }
    };
}
