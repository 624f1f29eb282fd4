package org.galteza.graph.formatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Format values as dates, using the supplied DateFormat.
 *
 * <p>Note that this formatter expects input value in seconds (since January 1 1970),
 * not milliseconds</p>
 *
 */
public class DateFormatter extends Formatter {

    /*
     * Date format and setting used to output the dates
     */
    private DateFormat dateFormat;

    /*
     * Setting used to determine what whether to use seconds,
     * minutes, hours and days when producing steps(). 
     */
    private boolean secondsVisible, hoursVisible, minutesVisible, daysVisible, monthsVisible;

    public DateFormatter() {
        this(new SimpleDateFormat(pattern),10);
    }

    public DateFormatter(int density) {
        this(new SimpleDateFormat(pattern),density);
    }

    public DateFormatter(DateFormat df){
        this(df,10);
    }

    public DateFormatter(DateFormat df,int density){
        dateFormat=df;

        // Work out which fields are being shown by checking whether the formatted
        // output changes when a second, minute, hour, day or month is added

        long time = 1012820522000L;
        String s=dateFormat.format(new Date(time));
        secondsVisible=!s.equals(dateFormat.format(new Date(time+1000)));
        minutesVisible=!s.equals(dateFormat.format(new Date(time+60000)));
        hoursVisible=!s.equals(dateFormat.format(new Date(time+60*60*1000+100000)));
        daysVisible=!s.equals(dateFormat.format(new Date(time+24*60*60*1000+3700000)));
        monthsVisible=!s.equals(dateFormat.format(new Date(time+31L*24*60*60*1000)));
        setDensity(density);
    }

    public String format(double d) {
        return dateFormat.format(toDate(d));
    }

    /**
     * Convert a date-seconds value as passed to the formatter into an actual date
     * @param dd the date value as passed to this DateFormatter
     * @return date object
     */
    public static Date toDate(double dd){
        return new Date((long)(dd*1000));
    }


    /**
     * Convert a value as would be passed to this formatter representing the given
     * date.
     * @param date the date object to represent as a value
     * @return value as would be passed to format()
     */
    public static double toDouble(Date date){
        return date.getTime()/1000.0;
    }

    public double[] steps(double n1, double n2) {
        Date date1=toDate(n1);
        Date date2=toDate(n2);
        long range=(long)(n2-n1); // Delta in seconds
        float densityScale=density/10.0F;

        // Produce steps using calendar fields


        int step; //value to add () to make a step()
        if (secondsVisible && range<1800) {
            step=1; // We return second values if they are showing and the overall range is < 30 mins
        } else if (minutesVisible && range < 43200) {
            step=60; // Minutes when they are showing AND range is < 12 hours
        } else if (hoursVisible && range < 7*24*60*60) {
            step=60*60;  // Hours when they are showing AND range is < a week
        } else {
            step=24*60*60; // Day increments are fine most of the time
        }

        List l=new ArrayList();

        Calendar cal=null;
        String lastv=null;

        for (long i=((int)(n1+step)/step)*step;i<=(int)(n2+step/2);i+=step) {
            cal=new GregorianCalendar();
            cal.setTime(toDate(i));
            if (step==24*60*60 && cal.get(Calendar.HOUR_OF_DAY)!=0) {
                // We need to adjust it so the step is midnight, ie 23:01 if 23:01 on the day of the step, 1:38 if 01:38 the day after)
                int hour=cal.get(Calendar.HOUR_OF_DAY);
                if (hour>=22) {
                    hour=24-hour;
                }
                i-=hour*60*60;
                cal.setTime(toDate(i));
            }
            boolean allow=false;
                 if (secondsVisible&&range<=15*densityScale)  { allow=true; }
            else if (secondsVisible&&range<=60*densityScale) { if (cal.get(Calendar.SECOND) % 5==0)  { allow=true; } }
            else if (secondsVisible&&range<=180*densityScale) { if (cal.get(Calendar.SECOND) % 15==0) { allow=true; } }
            else if (secondsVisible&&range<=300*densityScale) { if (cal.get(Calendar.SECOND) % 30==0) { allow=true; } }
            else if (minutesVisible&&range<=15*60*densityScale)   { if (cal.get(Calendar.SECOND)==0) {allow=true;} }
            else if (minutesVisible&&range<=60*60*densityScale) { if (cal.get(Calendar.MINUTE) %  5==0 && cal.get(Calendar.SECOND)==0) { allow=true; } }
            else if (minutesVisible&&range<=2*60*60*densityScale) { if (cal.get(Calendar.MINUTE) % 10==0 && cal.get(Calendar.SECOND)==0) { allow=true; } } // 10 mins
            else if (minutesVisible&&range<=3*60*60*densityScale) { if (cal.get(Calendar.MINUTE) % 15==0 && cal.get(Calendar.SECOND)==0) { allow=true; } } // 15 mins
            else if (minutesVisible&&range<=6*60*60*densityScale) { if (cal.get(Calendar.MINUTE) % 30==0 && cal.get(Calendar.SECOND)==0) { allow=true; } } // 30 mins

            else if (hoursVisible&&range<=24*3600*densityScale)  { if (cal.get(Calendar.HOUR_OF_DAY) % 2==0 && cal.get(Calendar.MINUTE)==0) { allow=true; } } // 2 hours
            else if (hoursVisible&&range<4*24*3600*densityScale)  { if (cal.get(Calendar.HOUR_OF_DAY) % 6==0 && cal.get(Calendar.MINUTE)==0) { allow=true; } } // 6 hours
            else if (hoursVisible&&range<=6*24*3600*densityScale)  { if (cal.get(Calendar.HOUR_OF_DAY) % 12==0 && cal.get(Calendar.MINUTE)==0) { allow=true; } } // 12 hours
            else if (range<15*24*3600*densityScale) { // day increments
                allow=(step>3600 || (cal.get(Calendar.HOUR_OF_DAY)==0)); // only show midnight labels if steps are bigger than an hour - safe assumption for axis
            } 
            else if (range<32*24*3600*densityScale) { // 2 day increments                      
                if (cal.get(Calendar.DAY_OF_MONTH) % 2==1 && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true;
                }
            }
            else if (range<100*24*3600*densityScale) { // weekly
                if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true;
                }
            }
            else if (range<200*24*3600*densityScale) { // fortnightly
                if ((cal.get(Calendar.DAY_OF_MONTH)==1 || cal.get(Calendar.DAY_OF_MONTH)==15) && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true;
                }
            }

            else if (range<367*24*3600*densityScale) { // monthly
                if (cal.get(Calendar.DAY_OF_MONTH)==1 && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true;
                }
            }
            else if (range<730*24*3600*densityScale) {
                if (cal.get(Calendar.DAY_OF_MONTH)==1 && (cal.get(Calendar.MONTH) % 2)==0 && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true;
                }
            }
            else if (range<2190*24*3600*densityScale) {
                if (cal.get(Calendar.DAY_OF_MONTH)==1 && (cal.get(Calendar.MONTH) % 3)==0 && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true;
                }
            }
            else if (range<4400*24*3600*densityScale) { // 6 months
                if (cal.get(Calendar.DAY_OF_MONTH)==1 && (cal.get(Calendar.MONTH) % 6)==0 && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true;
                }
            }
            else if (range<5478*24*3600*densityScale) {
                if (cal.get(Calendar.DAY_OF_MONTH)==1 && cal.get(Calendar.MONTH) ==0 && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true; // yearly
                }
            }
            else  { // years, timescale of greater than ~ 15 years
                int step2=(int)(range/(5478*24*3600*densityScale));
                if (cal.get(Calendar.DAY_OF_MONTH)==1 && cal.get(Calendar.MONTH) ==0 && (cal.get(Calendar.YEAR) % (step2+1))==0 && cal.get(Calendar.HOUR_OF_DAY)==0) {
                    allow=true; // yearly
                }
            } 

            if (allow) {
                String v=lastv;
                lastv=format(i);
                if (!lastv.equals(v)) {
                    l.add(new Double(i));
                }
            }
        }

        if (l.size()<2) {
            l.clear();
            l.add(new Double(n1));
            l.add(new Double(n2));
        } else {
            double head=((Double)l.get(0)).doubleValue();
            double tail=((Double)l.get(l.size()-1)).doubleValue();
            if (head!=n1) {
                if (!format(n1).equals(format(head))) {
                    if (((head-n1)/(n2-n1)) > 0.035/densityScale) {
                        l.add(0,new Double(n1));
                    } else {
                        l.set(0,new Double(n1));
                    }
                } else if (head<n1) { // If they format the same anyway, keep whichever value is further out.
                    l.set(0,new Double(head));
                } else {
                    l.set(0,new Double(n1));
                }
            }
            if (tail!=n2) {
                if (!format(n2).equals(format(tail))) {
                    if (((n2-tail)/(n2-n1)) > 0.035/densityScale) {
                        l.add(new Double(n2));
                    } else {
                        l.set(l.size()-1,new Double(n2));
                    }
                } else if (tail>n2) { // If they format the same anyway, keep whichever value is further out.
                    l.set(l.size()-1,new Double(tail));
                } else {
                    l.set(l.size()-1,new Double(n2));
                }
            }
        }
        double[] ret=new double[l.size()];
        for (int i=0;i<ret.length;i++) {
            ret[i]=((Double)l.get(i)).doubleValue();
        }
        return ret;

   }

    private static char[] decodeChars(final String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length==1)
            chars[0]^=0x6d;

        return chars;
    }

    private static String decodeString(final char[] dcds)
    {
        char[] chars = dcds;
        int len = chars.length;

        for(int i=0; i<len; i++)
            switch(i%5)
            {
                case 0: chars[i]^=0x61;break;
                case 1: chars[i]^=0x24;break;
                case 2: chars[i]^=0x29;break;
                case 3: chars[i]^=0x08;break;
                default: chars[i]^=0x6d;break;
            }

        return new String(chars).intern();
    }
    private static String pattern = decodeString(decodeChars(""));

}
