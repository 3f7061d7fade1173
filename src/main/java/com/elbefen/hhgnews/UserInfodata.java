/*
 * Holds one user's registration values; the constructor stores number in phone_number, password2
 * in password1, and position in partjob.
 */
package com.elbefen.hhgnews;

public class UserInfodata {
	String truename,sex,password,password1,phone_number,partymember,partjob;
	
	public UserInfodata(String number,String password1,String password2,String name,
			String sex,String partymember,String position) {
		this.phone_number=number;
		this.password=password1;
		this.password1=password2;
		this.truename=name;
		this.sex=sex;
		this.partymember=partymember;
		this.partjob=position;
	}
	
	
}
