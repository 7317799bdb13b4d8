/*
 * Stand-in for the HR platform's list plug-in base HRCoreBaseList.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRCoreBaseList extends AbstractListPlugin {
}
