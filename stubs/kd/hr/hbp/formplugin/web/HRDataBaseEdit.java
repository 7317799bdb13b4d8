/*
 * Stand-in for the HR platform's form plug-in base HRDataBaseEdit.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
