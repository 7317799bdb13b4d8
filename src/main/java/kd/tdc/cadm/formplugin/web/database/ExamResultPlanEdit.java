/*
 * Stops the platform from adding a new entry row automatically when rows are set by number, by
 * writing the BOS.setRowDataByNumberAutoAddRow page cache flag after data is bound.
 */
package kd.tdc.cadm.formplugin.web.database;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class ExamResultPlanEdit extends HRDataBaseEdit {


   @Override
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
   }
}
