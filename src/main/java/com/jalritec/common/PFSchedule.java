/*
 * Weekly timetable built from a 3 by 7 grid of check boxes, three slots per day for seven days. It
 * is filled from, and written back to, a text form in which days are separated by ";" and slots by
 * ",", and it can also be exported as a JSON array of seven three-item arrays.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalritec.ychmusic.R;

import org.json.JSONArray;

public class PFSchedule extends LinearLayout {
	/**
	 * Indexed as lessons[slot][day], with slot 0 to 2 and day 0 to 6.
	 */
	private CheckBox lessons[][];
	private Context mContext;
	
	public PFSchedule(Context context) {
		this(context, null);
	}
	
	public PFSchedule(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PFSchedule(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;

		inflate(mContext, R.layout.comon_schedule, this);
		
		lessons = new CheckBox[3][7];
		lessons[0][0] = (CheckBox) findViewById(R.id.check_0_0);
		lessons[0][1] = (CheckBox) findViewById(R.id.check_0_1);
		lessons[0][2] = (CheckBox) findViewById(R.id.check_0_2);
		lessons[0][3] = (CheckBox) findViewById(R.id.check_0_3);
		lessons[0][4] = (CheckBox) findViewById(R.id.check_0_4);
		lessons[0][5] = (CheckBox) findViewById(R.id.check_0_5);
		lessons[0][6] = (CheckBox) findViewById(R.id.check_0_6);
		
		lessons[1][0] = (CheckBox) findViewById(R.id.check_1_0);
		lessons[1][1] = (CheckBox) findViewById(R.id.check_1_1);
		lessons[1][2] = (CheckBox) findViewById(R.id.check_1_2);
		lessons[1][3] = (CheckBox) findViewById(R.id.check_1_3);
		lessons[1][4] = (CheckBox) findViewById(R.id.check_1_4);
		lessons[1][5] = (CheckBox) findViewById(R.id.check_1_5);
		lessons[1][6] = (CheckBox) findViewById(R.id.check_1_6);
		
		lessons[2][0] = (CheckBox) findViewById(R.id.check_2_0);
		lessons[2][1] = (CheckBox) findViewById(R.id.check_2_1);
		lessons[2][2] = (CheckBox) findViewById(R.id.check_2_2);
		lessons[2][3] = (CheckBox) findViewById(R.id.check_2_3);
		lessons[2][4] = (CheckBox) findViewById(R.id.check_2_4);
		lessons[2][5] = (CheckBox) findViewById(R.id.check_2_5);
		lessons[2][6] = (CheckBox) findViewById(R.id.check_2_6);
	}
	
	public void updateWithSchedule(String str) {
		try {
			for (int i = 0; i < lessons.length; i++) {
	  			for (int j = 0; j < lessons[i].length; j++) {
	  				CheckBox check = lessons[i][j];

	  				// Example: if the first day reads "1,0,1", boxes [0][0] and [2][0] are checked
	  				// and [1][0] is cleared.
	  				String [] days = str.split(";");
	  				String [] classes = days[j].split(",");
	  				// A day group with fewer than three values, fewer than seven groups or a null
	  				// string throws, and the catch ends the update, so every box not yet reached
	  				// keeps its state.
	  				check.setChecked(classes[i].equals("1"));
	  			}
	  		}
		} catch (Exception e){
		}
	}

	public String getScheduleString() {
		StringBuilder builder = new StringBuilder();
		try {
			for (int i = 0; i < 7; i++) {
	  			for (int j = 0; j < 3; j++) {
	  				// Walks day by day and then slot by slot, the reverse of the array order, so
	  				// the output has the layout updateWithSchedule reads.
	  				CheckBox check = lessons[j][i];
	  				builder.append(check.isChecked()?"1":"0");
	  				// No separator follows the last value, giving 21 digits, 6 semicolons and 14
	  				// commas, 41 characters in all.
	  				if (j == 2 && i == 6) {
	  				}else if (j == 2) {
						builder.append(";");
					}else {
						builder.append(",");
					}
	  			}
	  		}
		} catch(Exception e) {
		}
		return builder.toString();
	}

	public JSONArray getScheduleArr() {
		JSONArray builder = new JSONArray();
		try {
			for (int i = 0; i < 7; i++) {
				JSONArray classBuilder = new JSONArray();
	  			for (int j = 0; j < 3; j++) {
	  				CheckBox check = lessons[j][i];
	  				// Values are the strings "1" and "0", not numbers or booleans.
	  				classBuilder.put( check.isChecked()? "1":"0");
	  			}
				builder.put(classBuilder);
	  		}
		} catch(Exception e) {
		}
		return builder;
	}

	public void setEditable(boolean editable) {
		try {
			for (int i = 0; i < lessons.length; i++) {
	  			for (int j = 0; j < lessons[i].length; j++) {
	  				CheckBox check = lessons[i][j];
					// Disabling the boxes and removing their focus makes the grid read-only
					// without changing what is checked.
					check.setEnabled(editable);
					check.setFocusable(editable);
					check.setFocusableInTouchMode(editable);
	  			}
	  		}	
		} catch(Exception e){
		}	
	}
}
