/*
 * Turns second counts, line codes and empty time strings into display text, and converts dp values
 * to pixels.
 */
package com.pelvovo.smartmetro.util;

import android.content.Context;

public class ToolUtils {

	public String secondToTime(int second) {
		String time = "";

		// Negative counts and counts under 30 map to fixed status words; otherwise 125 gives
		// 02:05, with both fields padded to two digits.
		if (second < 0) {
			time = "停运";
		} else if (second < 30) {
			time = "进站";
		} else {
			// 计算分钟数
			int cMinute = second / 60;
			// 若分钟不到两位，前面+0
			if (cMinute < 10) {
				time += "0";
			}
			// 加上分钟
			time += cMinute;

			// 加上:
			time += ":";

			// 计算秒数
			int ms = second % 60;
			if (ms < 10) {
				time += "0";
			}
			time += ms;
		}

		return time;
	}

	public String getLineNameByLineNo(String linenos) {
		String linename = "线路";
		if (linenos.equals("1")) {
			linename = "１号线";
		} else if (linenos.equals("2")) {
			linename = "２号线";
		}
		return linename;
	}

	public String secondToTimeNoZero(int second) {
		String time = "";

		// Unlike secondToTime, negatives fall into this branch and minutes are not padded, so 125
		// gives 2:05.
		if (second < 30) {
			time = "进站";
		} else {
			// 计算分钟数
			int cMinute = second / 60;
			// 加上分钟
			time += cMinute;

			// 加上:
			time += ":";

			// 计算秒数
			int ms = second % 60;
			if (ms < 10) {
				time += "0";
			}
			time += ms;
		}

		return time;
	}

	public String timeFormat(String time) {
		// Null or empty input becomes a fixed placeholder; any other string is returned unchanged.
		if (time == null || time.isEmpty() || time.equals("")) {
			time = "一:一";
		}
		return time;
	}

	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
