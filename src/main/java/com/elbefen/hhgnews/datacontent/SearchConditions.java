/*
 * Holds one search condition: a condition key and value, a type key and value, the entered value,
 * an input type string and a JSON object, plus two default positions. The full constructor fills
 * every field, and the shorter one leaves the type and value fields at their defaults. toString
 * returns only the entered value.
 */
package com.elbefen.hhgnews.datacontent;

import org.json.JSONObject;

public class SearchConditions {

	String condition_value = "";

	String condition_key = "";

	String type_value = "";
	String value = "";
	/**
	 * Both default positions start at 0 and change only through their setters.
	 */
	int defaultConditionPosition = 0;

	public int getDefaultConditionPosition() {
		return defaultConditionPosition;
	}

	public void setDefaultConditionPosition(int defaultConditionPosition) {
		this.defaultConditionPosition = defaultConditionPosition;
	}

	public int getDefaultTypePosition() {
		return defaultTypePosition;
	}

	public void setDefaultTypePosition(int defaultTypePosition) {
		this.defaultTypePosition = defaultTypePosition;
	}

	/**
	 * Declared after its accessors; field order does not affect them.
	 */
	int defaultTypePosition = 0;

	String type_key;

	String inputType;

	JSONObject typeObj;

	public SearchConditions(String condition_key, String condition_value,
			String type_key, String type_value, String value,String inputType,
			JSONObject typeObj) {
		this.condition_value = condition_value;
		this.condition_key = condition_key;
		this.type_value = type_value;
		this.type_key = type_key;
		this.value = value;
		this.inputType = inputType;
		this.typeObj = typeObj;
	}

	/**
	 * Leaves type_value and value as "" and type_key as null, so toString gives "" until setValue
	 * is called.
	 */
	public SearchConditions(String condition_key, String condition_value,String inputType,
			JSONObject typeObj) {
		this.condition_value = condition_value;
		this.condition_key = condition_key;
		this.typeObj = typeObj;
		this.inputType = inputType;
	}

	public String getCondition_value() {
		return condition_value;
	}

	public void setCondition_value(String condition_value) {
		this.condition_value = condition_value;
	}

	public String getCondition_key() {
		return condition_key;
	}

	public void setCondition_key(String condition_key) {
		this.condition_key = condition_key;
	}

	public String getType_value() {
		return type_value;
	}

	public void setType_value(String type_value) {
		this.type_value = type_value;
	}

	public String getType_key() {
		return type_key;
	}

	public void setType_key(String type_key) {
		this.type_key = type_key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public JSONObject getTypeObj() {
		return typeObj;
	}

	public void setTypeObj(JSONObject typeObj) {
		this.typeObj = typeObj;
	}

	/**
	 * @return the inputType
	 */
	public String getInputType() {
		return inputType;
	}

	/**
	 * @param inputType the inputType to set
	 */
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	@Override
	public String toString() {
		// Any component that renders items through toString, such as an ArrayAdapter, shows this
		// value; it is null if setValue(null) was called.
		return value;
	}
}
