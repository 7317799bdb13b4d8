/*
 * Stand-in for the host platform's attachment panel.
 */
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AttachmentPanel extends Container {
}
