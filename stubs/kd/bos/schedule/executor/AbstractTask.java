/*
 * Stand-in for the host platform's scheduled task base: the scheduler calls execute with the
 * request context of the run and the task's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException;
}
