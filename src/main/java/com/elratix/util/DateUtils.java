package com.elratix.util;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Calendar and SimpleDateFormat here work in the JVM default time zone, and Joda DateTime and
 * LocalDate in the Joda default zone.
 */
public class DateUtils {
		public static final String DATEFORMAT = "yyyy-MM-dd";
		public static final  String DATEDISPLAYFORMAT = "yyyy-MM-dd HH:mm:ss";
		private static final String DEFAULT_MILLISECOND_FORMATTER_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
		private static final String DEFAULT_MICROSECOND_FORMATTER_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSSSS";
		private static final String DEFAULT_NANOSECOND_FORMATTER_PATTERN = "yyyy-MM-dd HH:mm:ss.nnnnnnnnn";
		
		private static Logger dateUtilLogger = LogManager.getLogger(DateUtils.class);
	
		
		
		public static Date getDayLightComputedDate(Date  inputDate, String timeZoneID) {
			// get a calendar and initialise it with input date 
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(inputDate);
			// Let's just get what ideally the desired timezone is 
			TimeZone tz = TimeZone.getTimeZone(timeZoneID);
			// and of course we need a timestamp to ensure we are computing 
			//if we are in daylight saving or not
			Date currentTime = Calendar.getInstance().getTime();
			// tz.getOffset returns the whole offset, raw plus daylight saving, taken at the
			// current moment rather than at inputDate. The result therefore depends on when the
			// method is called.
			calendar.set(Calendar.DST_OFFSET, tz.getOffset(currentTime.getTime()));
			
			
			return calendar.getTime();
			
		
			}
		
		public static Time getDayLightComputedTime(Date  inputDate, String timeZoneID) {
			// get a calendar and initialise it with input date 
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(inputDate);
			// Let's just get what ideally the desired timezone is 
			TimeZone tz = TimeZone.getTimeZone(timeZoneID);
			// and of course we need a timestamp to ensure we are computing 
			//if we are in daylight saving or not
			Date currentTime = Calendar.getInstance().getTime();
			calendar.set(Calendar.DST_OFFSET, tz.getOffset(currentTime.getTime()));
			// Only hour, minute and second survive. The date part and the milliseconds are dropped
			// by the HH:mm:ss round trip.
			return Time.valueOf(
				String.format("%1$tH:%1$tM:%1$tS", calendar.getTime()));
			
		
			}
		
	
		
		/* 
		 * returns number of days difference between two dates 
		 */
		public static long dateDiff(Date fromDate, Date toDate){
			
			 
			// Positive when fromDate is later. Integer division truncates toward zero: 47 hours
			// gives 1 and -47 hours gives -1.
			long diff = fromDate.getTime() - toDate.getTime();
			return diff/(1000 * 60 * 60 * 24);
			
		}
		
		public static List<Date> getDaysInRange(Date startDate, Date endDate){
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// The format-and-parse round trip sets both ends to midnight in the default zone.
			String strStartDate = formatter.format(startDate);
			String strEndDate = formatter.format(endDate);
			
			List<Date> daysInRange = new ArrayList<Date>();
			try {
				Date newStartDate = formatter.parse(strStartDate);
				Date newEndDate = formatter.parse(strEndDate);
				dateUtilLogger.info("removed  out  the time section from  input start = " + startDate + " into  " + newStartDate);
				
				Calendar nextCalDate = Calendar.getInstance();
				nextCalDate.setTime(newStartDate);
				Date currRangeStart = nextCalDate.getTime();
				Date currRangeEnd = null;
				
				// Each day's midnight from start up to the day before end is added. Start Jan 1
				// 15:00 to Jan 3 08:00 gives Jan 1, Jan 2, and Jan 3 from the line after the loop.
				while (currRangeStart.before(newEndDate)){
					daysInRange.add(currRangeStart);
					dateUtilLogger.info("added start of a range = " + currRangeStart);
				    nextCalDate.add(Calendar.DAY_OF_MONTH, 1);
				    currRangeStart = nextCalDate.getTime();
				}
				 // Adds the end day's midnight. When start is on or after end, the loop never runs
				 // and this is the only element, namely start's midnight.
				 daysInRange.add(currRangeStart);
				
			} catch (ParseException e) {
				dateUtilLogger.error("Unfortunately we had a parse exception should not have happened."  );
				e.printStackTrace();
			}
			
			return daysInRange;
		}
	
		 /*
		 * Created to facilitate the splitting of long intervals into a sequence of single days
		 *builds on the method above 
		*/
		
		public static List<Date> splitRangeIntoDayIntervals(Date startDate, Date endDate){
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat formatterWithTimeSection = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strStartDate = formatter.format(startDate);
			// The end bound is 23:59:59 so that the end day itself starts one more interval.
			String strEndDate = formatter.format(endDate) + " 23:59:59";
			
			// Flat list of pairs: index 2k holds a day's midnight and 2k+1 that day's 23:59:59.
			// Jan 1 to Jan 2 yields four elements.
			List<Date> oneDayIntervalList = new ArrayList<Date>();
			try {
				Date newStartDate = formatter.parse(strStartDate);
				Date newEndDate = formatterWithTimeSection.parse(strEndDate);
				dateUtilLogger.info("removed  out  the time section from  input start = " + startDate + " into  " + newStartDate);
				dateUtilLogger.info("removed  out  the time section from  input end = "   + endDate + " into  " +  newEndDate);
				
				Calendar nextCalDate = Calendar.getInstance();
				nextCalDate.setTime(newStartDate);
				Date currRangeStart = nextCalDate.getTime();
				Date currRangeEnd = null;
				// A do-while, so at least one pair is produced even when start is after end.
				do {
				    oneDayIntervalList.add(currRangeStart);
				    dateUtilLogger.info("added start of a range = " + currRangeStart);
				    
				    String strCurrRangeEnd = formatter.format(currRangeStart) + " 23:59:59";
				    // Second precision: the end is 23:59:59.000.
				    currRangeEnd = formatterWithTimeSection.parse(strCurrRangeEnd);
				    oneDayIntervalList.add(currRangeEnd);
				    dateUtilLogger.info("added end  of a range = "   + currRangeEnd);
				    nextCalDate.add(Calendar.DAY_OF_MONTH, 1);
				    currRangeStart = nextCalDate.getTime();
    				    
				} while (currRangeStart.before(newEndDate));
			} catch (ParseException e) {
				dateUtilLogger.error("Unfortunately we had a parse exception should not have happened."  );
				e.printStackTrace();
			}
			
			return oneDayIntervalList;
		}
	
		
		// takes a date with no data an adds a day 
		public static Date getNextDay(Date prevDayWithoutDataInDB){
			Calendar nextCalDate = Calendar.getInstance();  
			nextCalDate.setTime(prevDayWithoutDataInDB);					
			// Adding to DAY_OF_MONTH carries into month and year, and keeps wall-clock time across
			// daylight saving changes.
			nextCalDate.add(Calendar.DAY_OF_MONTH, 1);
			return nextCalDate.getTime();
			
		}
		  
		// returns the given day at 23:59:59
		public static Date getEndOfDay(Date aDayInRange){
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String strEndOfDay = formatter.format(aDayInRange) + " 23:59:59";
			DateFormat formatterWithTimeSection = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				return formatterWithTimeSection.parse(strEndOfDay);
			} catch (ParseException e) {
				dateUtilLogger.error("oops we have a string parsing error " + strEndOfDay + " could not be parsed should not get here");
				e.printStackTrace();
			}
			// Reached only when the parse fails.
			return null;
			
		}

		public static DateTime getDateTimeFromLongDate(Long yyyymmdd){
		    // we need to split as follows the input yyyymmdd

		    // obtain yyyymm from the input parameter
		    long yyyymm = yyyymmdd / 100; 
		    
	            // obtain dd by a dark but effective string of arithmetic operations 
		    long  dd = yyyymmdd  -  yyyymm * 100;
		    
		    // obtain the year portion yyyy by dividing what we have left by another 100
		    long  yyyy = yyyymm / 100;
		   
		    // we finally need the month and we simply get it by subtracting 
		    long  mm = yyyymm  -  yyyy * 100;
		    
			
			// Midnight in the Joda default zone.
			return new DateTime((int) yyyy,(int) mm ,(int) dd, 0, 0, 0, 0);
		}
	
		public static Long getLongDateFromDateTime(DateTime dateTime){
		    // we print the date as yyyymmdd
		  return Long.parseLong(String.format("%4d%02d%02d", dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth()));
		
		}
		
		
		   // takes a date  and adds a day 
		public static Long getNextLongDate(Long yyyymmdd){
					DateTime inputDateTime = getDateTimeFromLongDate(yyyymmdd);
					// plusDays carries across month and year ends, so the last day of a month
					// becomes the 1st of the next.
					inputDateTime = inputDateTime.plusDays(1);
					return getLongDateFromDateTime(inputDateTime);
			
		}


	    // helper to get Instant fields out of epoch milliseconds
	    public static com.elratix.generated.Instant epochMsToInstant(String dataField) {
                com.elratix.generated.Instant result = new com.elratix.generated.Instant();

                // parse the whole thing into a big decimal
                BigDecimal bd = new BigDecimal(dataField);

                // scale so we can access the whole part as seconds
                bd = bd.scaleByPowerOfTen(-3);
                // "1500" scales to 1.500, giving 1 s and 500_000_000 ns. Seconds pass through
                // intValue, so they must fit in an int. Negative input gives negative nanos.
                long seconds = bd.intValue();

                // now set the fraction as nanoseconds
                int nanos = bd.remainder(BigDecimal.ONE).scaleByPowerOfTen(9).intValue();

                result.setSeconds(seconds);
                result.setNanos(nanos);

	        return result;
	    }
        
        	public static int getBusinessDayFromDate(Date newsDate) {
			final LocalDate date = new LocalDate(newsDate.getTime()); 
			// Builds yyyymmdd as year*10000 + month*100 + day in the Joda default zone;
			// getDateTimeFromLongDate reads it back.
			return date.getYear() * 10000 + date.getMonthOfYear() * 100 + date.getDayOfMonth();
		}

		
		/**
		 * An unrecognised dateFormat returns null without parsing. On a ParseException the
		 * yyyy-MM-dd HH:mm:ss fallback is tried, and its own ParseException propagates.
		 */
		public static Date dataFieldToDate(Object inputDateField, String dateFormat) throws Exception{
			Date date = null;

			try {	
		
				//Trying to parse date in specific format based on precision
                                if (dateFormat.equalsIgnoreCase("MILLISECOND")){
					date = new SimpleDateFormat(DEFAULT_MILLISECOND_FORMATTER_PATTERN).parse(inputDateField.toString());
				} else if (dateFormat.equalsIgnoreCase("MICROSECOND")){
					date = parseFractionalDate(DEFAULT_MICROSECOND_FORMATTER_PATTERN, inputDateField.toString());
				} else if(dateFormat.equalsIgnoreCase("NANOSECOND")){
					date = parseFractionalDate(DEFAULT_NANOSECOND_FORMATTER_PATTERN, inputDateField.toString());
				}
			} catch (ParseException parseException){
				dateUtilLogger.warn("Failed to parse date : " +  inputDateField + " with dateFormat : " + dateFormat);
				dateUtilLogger.info("Parsing date : " +  inputDateField + " with dateFormat : " + DATEDISPLAYFORMAT);
				date = new SimpleDateFormat(DATEDISPLAYFORMAT).parse(inputDateField.toString());
			}
			
			return date;
		}

		// Parses with a java.time pattern in the JVM default time zone; a mismatch is reported as ParseException.
		private static Date parseFractionalDate(String pattern, String text) throws ParseException {
			TemporalAccessor parsed = (TemporalAccessor) DateTimeFormatter.ofPattern(pattern).toFormat().parseObject(text);
			return Date.from(LocalDateTime.from(parsed).atZone(ZoneId.systemDefault()).toInstant());
		}

}
