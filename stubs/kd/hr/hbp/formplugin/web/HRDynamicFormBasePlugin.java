/*
 * Stand-in for the HR platform's form plug-in base HRDynamicFormBasePlugin.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
