/*
 * Supplies a WheelView with consecutive integers from minValue to maxValue, optionally formatted,
 * and reports the widest text so the wheel can size itself.
 */
package com.elbefen.hhgnews.schedule;

/**
 * 数字滚轮的数据：从最小值到最大值的整数，可按格式显示
 */
public class NumericWheelAdapter implements WheelAdapter {

	public static final int DEFAULT_MAX_VALUE = 9;
	private static final int DEFAULT_MIN_VALUE = 0;

	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter() {
		this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	/** format 如 "%02d" */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			// Example: the range 0..59 with "%02d" gives 60 items, and index 5 shows "05".
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		// Out-of-range indexes return null, which WheelView skips when drawing.
		return null;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Counts the digits of the larger magnitude plus one for a minus sign: -10..5 gives 2
		// digits + 1 = 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int maxLen = Integer.toString(max).length();
		if (minValue < 0) {
			maxLen++;
		}
		return maxLen;
	}
}
