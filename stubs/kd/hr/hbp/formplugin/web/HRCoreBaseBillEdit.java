/*
 * Stand-in for the HR platform's form plug-in base HRCoreBaseBillEdit.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRCoreBaseBillEdit extends AbstractFormPlugin {
}
