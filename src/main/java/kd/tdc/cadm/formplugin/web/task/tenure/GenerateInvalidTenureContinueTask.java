/*
 * Makes waiting appointment and dismissal bills take effect. All waiting nominate bills are loaded
 * and their employees checked together through TDCSCertCommonHelper. Bills whose appointdate has
 * arrived get a new tenure from directEffectiveTenure, and bills whose appointenddate has passed
 * collect tenures to invalidate from directInvalidTenure. Bill statuses and tenure changes are
 * then written in one transaction, after which appoint/remove relations are recorded and the
 * certificate results are always passed to handleFail.
 */
package kd.tdc.cadm.formplugin.web.task.tenure;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.CertHandleService;
import kd.tdc.cadm.bussiness.application.service.HrAppointRemoveRelService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.baseconfig.service.CadreParamHelper;
import kd.tdc.cadm.common.bo.AppointRemoveRelBo;
import kd.tdc.cadm.common.bo.AppointRemoveRelResultBo;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;

public class GenerateInvalidTenureContinueTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(GenerateInvalidTenureContinueTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {


        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        TenureApplicationService tenureApplicationService = new TenureApplicationService();


        // isOpenCadm gates only the appointment branch; dismissals are processed whether or not it
        // is set.
        boolean isOpenCadm = new CadreParamHelper().getOpenCadm();
        log.info("start to execute GenerateInvalidTenureContinueTask isOpenCadm：{}", isOpenCadm);


        // The loop reads appointdate, appointenddate, both effect statuses and employee from these
        // objects, and the same objects are later saved back with updateData.
        DynamicObject[] allWaitEffectBills = nominateApplicationService.getAllWaitEffectBills("id,dismisseffectstatus,appointeffectstatus,appointdate,appointenddate,appointtype,empposrel,employee,dposition,djob,aposition,ajob,dismisstenure,atenure,prepositivedate,planenddate,cadrecat");
        // Returning here comes before any certificate check, so handleFail is not reached on this
        // path.
        if (ArrayUtils.isEmpty(allWaitEffectBills)) {
            log.info("start to execute GenerateInvalidTenureContinueTask   fail by data is empty ");
            return;
        }


        /*根据资质校验存在限制的人员情况*/
        List<Long> empIds = Arrays.stream(allWaitEffectBills)
                .map(dynObj -> dynObj.getLong("employee.id"))
                .collect(Collectors.toList());
        // One batched check covers every bill's employee; the list keeps duplicates when an
        // employee has several bills.
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("1W6FQ9DP=KX3", "cadm_tenure", empIds);
        CertHandleService.handleForbidden(certRstMap);
        // Employees in nPermSet are held back only from appointment effect below; their dismissals
        // still go through.
        Set<Long> nPermSet = CertHandleService.getNoCertPersonSet(certRstMap);


        List<DynamicObject> appointList = Lists.newArrayList();
        List<DynamicObject> dismissList = Lists.newArrayList();
        // Holds exactly the bills whose directEffectiveTenure returned a tenure, in the same order
        // as validTenureList; only these feed the relation step after commit.
        List<DynamicObject> validTenureAppointList = Lists.newArrayList();

        long currentTime = System.currentTimeMillis();

        // 要保存的任职记录
        List<DynamicObject> validTenureList = Lists.newArrayList();
        // 要更改状态的任职记录
        List<DynamicObject> inValidTenureList = Lists.newArrayList();
        // The outer try makes handleFail run on every path after the certificate check, both on
        // success and when the exception is rethrown.
        try {
            Arrays.stream(allWaitEffectBills).forEach(nominateBill -> {
                // 任命是否是等待生效的任命单
                Date appointDate = nominateBill.getDate("appointdate");
                String appointEffectStatus = nominateBill.getString("appointeffectstatus");

                // 免职是否是等待生效的任命单
                Date appointEndDate = nominateBill.getDate("appointenddate");
                String dismissEffectStatus = nominateBill.getString("dismisseffectstatus");

                /*人员是否允许提交*/
                boolean personHasPerm = !nPermSet.contains(nominateBill.getLong("employee.id"));
                // An appointment is due when appointdate is set and not later than now, its status
                // is empty or "0", and the employee passed the certificate check; an appointdate
                // equal to currentTime qualifies because the test is >=.
                boolean appointWaitEffectFlag = null != appointDate && currentTime >= appointDate.getTime()
                        && (HRStringUtils.isEmpty(appointEffectStatus) || "0".equals(appointEffectStatus))
                        && personHasPerm;
                if (appointWaitEffectFlag && isOpenCadm) {
                    // The bill joins appointList even when no tenure comes back, so it is still
                    // flagged "1" below.
                    appointList.add(nominateBill);
                    // 生效在任职任命单据上的任命信息，生成相应的任职记录信息
                    DynamicObject tenureNew = tenureApplicationService.directEffectiveTenure(nominateBill);
                    if (null != tenureNew) {
                        validTenureList.add(tenureNew);
                        validTenureAppointList.add(nominateBill);
                    }
                }
                // Dismissal uses a strict comparison: an appointenddate equal to currentTime is
                // left for a later run, and neither the certificate check nor isOpenCadm applies.
                boolean dismissWaitEffectFlag = null != appointEndDate && currentTime > appointEndDate.getTime()
                        && (HRStringUtils.isEmpty(dismissEffectStatus) || "0".equals(dismissEffectStatus));
                if (dismissWaitEffectFlag) {
                    dismissList.add(nominateBill);
                    // 更新该任免应用单上的免职的任职为失效状态
                    long employeeId = HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("employee"));
                    DynamicObject[] invalidTenures = tenureApplicationService.directInvalidTenure(employeeId, nominateBill);
                    if (null != invalidTenures && invalidTenures.length > 0) {
                        inValidTenureList.addAll(Arrays.asList(invalidTenures));
                    }
                }
            });
            // All writes below share this transaction, so bill statuses and tenure changes commit
            // or roll back together.
            TXHandle required = TX.required();
            try {
                // Setting "1" keeps the bill from matching the empty-or-"0" appointment test on
                // later runs.
                if (!CollectionUtils.isEmpty(appointList)) {
                    // 更新申报单上的对应数据已经被生效
                    appointList.forEach(dynamicObject -> dynamicObject.set("appointeffectstatus", "1"));
                    DynamicObject[] dynamicObjects = new DynamicObject[appointList.size()];
                    dynamicObjects = appointList.toArray(dynamicObjects);
                    nominateApplicationService.updateData(dynamicObjects);
                }
                if (!CollectionUtils.isEmpty(dismissList)) {
                    // 更新申报单上的对应数据已经被生效
                    dismissList.forEach(dynamicObject -> {
                        dynamicObject.set("dismisseffectstatus", "1");
                    });
                    DynamicObject[] dynamicObjects = new DynamicObject[dismissList.size()];
                    dynamicObjects = dismissList.toArray(dynamicObjects);
                    nominateApplicationService.updateData(dynamicObjects);
                }

                if (validTenureList.size() > 0) {
                    // New tenures go through batchSave, while the tenures returned by
                    // directInvalidTenure go through updateData.
                    tenureApplicationService.batchSave(validTenureList.toArray(new DynamicObject[0]));

                }
                if (inValidTenureList.size() > 0) {
                    tenureApplicationService.updateData(inValidTenureList.toArray(new DynamicObject[0]));
                }

            } catch (Exception e) {
                // Any failure marks the transaction for rollback and is rethrown as KDBizException
                // carrying only the message; the full exception goes to the log.
                required.markRollback();
                log.error("GenerateInvalidTenureContinueTask execute error ", e);
                throw new KDBizException(e.getMessage());
            } finally {
                required.close();
            }
            // Reached only when the transaction closed without a rollback mark; a caught exception
            // never gets here because it is rethrown above.
            if (!required.isRollback()) {
                HrAppointRemoveRelService instance = HrAppointRemoveRelService.getInstance();
                // Relations are built only from bills that produced a tenure, not from all of
                // appointList.
                AppointRemoveRelResultBo appointRemoveRelResultBo = instance.insertOrUpdateAppointRemoveRel(new AppointRemoveRelBo(null, null, validTenureAppointList));
                appointRemoveRelResultBo.setAppointTypeStatus("0");
                instance.rollbackDataStatus(appointRemoveRelResultBo, appointList, dismissList);
            }
        } finally {
            /*针对校验以及回滚后进行资质结果回调*/
            CertHandleService.handleFail(certRstMap);
        }
    }
}
