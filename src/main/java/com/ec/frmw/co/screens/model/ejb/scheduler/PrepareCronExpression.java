package com.ec.frmw.co.screens.model.ejb.scheduler;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.util.quartz.SchedulerConstants;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Builds a Quartz cron expression (seconds, minutes, hours, day-of-month, month, day-of-week,
 * optional year) from the frequency properties of a schedule element. Every property read here
 * must exist as a child element of the schedule. Only its datavalue attribute is checked for
 * absence.
 */
public class PrepareCronExpression implements SchedulerConstants{

	/*
	 * Logger
	 */
	private Logger log = Logger.getLogger(PrepareCronExpression.class);

    private String[][] months = {{"JANUARY", "1"}, {"FEBRUARY", "2"}, {"MARCH", "3"},
                                {"APRIL", "4"}, {"MAY", "5"}, {"JUNE", "6"}, {"JULY", "7"},
                                {"AUGUST", "8"}, {"SEPTEMBER", "9"},
                                {"OCTOBER", "10"}, {"NOVEMBER", "11"}, {"DECEMBER", "12"}};

    /**
     * Index plus one gives the Quartz day-of-week number, SUN=1 through SAT=7.
     */
    private String[] weeks = {"SUN","MON","TUE","WED","THU","FRI","SAT"};

    /**
     * Maps an occurrence name to the number written after '#' in day-of-week, or to the "L" suffix
     * for the last occurrence.
     */
    private String [][] cronCodes={{"FIRST","1"},{"SECOND","2"},{"THIRD","3"},{"FOURTH","4"},{"LAST","L"}};

	private static final String Q_SCHEDULE_TYPE = "SELECT s.SCHEDULE_TYPE " +
												"FROM tv_job_schedule s " +
												"WHERE s.NAME =? " +
												"AND s.FUNCTIONAL_AREA_ID =?";
	
	//Internal use only.
	private String group;
	private String name;
	private String scheduleType; //indicates the type of the current schedule.

	/**
	 * Calculates the cron expression for the schedule element and stores it in its
	 * CRON_EXPRESSION property.
	 * @param obj
	 * @return the updated element, or null if obj is null
	 * @throws BusinessActionExecuteException
	 * @throws DAOException
	 */
	public Element calculateCronExpresion(Element obj) throws BusinessActionExecuteException, DAOException{
		// The element is changed in place and also returned. Job name and group are looked up from
		// the key properties behind its id.
		String cronExpression = null;

		if (obj == null){
			return null;
		}

		log.debug("Document inn: " +obj.asXML());

		group = getGroup(obj);
		name =  getName(obj);

		log.debug("Job:"+name+"."+group);

		//extracting schedule Type.
		if(scheduleType == null){
			scheduleType = getScheduleType(name, group);
		}
		log.debug("Schedule Type:"+scheduleType);

		//Finding the Frequency and generating cron expression.
		if("SUB_DAILY".equalsIgnoreCase(scheduleType)){
			cronExpression = getSubDailyCronExpresion(obj);
		}else if("DAILY".equalsIgnoreCase(scheduleType)){
			cronExpression = getDailyCronExpresion(obj);
		}else if("WEEKLY".equalsIgnoreCase(scheduleType)){
			cronExpression = getWeeklyCronExpresion(obj);
		}else if("MONTHLY".equalsIgnoreCase(scheduleType)){
			cronExpression = getMonthlyCronExpresion(obj);
		}else if("YEARLY".equalsIgnoreCase(scheduleType)){
			cronExpression = getYearlyCronExpresion(obj);
		}else if("CRON".equalsIgnoreCase(scheduleType)){
			cronExpression = getCronExpresion(obj);
		}else if("ONCE".equalsIgnoreCase(scheduleType)){
			cronExpression = getOnceExpresion(obj);
		}

		//Finding AT schedule and amalgamate with cron expression.
		if(!("SUB_DAILY".equalsIgnoreCase(scheduleType) || "CRON".equalsIgnoreCase(scheduleType) || "ONCE".equalsIgnoreCase(scheduleType)))
			cronExpression = findAtSchedule(cronExpression, obj);

		log.debug("Cron Expression found:" + cronExpression);

		//Finding CRON_EXPRESSION property node and set the cron expression
		setCronExpression(obj, cronExpression);

		return obj;
	}

	/**
	 * Once schedules have no cron expression.
	 */
	private String getOnceExpresion(Element obj) {
		return null;
	}

	/**
	 * Based on the atSchedule value provided the cron expression is amalgamated with the @ at
	 * schedule and the fianl cron expession is returned.
	 * @param cronExpression
	 * @param obj
	 * @return
	 */
	private String findAtSchedule(String cronExpression, Element obj) {
		// Keeps the seconds field and replaces minutes and hours with the MIN and HOUR properties.
		// All later fields are kept, so the "0 12" written by the frequency builders is only a
		// placeholder. For example, "0 0 12 ? * MON-FRI" with MIN 30 and HOUR 8 gives "0 30 8 ? *
		// MON-FRI". Sub-daily and cron schedules skip this step, since their minute and hour
		// fields hold the interval or the entered expression; once schedules have no expression.
		Element e = null;
    	Attribute a = null;
		String min = null;
		String hour = null;

    	//CREATING AT CRON EXPRESSION
    	e = (Element)obj.selectSingleNode("property[@name='MIN']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		min = a.getValue();
    	}

    	e = (Element)obj.selectSingleNode("property[@name='HOUR']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		hour= a.getValue();
    	}

		String[] cronExpressionArray=cronExpression.split(" ");

		//building the final cron expression.
		cronExpression = cronExpressionArray[0];
		cronExpression = cronExpression + " " + min;
		cronExpression = cronExpression + " " + hour;

		for(int i=3;i<cronExpressionArray.length;i++){
			cronExpression = cronExpression + " "+ cronExpressionArray[i];
		}

		return cronExpression;
	}

	/**
	 * returns the cron expression for cron.
	 * @param obj
	 * @return
	 */
	private String getCronExpresion(Element obj) {
		Element e = null;
    	Attribute a = null;
		String cronExpression = null;

		// Cron schedules use the CRON_EXPRESSION value exactly as entered.
		e = (Element)obj.selectSingleNode("property[@name='CRON_EXPRESSION']");
		a = e.attribute("datavalue");
		if(a != null){
			cronExpression = a.getValue();
		}

		return cronExpression;
	}

	/**
	 * gets the group of the current schedule.
	 */
	private String getGroup(Element obj) throws DAOException
    {
    	Element e = null;
    	String id = null;
    	String group = null;

    	log.debug("in getGroup()");

    	// Group is the FUNCTIONAL_AREA_ID key value, found from the id text with the element's
    	// name attribute as class name. It is null when there is no id child.
    	e =(Element)obj.selectSingleNode("id");

    	String className = obj.attributeValue("name");
    	if(e!=null){
    		id = e.getText();
    	}else{
    		log.debug("id not found!");
    	}
    	log.debug("id: " + id);

    	if(id != null){
    		group = DAOHelper.getKeyPropertyValueFromId(className, "FUNCTIONAL_AREA_ID", id);
    	}
    	log.debug("Group: "+ group);
    	return group;
    }

	/**
	 * gets the job name from the document.
	 * @param obj
	 * @return jobName for the current schedule.
	 * @throws DAOException
	 */
	private String getName(Element obj) throws DAOException
    {
    	Element e = null;
    	String id = null;
    	String name = null;

    	log.debug("in getName()");

    	e = (Element)obj.selectSingleNode("id");

    	String className  = obj.attributeValue("name");
    	if(e!=null){
    		id = e.getText();
    	}

    	if(id != null){
    		name = DAOHelper.getKeyPropertyValueFromId(className, "NAME", id);
    	}

    	log.debug("Name: "+name);
    	return name;
    }



    /**
     * updates the cron expression in the cron expression property node.
     * @param obj
     * @param cronExpression
     */
	private void setCronExpression(Element obj, String cronExpression) {
		// The CRON_EXPRESSION property must already carry datavalue and status attributes. Its
		// status is set to modify along with the new value.
		Element ce = (Element) obj.selectSingleNode("property[@name='CRON_EXPRESSION']");
		Attribute datavalue = ce.attribute("datavalue");
		datavalue.setValue(cronExpression);
		Attribute status = ce.attribute("status");
		status.setValue("modify");
	}

	/**
	 * Calculates the cron expression for the SubDaily frequency and returns the cron expression.
	 * @param obj
	 * @return
	 */
	private String getSubDailyCronExpresion(Element obj) {

		String value = null;
		Element e = null;
    	Attribute a = null;
    	String cronExpression = null;

		//sub daily type op1
    	e = (Element)obj.selectSingleNode("property[@name='SUB_DAILY_OP1']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		value = a.getValue();
    	}

    	// OP2 is checked after OP1, so when both are "Y" the hourly expression replaces the minute
    	// one.
    	if("Y".equalsIgnoreCase(value)){

        	e = (Element)obj.selectSingleNode("property[@name='EVERY_MINUTE']");
        	a = e.attribute("datavalue");
        	if(a != null){
        		value = a.getValue();
        	}

        	// "*" fires every minute. A number n gives "0 0/n * ? * *", every n minutes from
        	// minute 0; for example, 15 fires at :00, :15, :30 and :45.
        	if("*".equals(value))
        			cronExpression = "0 "+value+" * ? * *";
        	else
        			cronExpression = "0 0/"+value+" * ? * *";

    	}

    	//sub daily type op2
    	e = (Element)obj.selectSingleNode("property[@name='SUB_DAILY_OP2']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		value = a.getValue();
    	}

    	if("Y".equalsIgnoreCase(value)){

        	e = (Element)obj.selectSingleNode("property[@name='EVERY_HOUR']");
        	a = e.attribute("datavalue");
        	if(a != null){
        		value = a.getValue();
        	}

        	// A number n gives "0 0 0/n ? * *", every n hours from midnight; for example, 6 fires
        	// at 0, 6, 12 and 18 o'clock.
        	if("*".equals(value))
        		cronExpression =  "0 0 "+value+" ? * *";
        	else
        		cronExpression =  "0 0 0/"+value+" ? * *";
    	}
    	return cronExpression;
	}

	/**
	 * Calculates the cron expression for the daily frequency.
	 * @param obj
	 * @return
	 */
	private String getDailyCronExpresion(Element obj) {
		String value = null;
		Element e = null;
    	Attribute a = null;
    	String cronExpression = null;

		//daily type op1
    	e = (Element)obj.selectSingleNode("property[@name='DAILY_OP1']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		value = a.getValue();
    	}

    	if("Y".equalsIgnoreCase(value)){

        	e = (Element)obj.selectSingleNode("property[@name='EVERY_DAY']");
        	a = e.attribute("datavalue");
        	if(a != null){
        		value = a.getValue();
        	}

        	// A number n gives day-of-month 1/n, every n days counted from the 1st of each month;
        	// for example, 3 fires on the 1st, 4th, 7th and so on. "*" and "?" fire every day.
        	if("*".equals(value) || "?".equals(value))
        		cronExpression = "0 0 12 * * ?";
        	else
        		cronExpression = "0 0 12 1/"+value+" * ?";

    	}

    	//daily type op2
    	e = (Element)obj.selectSingleNode("property[@name='DAILY_OP2']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		value = a.getValue();
    	}

    	// The weekdays option replaces any every-n-days expression built above.
    	if("Y".equalsIgnoreCase(value)){
    		cronExpression = "0 0 12 ? * MON-FRI";
    	}
    	return cronExpression;
	}

	/**
	 * Triggers run on specific week days. If the entire days are chosen then the
	 * trigger runs every day.
	 * @param obj
	 * @return
	 */
	private String getWeeklyCronExpresion(Element obj) {
		String nthWeek = null;
		Element e = null;
    	Attribute a = null;
    	String weekDays = null;
    	String result = null;

    	weekDays ="";

    	e = (Element)obj.selectSingleNode("property[@name='EVERY_WEEK']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		nthWeek = a.getValue();
    	}

    	// Days are appended Monday through Sunday, each but Sunday followed by a comma, and a
    	// trailing comma is then removed. For example, MONDAY and FRIDAY with EVERY_WEEK "?" give
    	// "0 0 12 ? * MON,FRI *".
    	result = getWeekDay(obj,nthWeek,"MONDAY");
    	if(result!=null){
    		weekDays = weekDays  + result + ",";
    	}
    	result = getWeekDay(obj,nthWeek,"TUESDAY");
    	if(result!=null){
    		weekDays = weekDays + result + ",";
    	}
    	result = getWeekDay(obj,nthWeek,"WEDNESDAY");
    	if(result!=null){
    		weekDays = weekDays + result + ",";
    	}
    	result = getWeekDay(obj,nthWeek,"THURSDAY");
    	if(result!=null){
    		weekDays = weekDays + result + ",";
    	}

    	result = getWeekDay(obj,nthWeek,"FRIDAY");
    	if(result!=null){
    		weekDays = weekDays + result + ",";
    	}
    	result = getWeekDay(obj,nthWeek,"SATURDAY");
    	if(result!=null){
    		weekDays = weekDays + result + ",";
    	}
    	result = getWeekDay(obj,nthWeek,"SUNDAY");
    	if(result!=null){
    		weekDays = weekDays + result;
    	}

    	if(weekDays.startsWith(","))
            weekDays = weekDays.substring(1,weekDays.length());

        if(weekDays.endsWith(","))
              weekDays = weekDays.substring(0,weekDays.length()-1);

    	return "0 0 12 ? * "+weekDays + " *";
	}

	/**
	 * gets the week day. based on the nthwWeek and the  weekDay code passed a correctly
	 * encoded cron expression is returned.
	 * @param obj
	 * @param nthWeek
	 * @param weekDay
	 * @return
	 */
	private String getWeekDay(Element obj, String nthWeek, String weekDay) {
		Element e = null;
    	Attribute a = null;
    	String result = null;

    	// With nthWeek "?" this returns the three-letter day name. Otherwise it returns nthWeek,
    	// "/" and the day number; for example, nthWeek 2 with MONDAY gives "2/2". It returns null
    	// when the day is not "Y" or has no datavalue.
    	e = (Element)obj.selectSingleNode("property[@name='"+weekDay+"']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		result = a.getValue();

    		if("Y".equalsIgnoreCase(result)){

    			if(!"?".equals(nthWeek)){
    				weekDay = getWeekIndex(weekDay.substring(0,3));
    				result = nthWeek + "/" + weekDay;
    			}else{
    				result = weekDay.substring(0,3);
    			}
    		} else{
    			result = null;
    		}
    	}

		return result;
	}

	/**
	 * Calculates the cron expression for monthly frequency schedule.
	 * @param obj element of the Schedule Object
	 * @return string reprisenting the cron expression.
	 */
	private String getMonthlyCronExpresion(Element obj) {
		Element e = null;
    	Attribute a = null;
    	String cronExpression = null;
    	String value = null;

    	cronExpression ="";


    	// Any MONTHLY_OP1 value other than "Y", including none, selects the weekday-of-month form.
    	e = (Element)obj.selectSingleNode("property[@name='MONTHLY_OP1']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		value = a.getValue();
    	}

    	if("Y".equalsIgnoreCase(value)){
    		cronExpression  = getMonthlyCronExpresionOp1(obj);
    	}else{
    		cronExpression = getMonthlyCronExpresionOp2(obj);
    	}

    	return cronExpression;
	}

	/**
	 * Monthly schedule on the nth (or last) given week day of the month.
	 * @param obj element of the Schedule Object
	 * @return
	 */
	private String getMonthlyCronExpresionOp2(Element obj) {
		Element e = null;
    	Attribute a = null;
    	String cronExpression = null;
    	String dayRecurring = null;
    	String weekDay = null;
    	String month = null;

    	e = (Element)obj.selectSingleNode("property[@name='DAY_RECURRING']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		dayRecurring = a.getValue();
    		// FIRST to FOURTH become 1 to 4 and LAST becomes L; any other value yields null.
    		dayRecurring = getCroinCode(dayRecurring);
    	}

    	e = (Element)obj.selectSingleNode("property[@name='WEEK_DAY']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		// Only the first three letters are matched against the weeks table, exactly and in
    		// upper case.
    		weekDay = a.getValue().substring(0,3);
    		weekDay = getWeekIndex(weekDay);
    	}

    	e = (Element)obj.selectSingleNode("property[@name='EVERY_MONTH_OP2']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		month = a.getValue();
    	}

    	// LAST uses the "L" suffix: LAST FRIDAY every month gives "0 0 12 ? * 6L *". Other
    	// occurrences use '#': SECOND TUESDAY every 3 months gives "0 0 12 ? 1/3 3#2 *", counting
    	// months from January.
    	if("L".equalsIgnoreCase(dayRecurring)){

    		if("*".equals(month))
    			cronExpression = "0 0 12 ? " + month + " " + weekDay + dayRecurring + " *";
    		else
    			cronExpression = "0 0 12 ? 1/" + month + " " + weekDay + dayRecurring + " *";
    	}else{
    		if("*".equals(month))
    			cronExpression = "0 0 12 ? "+month+" "+weekDay+"#"+dayRecurring+" *";
    		else
    			cronExpression = "0 0 12 ? 1/"+month+" "+weekDay+"#"+dayRecurring+" *";
    	}

		return cronExpression;
	}

	/**
	 * returns the corresponding cron code for an occurrence (FIRST to FOURTH, LAST).
	 * @param code
	 * @return
	 */
	private String getCroinCode(String code) {
		String codeId = null;

		// Matching is exact and case-sensitive.
		for(int i=0;i<cronCodes.length;i++) {
			if(cronCodes[i][0].equals(code)){
		    	codeId = cronCodes[i][1];
		    	break;
			}
		}
		return codeId;
	}

	/**
	 * returns the corresponding cron code for a day.
	 * Since day names cannot be used in cron.
	 * @param weekDay
	 * @return
	 */
	private String getWeekIndex(String weekDay) {

		int index = -1;

    	// With no match the result is "-1", which goes into the expression as it stands.
    	for(int i=0;i<weeks.length;i++) {
    		if(weeks[i].equals(weekDay)){
    			index=(i+1);
    			break;
    		}
    	}
		return Integer.valueOf(index).toString();

	}

	/**
	 * Monthly schedule on a given day of the month.
	 * @param obj element of the Schedule Object
	 * @return
	 */
	private String getMonthlyCronExpresionOp1(Element obj) {
		Element e = null;
    	Attribute a = null;
    	String cronExpression = null;
    	String day = null;
    	String month = null;

    	e = (Element)obj.selectSingleNode("property[@name='DAY']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		day = a.getValue();
    	}

    	e = (Element)obj.selectSingleNode("property[@name='EVERY_MONTH']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		month = a.getValue();
    	}

    	// "*" means every month. A number n counts months from January; for example, DAY 15 with 2
    	// gives "0 0 12 15 1/2 ? *".
    	if("*".equals(month))
    		cronExpression = "0 0 12 "+day+" "+month+" ? *";
    	else
    		cronExpression = "0 0 12 "+day+" 1/"+month+" ? *";

		return cronExpression;
	}

	/**
	 * creates the cron expession for yearly frequency.
	 * @param obj
	 * @return
	 */
	private String getYearlyCronExpresion(Element obj) {
		Element e = null;
    	Attribute a = null;
    	String cronExpression = null;
    	String value = null;

    	cronExpression ="";

    	// Any YEARLY_OP1 value other than "Y", including none, selects the weekday-of-month form.
    	e = (Element)obj.selectSingleNode("property[@name='YEARLY_OP1']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		value = a.getValue();
    	}

    	if("Y".equalsIgnoreCase(value)){
    		cronExpression  = getYearlyCronExpresionOp1(obj);
    	}else{
    		cronExpression = getYearlyCronExpresionOp2(obj);
    	}

    	return cronExpression;
	}

	/**
	 * Yearly schedule on a given day of a given month.
	 * @param obj
	 * @return
	 */
	private String getYearlyCronExpresionOp1(Element obj) {
		Element e = null;
    	Attribute a = null;
    	String cronExpression = null;
    	String monthRecurring = null;
    	String day = null;
    	String monthIndex = null;

    	e = (Element)obj.selectSingleNode("property[@name='MONTH_RECURRING']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		monthRecurring = a.getValue();
    	}

    	e = (Element)obj.selectSingleNode("property[@name='DAY']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		day = a.getValue();
    	}

    	// The month must be a full upper-case English name, or the index is "-1". For example,
    	// MARCH with DAY 10 gives "0 0 12 10 3 ? *".
    	monthIndex = getMonthIndex(monthRecurring);

    	cronExpression = "0 0 12 "+day+" "+monthIndex+" ? *";

    	return  cronExpression;
	}

	/**
	 * Yearly schedule on the nth (or last) given week day of a given month.
	 * @param obj
	 * @return
	 */
	private String getYearlyCronExpresionOp2(Element obj) {
		Element e = null;
    	Attribute a = null;
    	String cronExpression = null;
    	String  dayRecurring = null;
    	String weekDay = null;
    	String month = null;
    	String monthIndex = null;

    	e = (Element)obj.selectSingleNode("property[@name='DAY_RECURRING']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		dayRecurring = a.getValue();
    		dayRecurring = getCroinCode(dayRecurring);
    	}

    	e = (Element)obj.selectSingleNode("property[@name='WEEK_DAY']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		weekDay = a.getValue().substring(0,3);
    		weekDay = getWeekIndex(weekDay);
    	}

    	e = (Element)obj.selectSingleNode("property[@name='MONTH_RECURRING_OP2']");
    	a = e.attribute("datavalue");
    	if(a != null){
    		month = a.getValue();
    	}
    	monthIndex =  getMonthIndex(month);

    	// For example, LAST SUNDAY of DECEMBER gives "0 0 12 ? 12 1L *", and FIRST MONDAY of MAY
    	// gives "0 0 12 ? 5 2#1 *".
    	if("L".equalsIgnoreCase(dayRecurring)){
    			cronExpression = "0 0 12 ? "+monthIndex+" "+weekDay+dayRecurring+" *";
    	}else{
    			cronExpression = "0 0 12 ? "+monthIndex+" "+weekDay+"#"+dayRecurring+" *";
    	}
    	return cronExpression;
	}

	/**
	 * method to return the Month Index.
	 * @param month
	 * @return
	 */
	private String getMonthIndex(String month) {

		int index = -1;

    	for(int i=0;i<months.length;i++) {
    		if(months[i][0].equals(month)){
    			index=(i+1);
    			break;
    		}
    	}
		return Integer.valueOf(index).toString();
	}

	/**
	 * name and group of the job are passed to this method and a scheduleType for the current
	 * schedule is returned.
	 * @param name
	 * @param group
	 * @return
	 * @throws BusinessActionExecuteException
	 */
	private String getScheduleType(String name, String group)throws BusinessActionExecuteException{

		String scheduleType = null;
    	Connection connection = null;
    	PreparedStatement ps = null;
        ResultSet rs = null;

        try {
			// Reads with its own connection from ConnectionFactory, not the caller's, and releases
			// it in finally. Only the first row for the name and functional area is read.
			connection = ConnectionFactory.getConnection();
			ps = connection.prepareStatement(Q_SCHEDULE_TYPE);
			ps.setString(1, name);
			ps.setString(2, group);
			rs = ps.executeQuery();
			rs.next();
			scheduleType = rs.getString(1);
		} catch (SQLException e) {
			log.debug("Could not get schedule type on Schedule: " + name + "." + group + " :: Because " + e.getMessage());
			throw new BusinessActionExecuteException("Could not get schedule type on " +
					"Schedule: " + name + "." + group + ":: Because " + e.getMessage(), e);
		} catch (NamingException e) {
			log.debug("Could not get connection");
			throw new BusinessActionExecuteException("Could not get connection. Because " +
					e.getMessage(), e);
		}finally {
			ConnectionFactory.cleanUp(connection,ps,rs);
		}
		return scheduleType;
	}
 }
