/*
 * Stand-in for the host platform's vector icon control.
 */
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Vector extends Control {

    public void addTips(Tips tips) {
        state().put("tips", tips.getContent() == null ? null : tips.getContent().toString());
    }
}
