/*
 * Stand-in for the host platform's flex panel metadata.
 */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<Container> {

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setWrap(boolean wrap) {
        props.put("wrap", wrap);
    }

    @Override
    protected Container newControl() {
        return new Container();
    }
}
