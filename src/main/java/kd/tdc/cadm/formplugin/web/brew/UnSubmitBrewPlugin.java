/*
 * Returns the value of the textedittitle field to the parent view when the btnok button is
 * clicked, then closes this form.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 非提交暂存动态表单插件
 */
public final class UnSubmitBrewPlugin extends HRDataBaseEdit {

   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      // Without this registration the click handler below is never called for btnok.
      this.addClickListeners("btnok");
   }

   @Override
   public void click(EventObject evt) {
      super.click(evt);
      // 获取点击按钮
      Button source = (Button) evt.getSource();
      if (source.getKey().equals("btnok")) {
         // The title is returned before the view closes.
         this.getView().returnDataToParent(this.getModel().getValue("textedittitle"));
         this.getView().close();
      }
   }
}
