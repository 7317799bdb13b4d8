/*
 * Stand-in for the host platform's list view: the stand-in runtime opens every list as one.
 */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInView;

public class ListView extends StandInView {

    public ListView(FormShowParameter parameter, StandInView parent) {
        super(parameter, parent);
    }
}
