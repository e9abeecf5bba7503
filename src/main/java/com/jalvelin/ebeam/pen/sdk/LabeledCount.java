package com.jalvelin.ebeam.pen.sdk;

class LabeledCount
{
	public String prefix = "";
	public String suffix = "";
	public int count = 0;
	public String fullName = "";
	
	/**
	 * fullName is built once here and does not follow later changes to prefix or suffix.
	 */
	LabeledCount(String prefix,String suffix, int count){
		this.prefix = prefix;
		this.suffix = suffix;
		this.count = count;
		this.fullName = this.prefix + this.suffix;
	}
}
