/*
 * Stand-in for the host platform's tab page metadata.
 */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp<Container> {

    @Override
    protected Container newControl() {
        return new Container();
    }
}
