/*
 * Looks up an organization's calendar setup through platform queries and turns one planning
 * calendar's working days into a list of dates. The two calendar lookups filter the
 * "fmm_defaultorg" entity by creating organization, enable "1" and status "C": one only tests
 * whether a row exists, the other returns the first row's calendar field. The date loader picks
 * one calendar from "mrp_plancalendar" under the same three filters, then reads that calendar's
 * date entries. No state is kept between calls.
 */
package kd.bd.mpdm.common.kitting.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcCalendarUtil {
   private static final String KEY_CREATEORG = "createorg";
   private static final String KEY_ENABLE = "enable";
   private static final String KEY_STATUS = "status";
   public static final String KEY_MFTDEFAULT = "fmm_defaultorg";
   private static final String KEY_CALENDARID = "calendar";
   public static final String KEY_DEFAULTORG = "fmm_defaultorg";

   public CalcCalendarUtil() {
   }

   /**
    * A null dept returns false without querying. Otherwise the result is true when at least one
    * enabled ("1"), status "C" row has a createorg equal to the dept's primary key.
    */
   public static boolean isExistsCalendar(DynamicObject dept) {
      if (dept == null) {
         return false;
      } else {
         QFilter[] qfilters = new QFilter[3];
         qfilters[0] = new QFilter("createorg", "=", dept.getPkValue());
         qfilters[1] = new QFilter("enable", "=", "1");
         qfilters[2] = new QFilter("status", "=", "C");
         DynamicObjectCollection colByOrg = QueryServiceHelper.query("fmm_defaultorg", "calendar", qfilters);
         return !colByOrg.isEmpty();
      }
   }

   /**
    * Returns the calendar field of the first matching row as a string, or an empty string when
    * orgId is null or nothing matches. No sort order is passed, so when several rows match, which
    * one counts as first is not fixed here.
    */
   public static String getCalendarId(Object orgId) {
      if (orgId == null) {
         return "";
      } else {
         QFilter[] qfilters = new QFilter[4];
         qfilters[0] = new QFilter("createorg", "=", orgId);
         qfilters[1] = new QFilter("enable", "=", "1");
         qfilters[2] = new QFilter("status", "=", "C");
         DynamicObjectCollection colByOrg = QueryServiceHelper.query("fmm_defaultorg", "calendar", qfilters);
         if (!colByOrg.isEmpty()) {
            return ((DynamicObject)colByOrg.get(0)).getString("calendar");
         } else {
            return "";
         }
      }
   }

   /**
    * The first calendar flagged isfault wins, and a lone calendar is the fallback. If neither
    * applies, an error notification is shown on fv and an empty list is returned, so callers must
    * handle an empty result. For example, two matching calendars with neither flagged give an
    * empty list plus the notification.
    */
   public static List<Date> loadWorkDates(Object orgPk, IFormView fv) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      // The capacity of 100 only presizes the list; it does not cap the number of dates.
      List<Date> workDates = new ArrayList<>(100);
      QFilter[] qfilters = new QFilter[]{new QFilter("createorg", "=", orgPk), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
      DynamicObjectCollection calendarList = QueryServiceHelper.query("mrp_plancalendar", "isfault,id", qfilters);
      DynamicObject defaultCal = null;
      Iterator calendarIterator = calendarList.iterator();

      while(calendarIterator.hasNext()) {
         DynamicObject calendar = (DynamicObject)calendarIterator.next();
         Boolean isfault = calendar.getBoolean("isfault");
         // The break keeps the first flagged calendar when more than one is flagged.
         if (isfault) {
            defaultCal = calendar;
            break;
         }
      }

      // no calendar marked as default: use the only one, if there is just one
      if (defaultCal == null && calendarList.size() == 1) {
         defaultCal = (DynamicObject)calendarList.get(0);
      }

      if (defaultCal == null) {
         fv.showErrorNotification(ResManager.loadKDString("当前组织无可用的计划日历，无法计算明细时间点。", "CalcCalendarUtil_0", "bd-mpdm-common", new Object[0]));
      } else {
         Object id = defaultCal.get("id");
         // Only date entries with datetype "1" are kept, and ordering by dateentry.seq returns
         // them in the calendar's entry order.
         qfilters = new QFilter[]{new QFilter("id", "=", id), new QFilter("dateentry.datetype", "=", "1")};
         DynamicObjectCollection wkdates = QueryServiceHelper.query("mrp_plancalendar", "dateentry.workdate", qfilters, "dateentry.seq");
         Iterator planIterator = wkdates.iterator();

         while(planIterator.hasNext()) {
            DynamicObject plan = (DynamicObject)planIterator.next();

            try {
               // The work date is read as a string from column 0 and parsed with the pattern
               // yyyy-MM-dd. SimpleDateFormat.parse(String) ignores text after the matched date,
               // so a trailing time part still parses to midnight of that day.
               workDates.add(sdf.parse(plan.getString(0)));
            } catch (ParseException e) {
               // One unparseable entry aborts the whole load with a KDException that wraps the
               // ParseException under code "mds". Dates collected before it are discarded.
               throw new KDException(e, new ErrorCode("mds", e.getMessage()), new Object[0]);
            }
         }
      }

      return workDates;
   }
}
