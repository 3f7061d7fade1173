/*
 * Builds and immediately shows a dialog of wheel pickers for year, month, day, hour and minute,
 * and reports the chosen values through a callback when OK is pressed. The constructor does all
 * the work. It starts from the current clock, or takes the date part from unixTime when that is
 * nonzero. It sizes the day wheel for the month and leap year, and registers year and month
 * listeners that rebuild the day wheel. It then hides wheels and sets widths by type, and wires
 * the two buttons. Each wheel index becomes a value by adding its range start: baseYear for years,
 * 1 for month and day, 0 for hour and minute.
 */
package com.elbefen.hhgnews.schedule;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.DataDispose;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MyDateTimePickerDialog{
	
	/**
	 * Screen width compared by adjustFontSize against its 240/320/480/540/800 bands; it is
	 * assigned first in the constructor, before the font size is computed.
	 */
	public int screenwidth = 0;
	
    /**
     * Default year range for the shorter constructor; a nonzero unixTime replaces it with 1900
     * through the current year.
     */
    public static int START_YEAR = 2000, END_YEAR = 2100;
    Context context;
    
    /**
     * Month numbers are stored as 1-based strings, so membership is tested with
     * String.valueOf(index+1); February is in neither list and falls to the leap-year branch.
     */
    String[] months_big = new String[] { "1", "3", "5", "7", "8","10", "12" };
    String[] months_little = new String[] { "4", "6","9", "11" };
    
    long unixTime = 0l;
    

	final List<String> list_big;
    final List<String> list_little;
    

    private final Calendar mCalendar;
    private final OnDateTimeSetListener mCallBack;
    TextView dialogtitle,first,end;
    Button dialogOk,dialogCancel;
    
    /**
     * Filled only by the OK handler just before the callback; month and day are 1-based, hour and
     * minute 0-based.
     */
    private int curr_year;
    private int curr_month;
    private int curr_day;
    private int curr_hour;
    private int curr_minute;
    
    ViewGroup.LayoutParams para;
    Dialog dateTimeDialog;
    
    /**
     * Receives month 1–12, day from 1, hour 0–23 and minute 0–59, all read from wheel indices.
     */
    public interface OnDateTimeSetListener{
        void onDateTimeSet(int year,int month,int dayOfMonth,int hourOfDay,int minutes);
    }
    
    
    final WheelView wv_year;
    final WheelView wv_month;
    final WheelView wv_day;
    final WheelView wv_hours;
    final WheelView wv_mins;
    /**
     * @param context
     * @param startYear years start set
     * @param endYear years end set 
     * @param callBack ok button on click callback
     * @param type <br>0代表 “只有时间" <br> 1 代表“每月”<br> 2代表“每年”<br> 3 代表 “只有日期”
     * <br>其他 代表所有<br>
     * @param singleDay 小月的“日”最长为31还是30，若为true ， 则为31，否则为30
     * @param unixTime 代表单位时默认的时间 注意为0时，就不使用了
     */
    public MyDateTimePickerDialog(final Context context,int startYear,int endYear,OnDateTimeSetListener callBack,int type,String title,boolean singleDay,final long unixTime,int screenwidth){
    	
    	this.screenwidth = screenwidth;
    	
        mCalendar=Calendar.getInstance();
        int year=mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so this value is already the month wheel's index.
        int month=mCalendar.get(Calendar.MONTH);
        int day=mCalendar.get(Calendar.DAY_OF_MONTH);
        int hour=mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute=mCalendar.get(Calendar.MINUTE);
        
        //时间尺度
        //-------------------------
        if(unixTime!=0L){
        	
        	// The string is cut by position as year in chars 0–3, month in 5–6 and day in 8–9.
        	// Month gets minus 1 to match the 0-based index. Hour and minute stay at the current
        	// clock time.
        	String dateString = DataDispose.toLocalTime(unixTime);
        	
        	year = Integer.parseInt(dateString.substring(0, 4));
        	month = Integer.parseInt(dateString.substring(5,7))-1;
        	day = Integer.parseInt(dateString.substring(8,10));
        	
        	// A year wheel index is year minus startYear, so with start 1900 a year 85 past the
        	// start sits at index 85.
        	startYear = 1900;
        	endYear = mCalendar.get(Calendar.YEAR);
        }
         //---------------------------       
    	
        this.mCallBack=callBack;
        
        list_big = Arrays.asList(months_big);
        list_little = Arrays.asList(months_little);
       
        LayoutInflater inflater =(LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; setContentView below supplies the layout params.
        View view = inflater.inflate(R.layout.time_layout, null);
        first= (TextView) view.findViewById(R.id.timePicker_start);
        end= (TextView) view.findViewById(R.id.timePicker_end);
        
        dialogtitle= (TextView) view.findViewById(R.id.dialogtitle);
        dialogOk= (Button) view.findViewById(R.id.dialogsure);
        dialogCancel= (Button) view.findViewById(R.id.dialogcancel);
       
        
        dateTimeDialog = new Dialog(context,R.style.loading_dialog);
        if(type==5){
        	 dateTimeDialog.setContentView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
        }else{
        	 dateTimeDialog.setContentView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
        }
        
         
        // Back, an outside touch and the Cancel button all dismiss without calling mCallBack.
        dateTimeDialog.setCancelable(true);
        dateTimeDialog.setCanceledOnTouchOutside(true);
        dialogtitle.setText(title+"");
        //--------------------------------------
         first.setVisibility(View.GONE);
         end.setText("响铃");
         end.setVisibility(View.GONE);
        //-------------------------------------
        //调整字体型号，便于在各种分辨率下显示
        
        int TEXT_SIZE = adjustFontSize(type);
        //准备控件 year,month,day,hour,mins 调整个时间
        
        
        
        
        wv_year=(WheelView)view.findViewById(R.id.year);
        // Final copy of the range start so the anonymous listeners and OK handler can turn a year
        // index back into a year.
        final int baseYear = startYear;
        wv_year.setAdapter(new NumericWheelAdapter(startYear,endYear));
        wv_year.setCyclic(true);//是否可滚动循环
        wv_year.setLabel("年");
        // Index is year minus range start, e.g. range start plus 20 lands at index 20.
        wv_year.setCurrentItem(year-startYear);
        
        
        wv_month=(WheelView)view.findViewById(R.id.month);
        wv_month.setAdapter(new NumericWheelAdapter(1,12));
        wv_month.setCyclic(true);
        wv_month.setLabel("月");
        wv_month.setCurrentItem(month);
        
        wv_day=(WheelView)view.findViewById(R.id.day);
        wv_day.setCyclic(true);
        //判断大小月及是否闰年,用来确定"日"的数据
        if(list_big.contains(String.valueOf(month+1))){
            wv_day.setAdapter(new NumericWheelAdapter(1,31));
        } else if (list_little.contains(String.valueOf(month+1))) {
        	
        	//参数singleDay为true ， 则为31，否则为30
        	if(singleDay){
                wv_day.setAdapter(new NumericWheelAdapter(1,31));
        	}else{
                wv_day.setAdapter(new NumericWheelAdapter(1,30));
        	}
        } else {
            // 闰年
            if((year%4==0&&year%100!=0)||year%400==0)
                wv_day.setAdapter(new NumericWheelAdapter(1,29));
            else
                wv_day.setAdapter(new NumericWheelAdapter(1,28));
        }
        wv_day.setLabel("日");
        // Adapters start at 1, so day d is index d-1.
        wv_day.setCurrentItem(day-1);
        
        
        wv_hours=(WheelView)view.findViewById(R.id.hour);
        wv_hours.setAdapter(new NumericWheelAdapter(0,23));
        wv_hours.setCyclic(true);
        // Hour and minute adapters start at 0, so value and index coincide.
        wv_hours.setCurrentItem(hour);
        
        wv_mins=(WheelView)view.findViewById(R.id.mins);
        wv_mins.setAdapter(new NumericWheelAdapter(0,59,"%02d"));
        wv_mins.setCyclic(true);
        wv_mins.setCurrentItem(minute);
        
        //添加"年"监听
         OnWheelChangedListener wheelListener_year=new OnWheelChangedListener(){
            // Only February depends on the year, but the day adapter is rebuilt for every month so
            // it always matches the month wheel's current item.
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            	
            	int year_num;
            	// Index is turned back into a year by adding the start year of the year wheel.
            	year_num=newValue+baseYear;
                //判断大小月及是否闰年,用来确定"日"的数据
                if(list_big.contains(String.valueOf(wv_month.getCurrentItem()+1))){
                    wv_day.setAdapter(new NumericWheelAdapter(1,31));
                } else if(list_little.contains(String.valueOf(wv_month.getCurrentItem()+1))){
                    wv_day.setAdapter(new NumericWheelAdapter(1,30));
                } else {
                    if((year_num%4==0&&year_num%100!=0)||year_num%400==0)
                        wv_day.setAdapter(new NumericWheelAdapter(1,29));
                    else
                        wv_day.setAdapter(new NumericWheelAdapter(1,28));
                }
            }
        };
        //添加"月"监听
        OnWheelChangedListener wheelListener_month=new OnWheelChangedListener(){
            // newValue is the new month index, so adding 1 gives the month number the lists hold.
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int month_num=newValue+1;
                //判断大小月及是否闰年,用来确定"日"的数据
                if(list_big.contains(String.valueOf(month_num))){
                    wv_day.setAdapter(new NumericWheelAdapter(1,31));
                } else if(list_little.contains(String.valueOf(month_num))){
                    wv_day.setAdapter(new NumericWheelAdapter(1,30));
                }else {
                    // 年份起点与"年"监听一致：取年份滚轮的起始年份
                    int year_num=wv_year.getCurrentItem()+baseYear;
                    if((year_num%4==0&&year_num%100!=0)||year_num%400==0){
                        wv_day.setAdapter(new NumericWheelAdapter(1,29));
                        // Indices 29 and 30 are days 30 and 31, which a 29-day February lacks, so
                        // the selection goes back to day 1.
                        if(wv_day.getCurrentItem()==29||wv_day.getCurrentItem()==30){
                            wv_day.setCurrentItem(0);
                        }
                    }else{
                        wv_day.setAdapter(new NumericWheelAdapter(1,28));    
                    }
                }
            }
        };
        
        // Registered after the initial positions are set, so the setup above never runs these
        // listeners.
        wv_year.addChangingListener(wheelListener_year);
        wv_month.addChangingListener(wheelListener_month);
        
        
        {
        	
        	// Every wheel uses one less than adjustFontSize's result, e.g. 41 becomes 40.
        	wv_day.TEXT_SIZE = TEXT_SIZE-1;
        	wv_hours.TEXT_SIZE = TEXT_SIZE-1;
        	wv_mins.TEXT_SIZE = TEXT_SIZE-1;
        	wv_month.TEXT_SIZE = TEXT_SIZE-1;
        	wv_year.TEXT_SIZE = TEXT_SIZE-1;
        	
		}
        // Width comes from the stored dialogWidth preference, not from the screenwidth field.
        int width = adjustWidthSize(type);
        // Hidden wheels keep their initial positions, and OK reads all five wheels, so a hidden
        // wheel reports the starting date or time.
        switch (type) {
		case 0:
			//case 0 就是只有时间     "时 :  分"  
			
			wv_year.setVisibility(View.GONE);
			wv_month.setVisibility(View.GONE);
			wv_day.setVisibility(View.GONE);
			wv_hours.setLabel("点");//添加文字
			wv_mins.setLabel("分");//添加文字
			            
            // para is the wheel's own params object, changed and set back so the new width takes
            // effect; worked case: dialogWidth 480 gives width 120, so each wheel is 110.
            para = wv_hours.getLayoutParams();
            para.width = width-10;
            wv_hours.setLayoutParams(para);
            
            para = wv_mins.getLayoutParams();
            para.width = width-10;
            wv_mins.setLayoutParams(para);
            
			break;
		case 1:
			//case 1 就是只有每月的时间     "每月"  
			
			wv_month.setAdapter(new NumericWheelAdapter(5,5));
			
			first.setText("每月");
			first.setVisibility(View.VISIBLE);
			
			end.setVisibility(View.VISIBLE);
			
			wv_year.setVisibility(View.GONE);
			wv_month.setVisibility(View.GONE);
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);       
            // Only the day wheel stays visible here, between the two labels.
            para = wv_day.getLayoutParams();
            para.width = width;
            wv_day.setLayoutParams(para);
            
			break;
		case 2:
			//case 2 就是只有每年的时间     "每年"  
			
			first.setText("每年");
			first.setVisibility(View.VISIBLE);
			
			end.setVisibility(View.VISIBLE);
			wv_year.setVisibility(View.GONE);
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
            
            para = wv_month.getLayoutParams();
            para.width = width;
            wv_month.setLayoutParams(para);
            
            para = wv_day.getLayoutParams();
            para.width = width;
            wv_day.setLayoutParams(para);  

			break;
		case 3:
			//case 3 就是只有日期     "年-月-日"  
			
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
            
            para = wv_month.getLayoutParams();
            // Month and day get 15 less than year; e.g. dialogWidth 700 gives 170, so 155 and 155
            // against 170.
            para.width = width-15;
            wv_month.setLayoutParams(para);
            
            para = wv_day.getLayoutParams();
            para.width = width-15;
            wv_day.setLayoutParams(para);
            
            para = wv_year.getLayoutParams();
            para.width = width;
            wv_year.setLayoutParams(para);

			break;

		default:
        	//默认就是普通日时间     "年-月-日 时：分"  
        	
            wv_hours.setLabel(":");//添加文字
            para = wv_hours.getLayoutParams();
            para.width = width-60;
            wv_hours.setLayoutParams(para);
            
            para = wv_mins.getLayoutParams();
            para.width = width-60;
            wv_mins.setLayoutParams(para);
            
            para = wv_month.getLayoutParams();
            para.width = width-35;
            wv_month.setLayoutParams(para);
            
            para = wv_day.getLayoutParams();
            para.width = width-35;
            wv_day.setLayoutParams(para);
            
            para = wv_year.getLayoutParams();
            para.width = width;
            wv_year.setLayoutParams(para);
            
			break;
		}
        
        dialogCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dateTimeDialog.dismiss();
			}
		});
        
        
        dialogOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing first is harmless because the wheels keep their current items after
				// the dialog closes.
				dateTimeDialog.dismiss();
            	//年份起点：年份滚轮的起始年份
            	int day_num;
            	if(unixTime>0l){
            	        day_num = wv_year.getCurrentItem()+baseYear;
            	        MyDateTimePickerDialog.this.curr_year=day_num;
            	}else{
            			day_num= wv_year.getCurrentItem()+baseYear;
            			MyDateTimePickerDialog.this.curr_year=day_num;
            	}
            	
            	
            	// Month and day indices are 0-based, so 1 is added; hour and minute are used as
            	// is.
            	int month_num=wv_month.getCurrentItem()+1;
            	//日从1开始
            	day_num = wv_day.getCurrentItem()+1;
            	MyDateTimePickerDialog.this.curr_month=month_num;
            	MyDateTimePickerDialog.this.curr_day=day_num;
                
            	
            	
            	//小时从0开始
                int hours_num=wv_hours.getCurrentItem();
                int mins_num=wv_mins.getCurrentItem();
                curr_hour=hours_num;
                curr_minute=mins_num;
               
            	// A null callback is allowed; the dialog then just closes.
            	if(mCallBack!=null){
                    mCallBack.onDateTimeSet(curr_year,curr_month,curr_day,curr_hour,curr_minute);
                }
			}
		});
        
        // Showing happens inside the constructor, so creating the object is enough to display it.
        dateTimeDialog.show();
        }
    
    /**
     * Uses the default 2000–2100 year range; a nonzero unixTime still overrides it.
     */
    public MyDateTimePickerDialog(Context context, OnDateTimeSetListener callBack, int type, String title, boolean singleDay,long unixTime,int screenwidth){
        this(context,START_YEAR, END_YEAR,callBack, type, title,singleDay,unixTime,screenwidth);
    }
    
    
	/**
	 * 此方法用来调整字体的大小
	 * @param type 参数为0-5,若大于3，便是通用字体，因为年   月 日等字体长大时，没有问题
	 * @return 字体大小
	 */
	public int adjustFontSize(int type){
		
		
		// Types above 3 use the smaller general sizes, and 0–3 use the larger wheel sizes. Worked
		// case: screenwidth 600 with type 3 falls in the 800 band and returns 41. The two widest
		// bands return the same value.
		int TEXT_SIZE;
		
		//调整字体型号，便于在各种分辨率下显示
		
		if(type>3){
			//通用字体
			
			if(screenwidth<=240){
				TEXT_SIZE = 10;
			}else if(screenwidth<=320){
				TEXT_SIZE = 14;
			}else if(screenwidth<=480){
				TEXT_SIZE = 24;
			}else if(screenwidth<=540){
				TEXT_SIZE= 26;
			}else if(screenwidth<=800){
				TEXT_SIZE = 36;
			}else{
				TEXT_SIZE = 36;
			}
			
		}else{
			//专用于用于 年   月 日 时 分等字体类
			
			if(screenwidth<=240){
				TEXT_SIZE = 13;
				// Logs the band number 1–6 under the "schedule" tag.
				ApplicationApp.Logi("schedule", "1");
			}else if(screenwidth<=320){
				TEXT_SIZE = 17;
				ApplicationApp.Logi("schedule", "2");
			}else if(screenwidth<=480){
				TEXT_SIZE = 27;
				ApplicationApp.Logi("schedule", "3");
			}else if(screenwidth<=540){
				TEXT_SIZE= 29;
				ApplicationApp.Logi("schedule", "4");
			}else if(screenwidth<=800){
				TEXT_SIZE = 41;
				ApplicationApp.Logi("schedule", "5");
			}else{
				TEXT_SIZE = 41;
				ApplicationApp.Logi("schedule", "6");
			}
			
			
		}
		
		return TEXT_SIZE;
		
	}

	
	
	
	/**
	 * 此方法通过type类型和保存的dialogWidth来确定滚轮的宽度
	 * @param type
	 * @return 滚轮宽度
	 */
	public static int adjustWidthSize(int type){
		
		int width;
		// Reads the stored dialogWidth, defaulting to 0; an unset value falls in the smallest band
		// and yields width 10.
		int screenWidth=ApplicationApp.preferences.getInt("dialogWidth", 0);
		
		// Bands match except the two widest, which give 160 for type>3 and 170 otherwise; e.g.
		// dialogWidth 500 gives 130 either way.
		if(type>3){
			//type大于3时的宽度
			
			if(screenWidth<=240){
				width = 10;
			}else if(screenWidth<=320){
				width = 14;
			}else if(screenWidth<=480){
				width = 120;
			}else if(screenWidth<=540){
				width= 130;
			}else if(screenWidth<=800){
				width = 160;
			}else{
				width = 160;
			}
			
		}else{
			//type为0-3时的宽度
			
			if(screenWidth<=240){
				width = 10;
			}else if(screenWidth<=320){
				width = 14;
			}else if(screenWidth<=480){
				width = 120;
			}else if(screenWidth<=540){
				width= 130;
			}else if(screenWidth<=800){
				width = 170;
			}else{
				width = 170;
			}
			
			
		}
		
		return width;
		
		
		
	}
	
	
	


    
}
