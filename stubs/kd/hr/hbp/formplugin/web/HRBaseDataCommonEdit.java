/*
 * Stand-in for the HR platform's form plug-in base HRBaseDataCommonEdit.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRBaseDataCommonEdit extends AbstractFormPlugin {
}
