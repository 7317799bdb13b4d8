/*
 * Stand-in for the HR platform's list plug-in base HRDataBaseList.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
