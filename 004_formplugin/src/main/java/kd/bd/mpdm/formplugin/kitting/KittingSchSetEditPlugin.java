/*
 * Edits the run schedule of a kitting analysis and hands the result back to the calling form
 * instead of saving it. When opened with an "id" custom parameter, it copies running type,
 * reserved time, repeat flags and the chosen week or month days from that mpdm_kittinganalysis
 * record into checkbox fields. Changes to running type, repeat and repeat type reset dependent
 * fields and must-input states. The OK and save-and-calculate buttons validate first, then return
 * a map with "op" 0 or 1 and the schedule values; cancel returns only "op" 2 without validating.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.kitting.consts.CalcuColumns;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KittingSchSetEditPlugin extends AbstractBillPlugIn {
    private static final String BTNCANCEL = "btncancel";
    private static final String BTNOK = "btnok";
    /**
     * Month checkbox keys; dropping the leading "m" gives the day number, so "m15" yields "15".
     */
    private static final String[] MONTHDAY =
            {"m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15", "m16", "m17",
                    "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29", "m30", "m31"};
    /**
     * Week checkbox keys with day7 listed first; dropping "day" gives "7", "1" … "6", so checked
     * day7 and day2 return ["7", "2"].
     */
    private static final String[] WEEKDAY = {"day7", "day1", "day2", "day3", "day4", "day5", "day6"};
    private static final String BTNOBTAIN = "btnobtain";
    private static final String RUNNINGTYPE = "runningtype";
    private static final String PREDTIME = "predtime";
    private static final String REPEAT = "repeat";
    private static final String LOSEDATE = "losedate";
    private static final String REPEATTYPE = "repeattype";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter p = this.getView().getFormShowParameter();
        Map<String, Object> customParams = p.getCustomParams();
        // Without an id the form keeps its new-record defaults.
        if (customParams.get("id") == null) {
            return;
        }
        Object pk = customParams.get("id");
        initData(pk);
    }

    private void initData(Object pk) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "mpdm_kittinganalysis");
        IDataModel model = this.getModel();
        model.setValue(RUNNINGTYPE, obj.get(RUNNINGTYPE));
        model.setValue(PREDTIME, obj.get(PREDTIME));
        model.setValue(REPEAT, obj.get(REPEAT));
        model.setValue(LOSEDATE, obj.get(LOSEDATE));
        // Day lists are only restored when repeat is set. Repeat type "0" reads daysofweek and "1"
        // reads daysofmon, both comma-separated: "1,3" checks day1 and day3, or m1 and m3.
        if (obj.getBoolean("repeat")) {
            model.setValue(REPEATTYPE, obj.getString("repeattype"));
            if ("0".equals(obj.getString("repeattype"))) {
                String str = obj.getString("daysofweek");
                String[] arr = str.split(",");
                for (int i = 0; i < arr.length; i++) {
                    model.setValue("day" + arr[i], true);
                }
            } else if ("1".equals(obj.getString("repeattype"))) {
                String str = obj.getString("daysofmon");
                String[] arr = str.split(",");
                for (int i = 0; i < arr.length; i++) {
                    model.setValue("m" + arr[i], true);
                }
            }
        }
    }

    private void clearMonthData() {
        for (String m : MONTHDAY) {
            this.getModel().setValue(m, false);
        }
    }

    private void clearWeekData() {
        for (String w : WEEKDAY) {
            this.getModel().setValue(w, false);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control)evt.getSource();
        // Filled by validOp for OK and obtain; cancel puts only its op code.
        Map<String, Object> params = new HashMap<String, Object>();
        switch (btn.getKey()) {
            case BTNOK:
                //保存
                if (validOp(params, 0)) {
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
                break;
            case BTNCANCEL:
                //放弃
                params.put("op", 2);
                this.getView().returnDataToParent(params);
                this.getView().close();
                break;
            case BTNOBTAIN:
                //保存&计算
                if (validOp(params, 1)) {
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Each checkbox value is cast to Boolean and unboxed, then the key suffix after sub characters
     * is kept for every checked box, in array order.
     */
    private List<String> getDays(String[] label, boolean isWeek) {
        List<String> days = new ArrayList<String>();
        int sub = isWeek ? 3 : 1;
        for (String ele : label) {
            boolean day = (Boolean)this.getModel().getValue(ele);
            if (day) {
                days.add(ele.substring(sub));
            }
        }
        return days;
    }

    private List<String> getDaysOfMonth() {
        boolean b = false;
        return getDays(MONTHDAY, b);
    }

    private List<String> getDaysOfWeek() {
        boolean b = true;
        return getDays(WEEKDAY, b);
    }

    /**
     * Expects numeric text: "1" (automatic) makes the reserved time required and editable, any
     * other number does not.
     */
    private boolean isMust(String t) {
        return Integer.parseInt(t) == 1;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String dn = e.getProperty().getName();
        switch (dn) {
            case RUNNINGTYPE://运行模式
                String type = (String)e.getChangeSet()[0].getNewValue();//0：手动，1：自动
                // setCustomState also resets predtime to -1, so switching to automatic forces a
                // new time; validAndInit rejects values of 0 or below when the type is "1".
                setCustomState(isMust(type));
                break;
            case REPEAT://是否重复运算
                boolean repeated = (Boolean)e.getChangeSet()[0].getNewValue();
                repeatedChanged(repeated);
                break;
            case REPEATTYPE://时间重复类型
                repeattypechg();
                break;
            case LOSEDATE://日期失效日
                Date lost = (Date)e.getChangeSet()[0].getNewValue();
                // If CalcuColumns.compare of the new date against the current time returns 0 or
                // less, the date is cleared. The clear re-enters this handler with null, which the
                // null check stops.
                if (null != lost
                        && CalcuColumns.compare(lost, new Date(System.currentTimeMillis())) <= 0) {
                    this.getModel().setValue("losedate", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these three buttons reach click.
        this.addClickListeners(new String[] {BTNOK, BTNOBTAIN, BTNCANCEL});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    /**
     * Repeat type is required only while repeat is on. Toggling repeat either way unchecks all
     * week and month boxes.
     */
    private void repeatedChanged(boolean repeated) {
        ComboEdit te = this.getView().getControl("repeattype");
        te.setMustInput(repeated);
        //清空选中日期
        clearWeekData();
        clearMonthData();
    }

    /**
     * Switching between week and month discards every earlier day choice.
     */
    private void repeattypechg() {
        clearWeekData();
        clearMonthData();
    }

    private void setCustomState(boolean isMust) {
        TimeEdit time = (TimeEdit)this.getView().getControl("predtime");
        time.setMustInput(isMust);
        this.getModel().setValue(PREDTIME, -1);
        this.getView().setEnable(isMust, PREDTIME);
    }

    /**
     * Checks run in order: reserved time (automatic mode only), then repeat days. The map is
     * filled only when both pass, and it always carries both day lists, even when repeat is off.
     */
    private boolean validAndInit(Map<String, Object> h) {
        IDataModel model = this.getModel();
        String rt = (String)model.getValue(RUNNINGTYPE);
        // A missing or non-positive time is accepted in manual mode.
        Integer pred = (Integer)model.getValue(PREDTIME);
        if (pred == null || pred.intValue() <= 0) {
            if ("1".equals(rt)) {//运行模式，0：手动，1：自动
                this.getView().showErrorNotification(
                        ResManager.loadKDString("预约时间不能为空，请输入预约时间。", "KittingSchSetEditPlugin_1", "bd-mpdm-formplugin"));
                return false;
            }
        }
        if (!validDays()) {
            return false;
        }
        h.put(RUNNINGTYPE, rt);
        h.put(LOSEDATE, model.getValue(LOSEDATE));
        h.put(REPEATTYPE, model.getValue(REPEATTYPE));
        h.put(PREDTIME, model.getValue(PREDTIME));
        h.put(REPEAT, model.getValue(REPEAT));
        h.put("daysofweek", getDaysOfWeek());
        h.put("daysofmon", getDaysOfMonth());
        return true;

    }

    /**
     * Applies only when repeat is on; then a repeat type must be chosen, and at least one day must
     * be checked for the matching week ("0") or month ("1") type.
     */
    private boolean validDays() {
        IDataModel model = this.getModel();
        boolean repeat = (Boolean)model.getValue(REPEAT);
        if (repeat) {
            String repeattype = (String)model.getValue(REPEATTYPE);
            if (repeattype == null || "".equals(repeattype)) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("重复运算选择时，时间重复类型不能为空。", "KittingSchSetEditPlugin_2", "bd-mpdm-formplugin"));
                return false;
            }
            if ("0".equals(repeattype) && getDaysOfWeek().isEmpty()) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("时间重复类型为周时，请选择周内的计划执行时间。", "KittingSchSetEditPlugin_3", "bd-mpdm-formplugin"));
                return false;
            } else {
                if ("1".equals(repeattype) && getDaysOfMonth().isEmpty()) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("时间重复类型为月时，请选择月内的计划执行时间。", "KittingSchSetEditPlugin_4", "bd-mpdm-formplugin"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * "op" is added only after validation passes; click returns data and closes the view only when
     * this returns true.
     */
    private boolean validOp(Map<String, Object> params, int op) {
        if (!validAndInit(params)) {
            return false;
        }
        params.put("op", op);
        return true;
    }

}
